// Stand-in for JSR-184 (M3G); there is no renderer. PolygonMode keeps its culling mode.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    int culling = CULL_BACK;

    // Polygon modes come only from Loader.
    PolygonMode() {
    }

    public void setCulling(int mode) {
        if (mode != CULL_BACK && mode != CULL_FRONT && mode != CULL_NONE) {
            throw new IllegalArgumentException("culling " + mode);
        }
        this.culling = mode;
    }

    Object3D copy() {
        PolygonMode copy = new PolygonMode();
        copy.culling = this.culling;
        return copy;
    }
}
