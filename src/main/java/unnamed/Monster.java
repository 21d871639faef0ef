package unnamed;

/** The camera that follows a fighter: it keeps behind and above the fighter's model. */
public class Monster extends Camera2
{
    public Actor owner;

    public Monster(Actor owner, Actor model, int distance, int height)
    {
        this.owner = owner;
        setFocus(model != null ? model : owner);
        setDistance(distance);
        offset.set(0F, height, distance);
        offset.normalize();
    }

    public void dispose()
    {
        super.dispose();
        owner = null;
    }
}
