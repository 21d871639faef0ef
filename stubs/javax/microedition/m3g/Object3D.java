/* Stand-in for JSR-184 (M3G): no implementation of it is served, so this plain scene graph lets the game run; it renders nothing. */
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    public Object3D find(int id)
    {
        return userID == id ? this : null;
    }

    public int animate(int time)
    {
        return 0;
    }
}
