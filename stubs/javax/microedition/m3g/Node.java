// Stand-in for JSR-184 (M3G); there is no renderer. Node keeps its rendering-enable flag and the
// Group it belongs to.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    // Set by Group.addChild and cleared by Group.removeChild.
    Group parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public void setRenderingEnable(boolean enable) {
        this.renderingEnabled = enable;
    }

    // Copies the transform and the rendering flag into target. The copy has no parent.
    void copyNode(Node target) {
        this.copyTransformable(target);
        target.renderingEnabled = this.renderingEnabled;
    }
}
