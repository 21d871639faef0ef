/*
 * Splits its text into lines when the text is set, using the font and width of that moment, and
 * paints the page of lines that starts at the scroll line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text word-wrapped into lines and shown a page at a time; a backslash breaks the line. */
public class TextBox extends Label
{
    private Vector lines = new Vector();
    private int scroll;

    public void setText(String text)
    {
        super.setText(text);
        scroll = 0;
        lines = wrap(text == null ? "" : text, font(), width);
    }

    public void setMessage(String text)
    {
        setText(text);
    }

    static Vector wrap(String text, Font font, int width)
    {
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Each break pushes the line so far, even an empty one, so two breaks in a row leave a
            // blank line.
            if(c == '\\' || c == '\n')
            {
                result.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            line.append(c);
            if(width > 0 && font.stringWidth(line.toString()) > width && line.length() > 1)
            {
                // break at the last space of the line, or before the character that overflows
                String s = line.toString();
                // For example, if "ab cde" overflows, "ab" becomes a line and "cde" carries on; if
                // "abcdef" overflows with no space, "abcde" becomes a line and "f" carries on.
                int cut = s.lastIndexOf(' ');
                if(cut <= 0)
                    cut = s.length() - 1;
                result.addElement(s.substring(0, cut));
                line.setLength(0);
                line.append(s.substring(s.charAt(cut) == ' ' ? cut + 1 : cut));
            }
        }
        // Empty text still gives one empty line, while a break at the very end adds no further
        // line.
        if(line.length() > 0 || result.size() == 0)
            result.addElement(line.toString());
        return result;
    }

    public int getLineCount()
    {
        return lines.size();
    }

    public int getPageSize()
    {
        // A page is at least one line, even when the box is shorter than a line of the font.
        return Math.max(1, height / font().getHeight());
    }

    public int getScroll()
    {
        return scroll;
    }

    public void scrollTo(int line)
    {
        scroll = line;
    }

    public int getCurrentPage()
    {
        return scroll / getPageSize() + 1;
    }

    public int getPageCount()
    {
        // Rounds up: seven lines at three a page make three pages.
        return (getLineCount() + getPageSize() - 1) / getPageSize();
    }

    public String getLine(int index)
    {
        return (String)lines.elementAt(index);
    }

    public void paint(Graphics g)
    {
        if(!visible)
            return;
        Font font = font();
        g.setFont(font);
        g.setColor(color);
        int end = Math.min(lines.size(), scroll + getPageSize());
        for(int i = scroll; i < end; i++)
            g.drawString(getLine(i), x, y + (i - scroll) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
}
