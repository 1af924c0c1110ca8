public class GameConstants {

	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static int unitCount = 16;
	public static float shipSpeed = 6.1F;
	/**
	 * Computed once at class initialization as 2.15 * 6.1 = 13.115. Later changes to shipSpeed do
	 * not update it.
	 */
	public static float turnRate = 2.15F * shipSpeed;
	public static float brakeFactor = 0.3F;
	/**
	 * Evaluates to 0.6.
	 */
	public static float dragFactor = 0.3F * 2.0F;

	public static final int[][] palette;

	static {
		int[] ballColors = { 14861056, 10424673, 2826198, 14614528, 6908265, 6408258, 8400400, 2827300, 15724527, 14861056,
				14614528, 6908265, 6408258, 8400400, 10424673, 2826198 };
		(new int[1])[0] = 0;
		// Two rows of nine entries each, currently identical.
		palette = new int[][] { { 9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464 },
				{ 9605778, 3881787, 11358208, 65280, 6771278, 16711680, 255, 12124335, 15774464 } };
	}
}
