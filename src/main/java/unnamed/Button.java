package unnamed;

import java.util.Vector;

/** A label that can be chosen; the ones made for a model are kept in buttons until they are disposed. */
public class Button extends Label
{
    public static Vector buttons = new Vector();
    public Component owner;
    public int value;

    public Button()
    {
    }

    public Button(Component owner, int value)
    {
        this.owner = owner;
        this.value = value;
        buttons.addElement(this);
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void dispose()
    {
        owner = null;
        image = null;
    }

    public static void disposeAll()
    {
        buttons.removeAllElements();
    }
}
