public class GameConstants {

	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static int ballCount = 16;
	public static float tableWidth = 6.1F;
	/**
	 * Computed once at class initialization as 2.15 * 6.1 = 13.115. Later changes to tableWidth do
	 * not update it.
	 */
	public static float tableLength = 2.15F * tableWidth;
	public static float ballRadius = 0.3F;
	/**
	 * Evaluates to 0.6.
	 */
	public static float ballDiameter = 0.3F * 2.0F;

	public static final int[][] palette;

	static {
		// Two rows of nine entries each, currently identical.
		palette = new int[][] { { 9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464 },
				{ 9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464 } };
	}
}
