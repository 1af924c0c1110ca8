import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: resource streams, record stores, random numbers and fixed-point trigonometry
 * with angles in millionths of a radian.
 */
public final class Utils {

	private static Random rnd = new Random();

	public static DataInputStream openStream(String path) throws IOException {
		InputStream in = Utils.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		return new DataInputStream(in);
	}

	public static byte[] readBytes(DataInputStream in, int n) throws IOException {
		byte[] data = new byte[n];
		in.readFully(data);
		return data;
	}

	public static short[] readShorts(DataInputStream in, int n) throws IOException {
		short[] data = new short[n];
		for (int i = 0; i < n; i++) {
			data[i] = in.readShort();
		}
		return data;
	}

	/**
	 * A value from 0 to max, both included.
	 */
	public static int random(int max) {
		return (rnd.nextInt() >>> 1) % (max + 1);
	}

	public static void removeRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception exception) {
		}
	}

	public static boolean recordStoreExists(String name) {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static int wrap(int i, int n) {
		return (i % n + n) % n;
	}

	public static long toRadians(int degrees) {
		return degrees * 3141592L / 180L;
	}

	/**
	 * scale * sin(angle), the angle in millionths of a radian.
	 */
	public static long sinMul(long angle, int scale) {
		return (long) (scale * Math.sin(angle / 1000000.0));
	}

	/**
	 * Restricts drawing to the rectangle {x, y, width, height}.
	 */
	public static void fillRect(Graphics g, int[] rect) {
		g.setClip(rect[0], rect[1], rect[2], rect[3]);
	}

	/**
	 * Integer square root, rounded down.
	 */
	public static long sqrt(long n) {
		long r = (long) Math.sqrt(n);
		while (r * r > n) {
			r--;
		}
		while ((r + 1) * (r + 1) <= n) {
			r++;
		}
		return r;
	}

	/**
	 * asin(min(1, |x|)) as a share of a right angle.
	 */
	public static float arcRatio(float x) {
		return (float) (Math.asin(Math.min(1.0, Math.abs(x))) / (Math.PI / 2.0));
	}
}
