// Stand-in for JSR-184 (M3G); there is no renderer and so no geometry. Mesh keeps one Appearance
// per submesh; find searches them.
package javax.microedition.m3g;

public class Mesh extends Node {
    Appearance[] appearances = new Appearance[0];

    // Meshes come only from Loader.
    Mesh() {
    }

    public Appearance getAppearance(int index) {
        return this.appearances[index];
    }

    // Adds a submesh with the given appearance.
    void addAppearance(Appearance appearance) {
        Appearance[] grown = new Appearance[this.appearances.length + 1];
        System.arraycopy(this.appearances, 0, grown, 0, this.appearances.length);
        grown[this.appearances.length] = appearance;
        this.appearances = grown;
    }

    // The copy gets duplicates of the appearances, so its materials are its own.
    Object3D copy() {
        Mesh copy = new Mesh();
        this.copyNode(copy);
        for (int i = 0; i < this.appearances.length; ++i) {
            copy.addAppearance(this.appearances[i] == null ? null : (Appearance) this.appearances[i].duplicate());
        }
        return copy;
    }

    Object3D[] getReferenced() {
        Object3D[] references = new Object3D[this.appearances.length];
        System.arraycopy(this.appearances, 0, references, 0, this.appearances.length);
        return references;
    }
}
