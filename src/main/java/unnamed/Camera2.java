/*
 * Eases a scene-graph camera towards a goal that lies distance along the unit offset from its
 * focus's first node; update moves a share of the gap on each call while active, and snapToTarget
 * jumps there at once. setPosition places it directly and makes the given direction the new
 * offset.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Node;

/** A camera that eases towards a point at some distance from the actor it looks at. */
public class Camera2 implements Actor
{
    public Vector3 offset = new Vector3(0F, 0F, 1F);
    protected final Camera camera = new Camera();
    private final Node nodes[] = { camera };
    protected final Vector3 position = new Vector3();
    protected Actor focus;
    protected float distance = 10F;
    protected float speed = 1F;
    protected int smoothing;
    private boolean active;

    public Node[] getNodes()
    {
        return nodes;
    }

    public Node getNode(int index)
    {
        return nodes[index];
    }

    public Camera getCamera()
    {
        return camera;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setFocus(Actor focus)
    {
        this.focus = focus;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public void setSmoothing(int smoothing)
    {
        this.smoothing = smoothing;
    }

    public void setPosition(Vector3 position, Vector3 direction)
    {
        this.position.set(position.x, position.y, position.z);
        offset.set(direction.x, direction.y, direction.z);
        // Normalizing keeps the offset a unit vector, so the goal sits exactly distance away from
        // the focus.
        offset.normalize();
        camera.setTranslation(position.x, position.y, position.z);
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        camera.setPerspective(fovy, aspectRatio, near, far);
    }

    /** Where the camera wants to be: the focus, moved back along the offset by the distance. */
    protected Vector3 getTarget()
    {
        float at[] = new float[3];
        // Without a focus or a node, at stays at zero and the goal is measured from the origin:
        // with the default offset and distance that is (0, 0, 10).
        if(focus != null && focus.getNodes().length > 0 && focus.getNode(0) != null)
            focus.getNode(0).getTranslation(at);
        return new Vector3(at[0] + offset.x * distance, at[1] + offset.y * distance, at[2] + offset.z * distance);
    }

    public void update()
    {
        if(!active)
            return;
        Vector3 goal = getTarget();
        // A smoothing of 0 or less moves all the way on each call; otherwise the share is speed
        // over smoothing, capped at 1: speed 1 and smoothing 4 move a quarter of the gap, so from
        // 0 towards 8 the camera goes to 2, then to 3.5.
        float step = smoothing > 0 ? speed / smoothing : 1F;
        if(step > 1F)
            step = 1F;
        position.set(position.x + (goal.x - position.x) * step, position.y + (goal.y - position.y) * step, position.z + (goal.z - position.z) * step);
        camera.setTranslation(position.x, position.y, position.z);
    }

    public void snapToTarget()
    {
        Vector3 goal = getTarget();
        position.set(goal.x, goal.y, goal.z);
        camera.setTranslation(goal.x, goal.y, goal.z);
    }

    public void dispose()
    {
        active = false;
        focus = null;
    }
}
