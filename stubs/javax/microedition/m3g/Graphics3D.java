// Stand-in for JSR-184 (M3G); there is no renderer. Graphics3D draws nothing: bindTarget holds the
// target (the lcdui Graphics, held as an Object), render does nothing and releaseTarget clears it.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    // Draws nothing.
    public void render(World world) {
    }

    public void releaseTarget() {
        this.target = null;
    }
}
