// Stand-in for JSR-184 (M3G); there is no renderer. Sprite3D keeps its image, appearance, scaled
// flag and crop rectangle.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    boolean scaled;
    Image2D image;
    Appearance appearance;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    // The copy shares the image and the appearance.
    Object3D copy() {
        Sprite3D copy = new Sprite3D(this.scaled, this.image, this.appearance);
        this.copyNode(copy);
        copy.setCrop(this.cropX, this.cropY, this.cropWidth, this.cropHeight);
        return copy;
    }

    Object3D[] getReferenced() {
        return new Object3D[]{this.image, this.appearance};
    }
}
