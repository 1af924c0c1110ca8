/**
 * Colours of the menu bars, panels and highlights drawn by GameCanvas.
 */
public final class Colors {

	public static int highlight = 0xFFCC00;
	public static int panel = 0x10321A;
	public static int border = 0xC8A050;
	public static int menuBack = 0xFFFFFF;
}
