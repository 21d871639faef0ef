package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** An element of a panel: an image (or a part of an image strip), a text or a number drawn in glyphs. */
public class Label
{
    public int x;
    public int y;
    public int width;
    public int height;
    protected String text;
    protected int color = 0xffffff;
    protected boolean visible = true;
    protected boolean selected;
    protected Image image;
    protected int imageX;
    protected int imageY;
    protected int scrollValue;
    protected byte align;
    private Image glyphs;
    private int glyphWidth;
    private int glyphHeight;

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setText(String text)
    {
        this.text = text;
        // Dropping the strip makes paint draw this text with the system font.
        glyphs = null;
    }

    public String getText()
    {
        return text;
    }

    public void moveBy(int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    /** Shows the digits in glyphs of the image strip, each w by h, in the order 0123456789/. */
    public void setLabel(String imageName, String digits, int w, int h)
    {
        // Sets text directly; a later setText drops the strip and goes back to the font.
        text = digits;
        glyphs = ImageLoader.load(imageName);
        glyphWidth = w;
        glyphHeight = h;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public int getColor()
    {
        return color;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public void setImage(String imageName)
    {
        image = ImageLoader.load(imageName);
    }

    public void setImage(Image image)
    {
        this.image = image;
    }

    public Image getImage()
    {
        return image;
    }

    /** Shifts the element to the right, as a bar that marks the chosen tab. */
    public void setScrollValue(int value)
    {
        scrollValue = value;
    }

    /** The corner of the part of the image strip that is drawn. */
    public void setPosition(int imageX, int imageY)
    {
        this.imageX = imageX;
        this.imageY = imageY;
    }

    /** The draw transform of the image: 2 mirrors it. */
    public void setAlign(byte align)
    {
        this.align = align;
    }

    public void paint(Graphics g)
    {
        if(!visible)
            return;
        // The scroll shift moves the image, the text and the selection frame alike.
        int left = x + scrollValue;
        if(image != null)
        {
            // Width 0 means the whole image, clamped to what lies right of imageX: an image 100
            // wide with imageX 80 and width 40 draws 20 columns.
            int w = Math.min(width > 0 ? width : image.getWidth(), image.getWidth() - imageX);
            int h = Math.min(height > 0 ? height : image.getHeight(), image.getHeight() - imageY);
            // A negative offset, or one at or past the image's edge, draws no image.
            if(w > 0 && h > 0 && imageX >= 0 && imageY >= 0)
                g.drawRegion(image, imageX, imageY, w, h, align == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, y, Graphics.TOP | Graphics.LEFT);
        }
        // The strip must hold 11 glyphs side by side: with glyphWidth 8 it must be at least 88
        // wide, else the text is drawn with the font.
        if(text != null && glyphs != null && glyphs.getWidth() >= 11 * glyphWidth && glyphs.getHeight() >= glyphHeight)
        {
            for(int i = 0; i < text.length(); i++)
            {
                // '/' is glyph 10, so it sits at 10 * glyphWidth in the strip.
                int glyph = text.charAt(i) == '/' ? 10 : text.charAt(i) - '0';
                // Any other character draws nothing but still takes its glyph slot, leaving a gap.
                if(glyph >= 0 && (glyph < 10 || text.charAt(i) == '/'))
                    g.drawRegion(glyphs, glyph * glyphWidth, 0, glyphWidth, glyphHeight, Sprite.TRANS_NONE, left + i * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        } else
        if(text != null)
        {
            // no strip with the glyphs: the text itself
            g.setColor(color);
            g.setFont(font());
            g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        }
        if(selected)
        {
            g.setColor(color);
            // One less than width and height, so the frame fits inside a width by height box; it
            // needs both set.
            g.drawRect(left, y, width - 1, height - 1);
        }
    }

    protected static Font font()
    {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
