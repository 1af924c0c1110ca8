// Stand-in for JSR-184 (M3G); there is no renderer. Background keeps its colour-clear flag.
package javax.microedition.m3g;

public class Background extends Object3D {
    boolean colorClearEnabled = true;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        this.colorClearEnabled = enable;
    }

    Object3D copy() {
        Background copy = new Background();
        copy.colorClearEnabled = this.colorClearEnabled;
        return copy;
    }
}
