// Stand-in for JSR-184 (M3G); there is no renderer. Light keeps its intensity and mode.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;

    float intensity = 1.0f;
    int mode = DIRECTIONAL;

    public Light() {
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    Object3D copy() {
        Light copy = new Light();
        this.copyNode(copy);
        copy.intensity = this.intensity;
        copy.mode = this.mode;
        return copy;
    }
}
