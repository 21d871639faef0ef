package unnamed;

import javax.microedition.lcdui.Graphics;

/** A bar that shows a value of a maximum; style 2 shows it as full or empty. */
public class Gauge extends Label
{
    private int max = 1;
    private int value;
    private int preview = -1;
    private int previewColor;
    private byte style;

    public void setMax(int max)
    {
        this.max = max;
    }

    public void setValue(int value)
    {
        this.value = value;
        preview = -1;
    }

    public int getValue()
    {
        return value;
    }

    /** Shows what the value would be with the gain added, in the color given, beside the value. */
    public void setValueWithColor(int gain, int color)
    {
        preview = value + gain;
        previewColor = color;
    }

    public void setStyle(byte style)
    {
        this.style = style;
    }

    private int length(int amount)
    {
        if(max <= 0 || amount <= 0)
            return 0;
        return (int)((long)width * Math.min(amount, max) / max);
    }

    public void paint(Graphics g)
    {
        if(!visible)
            return;
        if(preview > value)
        {
            g.setColor(previewColor);
            g.fillRect(x, y, length(preview), height);
        }
        g.setColor(color);
        if(style == 2)
        {
            if(value >= max)
                g.fillRect(x, y, width, height);
            else
                g.drawRect(x, y, width - 1, height - 1);
        } else
        {
            g.fillRect(x, y, length(value), height);
        }
    }
}
