// Stand-in for JSR-184 (M3G); there is no renderer. Appearance keeps references to its
// CompositingMode, PolygonMode, Material and textures; find searches them.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    // The number of texture units this stand-in offers.
    private static final int TEXTURE_UNITS = 2;

    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Material material;
    Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException("texture unit " + index);
        }
        this.textures[index] = texture;
    }

    public PolygonMode getPolygonMode() {
        return this.polygonMode;
    }

    public Material getMaterial() {
        return this.material;
    }

    // The copy gets its own Material and PolygonMode; the CompositingMode and textures are shared.
    Object3D copy() {
        Appearance copy = new Appearance();
        copy.compositingMode = this.compositingMode;
        copy.polygonMode = this.polygonMode == null ? null : (PolygonMode) this.polygonMode.duplicate();
        copy.material = this.material == null ? null : (Material) this.material.duplicate();
        for (int i = 0; i < TEXTURE_UNITS; ++i) {
            copy.textures[i] = this.textures[i];
        }
        return copy;
    }

    Object3D[] getReferenced() {
        Object3D[] references = new Object3D[3 + TEXTURE_UNITS];
        references[0] = this.compositingMode;
        references[1] = this.polygonMode;
        references[2] = this.material;
        System.arraycopy(this.textures, 0, references, 3, TEXTURE_UNITS);
        return references;
    }
}
