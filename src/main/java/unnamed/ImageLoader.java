/*
 * Caches each loaded image by name in a table that all instances share, and holds named layers in
 * the instance along with a list of the shown ones in draw order. setLayerVisible moves a layer to
 * the end of that list, so the layer shown last is painted last, over the others.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Loads the images under /img/ once each, and keeps the panels: the shown ones are drawn, the last shown on top. */
public class ImageLoader
{
    private static ImageLoader instance;
    private static final Hashtable images = new Hashtable();
    private final Hashtable layers = new Hashtable();
    private final Vector shown = new Vector();

    public static ImageLoader getInstance()
    {
        if(instance == null)
            instance = new ImageLoader();
        return instance;
    }

    /** The image /img/name.png, or null where there is none. */
    public static Image load(String name)
    {
        Image image = (Image)images.get(name);
        if(image == null)
        {
            try
            {
                image = Image.createImage("/img/" + name + ".png");
                images.put(name, image);
            }
            catch(Exception exception)
            {
                // A failure is not cached, so a later call for the same name tries to load the
                // image again.
                return null;
            }
        }
        return image;
    }

    public Layer getLayer(String name)
    {
        return (Layer)layers.get(name);
    }

    public boolean hasLayer(String name)
    {
        Layer layer = getLayer(name);
        return layer != null && layer.shown;
    }

    public void addLayer(String name, Layer layer)
    {
        // Replacing a name first hides the old layer and takes it off the shown list.
        removeLayer(name);
        layers.put(name, layer);
    }

    public void removeLayer(String name)
    {
        Layer layer = (Layer)layers.remove(name);
        if(layer != null)
        {
            layer.shown = false;
            shown.removeElement(layer);
        }
    }

    public void setLayerVisible(String name, boolean visible)
    {
        Layer layer = getLayer(name);
        if(layer == null)
            return;
        // Removing before adding moves a layer that is already shown to the top: showing A, then
        // B, then A again draws B first and A over it.
        shown.removeElement(layer);
        layer.shown = visible;
        if(visible)
            shown.addElement(layer);
    }

    public void draw(Graphics g)
    {
        for(int i = 0; i < shown.size(); i++)
            ((Layer)shown.elementAt(i)).paint(g);
    }

    /** Forgets the loaded images. */
    public void clear()
    {
        images.clear();
    }
}
