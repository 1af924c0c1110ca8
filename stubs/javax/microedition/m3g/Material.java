// Stand-in for JSR-184 (M3G); there is no renderer. Material keeps its ambient, diffuse, emissive
// and specular colours.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    int ambientColor = 0x00333333;
    int diffuseColor = 0xFFCCCCCC;
    int emissiveColor = 0x00000000;
    int specularColor = 0x00000000;

    // Materials come only from Loader.
    Material() {
    }

    /**
     * Sets the colour of every target named in the mask (AMBIENT, DIFFUSE, EMISSIVE, SPECULAR, or
     * several of them OR-ed). Only the diffuse colour keeps its alpha; the others are RGB.
     */
    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
            throw new IllegalArgumentException("color target " + target);
        }
        if ((target & AMBIENT) != 0) {
            this.ambientColor = argb & 0x00FFFFFF;
        }
        if ((target & DIFFUSE) != 0) {
            this.diffuseColor = argb;
        }
        if ((target & EMISSIVE) != 0) {
            this.emissiveColor = argb & 0x00FFFFFF;
        }
        if ((target & SPECULAR) != 0) {
            this.specularColor = argb & 0x00FFFFFF;
        }
    }

    Object3D copy() {
        Material copy = new Material();
        copy.ambientColor = this.ambientColor;
        copy.diffuseColor = this.diffuseColor;
        copy.emissiveColor = this.emissiveColor;
        copy.specularColor = this.specularColor;
        return copy;
    }
}
