// Stand-in for JSR-184 (M3G); there is no renderer. Image2D keeps its format and the image it was
// made from (an lcdui Image, held as an Object so that this stand-in needs no MIDP classes).
// Images made by Loader hold no pixels.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    int format;
    Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    // The copy shares the source image.
    Object3D copy() {
        return new Image2D(this.format, this.image);
    }
}
