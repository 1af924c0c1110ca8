// Stand-in for JSR-184 (M3G); there is no renderer. Group keeps its children in order and is
// their parent; find searches the children.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    // A node has at most one parent, so it must be removed from its old group first.
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child == this || child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("node cannot be added to this group");
        }
        this.children.addElement(child);
        child.parent = this;
    }

    // Does nothing if child is not a child of this group.
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            this.children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return this.children.size();
    }

    public Node getChild(int index) {
        return this.children.elementAt(index);
    }

    Object3D copy() {
        Group copy = new Group();
        this.copyGroup(copy);
        return copy;
    }

    // Copies the node state and a duplicate of every child into target.
    void copyGroup(Group target) {
        this.copyNode(target);
        for (int i = 0; i < this.children.size(); ++i) {
            target.addChild((Node) this.getChild(i).duplicate());
        }
    }

    Object3D[] getReferenced() {
        Object3D[] references = new Object3D[this.children.size()];
        this.children.copyInto(references);
        return references;
    }
}
