// Stand-in for JSR-184 (M3G); there is no renderer. Transform is a real 4x4 float matrix, kept
// in row-major order, with identity, post-translation, post-rotation, post-multiplication and get.
package javax.microedition.m3g;

public class Transform {
    private float[] matrix = new float[16];

    // A new transform is the identity.
    public Transform() {
        this.setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; ++i) {
            this.matrix[i] = i % 5 == 0 ? 1.0f : 0.0f;
        }
    }

    // this = this · translation(tx, ty, tz)
    public void postTranslate(float tx, float ty, float tz) {
        float[] m = this.matrix;
        for (int row = 0; row < 4; ++row) {
            m[row * 4 + 3] += m[row * 4] * tx + m[row * 4 + 1] * ty + m[row * 4 + 2] * tz;
        }
    }

    /**
     * this = this · rotation, where rotation turns angle degrees counter-clockwise about the axis
     * (ax, ay, az), looking from the axis tip towards the origin. The axis need not be unit length.
     * A zero axis is allowed only with a zero angle.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0f) {
            return;
        }
        if (length == 0.0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double x = ax / length;
        double y = ay / length;
        double z = az / length;
        double radians = Math.toRadians(angle);
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        double t = 1.0 - c;
        float[] rotation = new float[]{
            (float) (t * x * x + c), (float) (t * x * y - s * z), (float) (t * x * z + s * y), 0.0f,
            (float) (t * x * y + s * z), (float) (t * y * y + c), (float) (t * y * z - s * x), 0.0f,
            (float) (t * x * z - s * y), (float) (t * y * z + s * x), (float) (t * z * z + c), 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};
        this.multiply(rotation);
    }

    // this = this · transform
    public void postMultiply(Transform transform) {
        this.multiply(transform.matrix);
    }

    // Copies the 16 elements, row by row, into matrix.
    public void get(float[] matrix) {
        System.arraycopy(this.matrix, 0, matrix, 0, 16);
    }

    // this = this · scale(sx, sy, sz)
    void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; ++row) {
            this.matrix[row * 4] *= sx;
            this.matrix[row * 4 + 1] *= sy;
            this.matrix[row * 4 + 2] *= sz;
        }
    }

    // this = transform
    void set(Transform transform) {
        System.arraycopy(transform.matrix, 0, this.matrix, 0, 16);
    }

    // this = this · other, both row-major.
    private void multiply(float[] other) {
        float[] result = new float[16];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                float sum = 0.0f;
                for (int k = 0; k < 4; ++k) {
                    sum += this.matrix[row * 4 + k] * other[k * 4 + col];
                }
                result[row * 4 + col] = sum;
            }
        }
        this.matrix = result;
    }
}
