/*
 * Keeps short-lived marks in a shared list: show places a new group at an actor's position and
 * adds it to the world, and each tick counts its life down until it leaves both the world and the
 * list.
 */
package Game;

import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import unnamed.Actor;

/** A short-lived mark in the fight's world, such as the spark of a hit: it goes away after some frames. */
public class Sprite
{
    public static Vector sprites;
    private final Group node = new Group();
    private int life;

    public static boolean load()
    {
        if(sprites == null)
            sprites = new Vector();
        return true;
    }

    public static void show(Actor at, int frames)
    {
        if(sprites == null || GameScreen.world == null)
            return;
        Sprite sprite = new Sprite();
        float position[] = new float[3];
        at.getNode(0).getTranslation(position);
        // The position is read once, so the mark stays where it was put when the actor moves on.
        sprite.node.setTranslation(position[0], position[1], position[2]);
        sprite.life = frames;
        GameScreen.addNode(sprite.node);
        sprites.addElement(sprite);
    }

    public Node getNode()
    {
        return node;
    }

    public void tick()
    {
        // A life of 0 or 1 frames ends on the first tick.
        if(--life <= 0)
        {
            GameScreen.world.removeChild(node);
            sprites.removeElement(this);
        }
    }
}
