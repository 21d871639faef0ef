package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A panel: its elements come from a table, a row each: name, x, y, width, height, then optionally
 * the image ("-" for none), the color and the text. The name's prefix gives the kind:
 * bg a label, btn a button, ta a text box, gu a gauge.
 */
public class Layer
{
    private final Vector names = new Vector();
    private final Vector elements = new Vector();
    private int buttonCount;
    boolean shown;

    public void load(Object table[][])
    {
        for(int i = 0; i < table.length; i++)
        {
            Object row[] = table[i];
            String name = (String)row[0];
            Label element;
            if(name.startsWith("btn"))
            {
                element = new Button();
                buttonCount++;
            } else
            if(name.startsWith("ta"))
                element = new TextBox();
            else
            if(name.startsWith("gu"))
                element = new Gauge();
            else
                element = new Label();
            element.x = ((Integer)row[1]).intValue();
            element.y = ((Integer)row[2]).intValue();
            element.width = ((Integer)row[3]).intValue();
            element.height = ((Integer)row[4]).intValue();
            if(row.length > 5 && !"-".equals(row[5]))
                element.setImage((String)row[5]);
            if(row.length > 6)
                element.setColor(((Integer)row[6]).intValue());
            if(row.length > 7)
                element.setText(String.valueOf(row[7]));
            names.addElement(name);
            elements.addElement(element);
        }
    }

    public Label getComponent(String name)
    {
        int index = names.indexOf(name);
        return index < 0 ? null : (Label)elements.elementAt(index);
    }

    /** The number of buttons, named btn0 up. */
    public int getCount()
    {
        return buttonCount;
    }

    public boolean isShown()
    {
        return shown;
    }

    public void paint(Graphics g)
    {
        for(int i = 0; i < elements.size(); i++)
            ((Label)elements.elementAt(i)).paint(g);
    }
}
