// Stand-in for JSR-184 (M3G); there is no renderer. Texture2D keeps its Image2D; find searches it.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    Image2D image;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return this.image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    // The copy shares the image.
    Object3D copy() {
        Texture2D copy = new Texture2D(this.image);
        this.copyTransformable(copy);
        return copy;
    }

    Object3D[] getReferenced() {
        return new Object3D[]{this.image};
    }
}
