// Stand-in for JSR-184 (M3G); there is no renderer. Camera keeps its perspective parameters.
package javax.microedition.m3g;

public class Camera extends Node {
    float fovy;
    float aspectRatio;
    float near;
    float far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    Object3D copy() {
        Camera copy = new Camera();
        this.copyNode(copy);
        copy.setPerspective(this.fovy, this.aspectRatio, this.near, this.far);
        return copy;
    }
}
