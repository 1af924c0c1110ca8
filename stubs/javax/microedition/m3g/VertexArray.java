// Stand-in for JSR-184 (M3G); there is no renderer. VertexArray keeps only its sizes; it holds no
// vertex data.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int vertexCount;
    int componentCount;
    int componentSize;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
    }

    Object3D copy() {
        return new VertexArray(this.vertexCount, this.componentCount, this.componentSize);
    }
}
