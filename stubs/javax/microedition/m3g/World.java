// Stand-in for JSR-184 (M3G); there is no renderer. World is the root Group of a model; it keeps
// its active camera and background.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    // Worlds come only from Loader.
    World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        this.activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Object3D copy() {
        World copy = new World();
        this.copyGroup(copy);
        // An active camera among the children becomes the copy's camera at the same place.
        int index = this.children.indexOf(this.activeCamera);
        copy.activeCamera = index < 0 ? this.activeCamera : (Camera) copy.getChild(index);
        copy.background = this.background;
        return copy;
    }

    Object3D[] getReferenced() {
        Object3D[] children = super.getReferenced();
        Object3D[] references = new Object3D[children.length + 2];
        System.arraycopy(children, 0, references, 0, children.length);
        references[children.length] = this.activeCamera;
        references[children.length + 1] = this.background;
        return references;
    }
}
