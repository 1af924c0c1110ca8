// Stand-in for JSR-184 (M3G); there is no renderer. Loader does not read the binary .m3g format: it
// reads the plain text form below from a classpath resource, and builds new objects on every call.
//
// Model text form. One object per line; blank lines and text after '#' are ignored. Tokens are
// separated by spaces or tabs:
//
//     name  kind  userID  [owner]
//
//   name    a label for this line, used only inside the file to name an owner.
//   kind    World, Group, Mesh, Light, Appearance, Material, PolygonMode, CompositingMode,
//           Texture2D or Image2D.
//   userID  the user ID that Object3D.find looks for; 0 when the object needs none.
//   owner   the name of an earlier line. The object is attached to it in the one way the two kinds
//           allow: a Group, Mesh or Light becomes the next child of a World or Group; an Appearance
//           becomes the appearance of the next submesh of a Mesh; a Material, PolygonMode or
//           CompositingMode becomes that part of an Appearance; a Texture2D goes in the next free
//           texture unit of an Appearance; an Image2D becomes the image of a Texture2D (format
//           RGBA, no pixels).
//
// A line without an owner is a root object. load returns the roots in file order, so a model whose
// first line is its World returns that World first. There is no geometry.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        StringBuffer text = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
        } finally {
            in.close();
        }
        Hashtable<String, Object3D> objects = new Hashtable<String, Object3D>();
        Vector<Object3D> roots = new Vector<Object3D>();
        String[] lines = split(text.toString(), "\n");
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            String[] tokens = split(line.replace('\t', ' ').replace('\r', ' '), " ");
            if (tokens.length == 0) continue;
            String where = name + " line " + (i + 1) + ": ";
            if (tokens.length < 3 || tokens.length > 4) {
                throw new IOException(where + "expected name, kind, user ID and an optional owner");
            }
            if (objects.containsKey(tokens[0])) {
                throw new IOException(where + "name " + tokens[0] + " is used twice");
            }
            Object3D object = create(tokens[1]);
            if (object == null) {
                throw new IOException(where + "unknown kind " + tokens[1]);
            }
            try {
                object.userID = Integer.parseInt(tokens[2]);
            } catch (NumberFormatException ex) {
                throw new IOException(where + "bad user ID " + tokens[2]);
            }
            if (tokens.length == 3) {
                roots.addElement(object);
            } else {
                Object3D owner = objects.get(tokens[3]);
                if (owner == null) {
                    throw new IOException(where + "owner " + tokens[3] + " is not an earlier line");
                }
                if (!attach(object, owner)) {
                    throw new IOException(where + tokens[1] + " cannot belong to " + tokens[3]);
                }
            }
            objects.put(tokens[0], object);
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Object3D create(String kind) {
        if (kind.equals("World")) return new World();
        if (kind.equals("Group")) return new Group();
        if (kind.equals("Mesh")) return new Mesh();
        if (kind.equals("Light")) return new Light();
        if (kind.equals("Appearance")) return new Appearance();
        if (kind.equals("Material")) return new Material();
        if (kind.equals("PolygonMode")) return new PolygonMode();
        if (kind.equals("CompositingMode")) return new CompositingMode();
        if (kind.equals("Texture2D")) return new Texture2D(null);
        if (kind.equals("Image2D")) return new Image2D(Image2D.RGBA, null);
        return null;
    }

    // Attaches object to owner as the file format describes. Returns false if the kinds do not fit.
    private static boolean attach(Object3D object, Object3D owner) {
        if (owner instanceof Group && object instanceof Node) {
            ((Group) owner).addChild((Node) object);
            return true;
        }
        if (owner instanceof Mesh && object instanceof Appearance) {
            ((Mesh) owner).addAppearance((Appearance) object);
            return true;
        }
        if (owner instanceof Appearance) {
            Appearance appearance = (Appearance) owner;
            if (object instanceof Material && appearance.material == null) {
                appearance.material = (Material) object;
                return true;
            }
            if (object instanceof PolygonMode && appearance.polygonMode == null) {
                appearance.polygonMode = (PolygonMode) object;
                return true;
            }
            if (object instanceof CompositingMode && appearance.compositingMode == null) {
                appearance.compositingMode = (CompositingMode) object;
                return true;
            }
            if (object instanceof Texture2D) {
                for (int unit = 0; unit < appearance.textures.length; ++unit) {
                    if (appearance.textures[unit] != null) continue;
                    appearance.textures[unit] = (Texture2D) object;
                    return true;
                }
            }
            return false;
        }
        if (owner instanceof Texture2D && object instanceof Image2D && ((Texture2D) owner).image == null) {
            ((Texture2D) owner).image = (Image2D) object;
            return true;
        }
        return false;
    }

    // Splits text at each separator, leaving out empty pieces.
    private static String[] split(String text, String separator) {
        Vector<String> pieces = new Vector<String>();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String piece = text.substring(start, end).trim();
            if (piece.length() > 0) {
                pieces.addElement(piece);
            }
            start = end + separator.length();
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
