// Stand-in for JSR-184 (M3G); there is no renderer. Transformable keeps its translation T,
// orientation R, scale S and general matrix M separately; the composite transform is T·R·S·M.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private float[] translation = new float[]{0.0f, 0.0f, 0.0f};
    private Transform orientation = new Transform();
    private float[] scale = new float[]{1.0f, 1.0f, 1.0f};
    private Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.translation[0] = tx;
        this.translation[1] = ty;
        this.translation[2] = tz;
    }

    // Replaces R with a rotation of angle degrees about the axis (ax, ay, az).
    public void setOrientation(float angle, float ax, float ay, float az) {
        this.orientation.setIdentity();
        this.orientation.postRotate(angle, ax, ay, az);
    }

    public void setScale(float sx, float sy, float sz) {
        this.scale[0] = sx;
        this.scale[1] = sy;
        this.scale[2] = sz;
    }

    public void getScale(float[] xyz) {
        xyz[0] = this.scale[0];
        xyz[1] = this.scale[1];
        xyz[2] = this.scale[2];
    }

    // R becomes R·rotation: the new rotation applies in the object's own frame.
    public void postRotate(float angle, float ax, float ay, float az) {
        this.orientation.postRotate(angle, ax, ay, az);
    }

    // R becomes rotation·R: the new rotation applies after the existing orientation.
    public void preRotate(float angle, float ax, float ay, float az) {
        Transform rotation = new Transform();
        rotation.postRotate(angle, ax, ay, az);
        rotation.postMultiply(this.orientation);
        this.orientation.set(rotation);
    }

    // Replaces only M. T, R and S are kept. A null transform makes M the identity.
    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    // Copies M into transform.
    public void getTransform(Transform transform) {
        transform.set(this.transform);
    }

    // Copies T·R·S·M into transform.
    public void getCompositeTransform(Transform transform) {
        transform.setIdentity();
        transform.postTranslate(this.translation[0], this.translation[1], this.translation[2]);
        transform.postMultiply(this.orientation);
        transform.postScale(this.scale[0], this.scale[1], this.scale[2]);
        transform.postMultiply(this.transform);
    }

    // Copies T, R, S and M into target.
    void copyTransformable(Transformable target) {
        target.setTranslation(this.translation[0], this.translation[1], this.translation[2]);
        target.orientation.set(this.orientation);
        target.setScale(this.scale[0], this.scale[1], this.scale[2]);
        target.transform.set(this.transform);
    }
}
