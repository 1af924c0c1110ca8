// Stand-in for JSR-184 (M3G); there is no renderer. CompositingMode keeps its blending mode and
// alpha threshold.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;

    // 68 is REPLACE, the mode a new CompositingMode starts with.
    int blending = 68;
    float alphaThreshold = 0.0f;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > 68) {
            throw new IllegalArgumentException("blending " + mode);
        }
        this.blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0.0f || threshold > 1.0f) {
            throw new IllegalArgumentException("alpha threshold " + threshold);
        }
        this.alphaThreshold = threshold;
    }

    Object3D copy() {
        CompositingMode copy = new CompositingMode();
        copy.blending = this.blending;
        copy.alphaThreshold = this.alphaThreshold;
        return copy;
    }
}
