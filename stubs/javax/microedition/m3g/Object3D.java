// Stand-in for JSR-184 (M3G), which no registry serves here; there is no renderer. Object3D keeps
// the user ID, finds objects by user ID in itself and in what it references or contains, and
// duplicates itself.
package javax.microedition.m3g;

public abstract class Object3D {
    // Set by Loader from the model file. 0 means no user ID.
    int userID;

    Object3D() {
    }

    /**
     * Returns this object if it has the user ID, otherwise the first match among the objects it
     * references (children, appearances, materials, textures, images...), searched depth first.
     * Returns null when nothing matches.
     */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] references = this.getReferenced();
        for (int i = 0; i < references.length; ++i) {
            if (references[i] == null) continue;
            Object3D found = references[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns a new object with this object's state and user ID. Unlike a real engine, a Mesh copy
     * also gets copies of its Appearances with their own Material and PolygonMode, so colouring one
     * copy never changes another. CompositingModes, textures and images stay shared.
     */
    public Object3D duplicate() {
        Object3D copy = this.copy();
        copy.userID = this.userID;
        return copy;
    }

    // A new object of the same class holding a copy of this object's state.
    abstract Object3D copy();

    // The objects that find searches after this one. None by default.
    Object3D[] getReferenced() {
        return new Object3D[0];
    }
}
