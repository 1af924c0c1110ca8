/**
 * Picks a ball (index 1 and up) and one of six fixed targets that can be reached by a straight
 * shot from ball 0, then leaves the launch vector in velocityX and velocityY.
 */
public final class SteeringAi extends GameConstants {

	public static int targetCorner;
	public static long velocityX;
	public static long velocityY;
	public static int bestIndex;
	private static long targetX;
	private static long targetY;

	/**
	 * True when (x, y) lies beyond ball i as seen from ball 0, at least 120 degrees from
	 * the direction back to ball 0. A negative dot product together with 4*dot^2 >=
	 * |a|^2*|b|^2 means cos <= -1/2.
	 */
	private static boolean isInSafeCone(Ball[] balls, int i, long x, long y) {
		long toTargetX = x - balls[i].x;
		long toTargetY = y - balls[i].y;
		long toCueX = balls[0].x - balls[i].x;
		long toCueY = balls[0].y - balls[i].y;
		if (toTargetX * toCueX + toTargetY * toCueY < 0L) {
			if (4L * (toTargetX * toCueX + toTargetY * toCueY) * (toTargetX * toCueX + toTargetY * toCueY) >= (toTargetX * toTargetX + toTargetY * toTargetY) * (toCueX * toCueX + toCueY * toCueY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no active ball other than j lies within 1280 of the segment from ball i to
	 * (x, y). Balls that project onto or past either end are ignored, and ball i is always
	 * among them. Pass -1 for j to exclude nobody.
	 */
	private static boolean isPathClear(Ball[] balls, int i, long x, long y, int j) {
		boolean clear = true;
		long lineA = balls[i].y - y;
		long lineB = x - balls[i].x;
		long lineC = balls[i].x * y - x * balls[i].y;
		for (int k = 0; k < ballCount; k++) {
			if (!balls[k].active || k == j) {
				continue;
			}
			long fromStartX = balls[k].x - balls[i].x;
			long fromStartY = balls[k].y - balls[i].y;
			long fromEndX = balls[k].x - x;
			long fromEndY = balls[k].y - y;
			if (lineB * fromStartX - lineA * fromStartY <= 0L || lineB * fromEndX - lineA * fromEndY >= 0L) {
				continue;
			}
			// Compares the squared distance to the line, (ax+by+c)^2/(a^2+b^2), against 1280^2 =
			// 1638400 without dividing.
			if ((lineA * balls[k].x + lineB * balls[k].y + lineC) * (lineA * balls[k].x + lineB * balls[k].y + lineC) < 1638400L * (lineA * lineA + lineB * lineB)) {
				clear = false;
			}
		}

		return clear;
	}

	/**
	 * The path from ball 0 to i must be clear first. Each passing target overwrites the
	 * previous one, so the last match in this order wins. On failure, targetX, targetY and
	 * targetCorner are left unchanged.
	 */
	private static boolean chooseTarget(Ball[] balls, int i) {
		long cornerX = 0L;
		long cornerY = 0L;
		boolean found = false;

		if (!isPathClear(balls, 0, balls[i].x, balls[i].y, i)) {
			return false;
		}
		if (isPathClear(balls, i, 0L, 11072L, -1) && isInSafeCone(balls, i, 0L, 11072L)) {
			found = true;
			cornerX = 0L;
			cornerY = 11072L;
			targetCorner = 1;
		}
		if (isPathClear(balls, i, 12032L, 11072L, -1) && isInSafeCone(balls, i, 12032L, 11072L)) {
			found = true;
			cornerX = 12032L;
			cornerY = 11072L;
			targetCorner = 4;
		}
		if (isPathClear(balls, i, 384L, 384L, -1) && isInSafeCone(balls, i, 384L, 384L)) {
			found = true;
			cornerX = 384L;
			cornerY = 384L;
			targetCorner = 0;
		}
		if (isPathClear(balls, i, 11648L, 384L, -1) && isInSafeCone(balls, i, 11648L, 384L)) {
			found = true;
			cornerX = 11648L;
			cornerY = 384L;
			targetCorner = 3;
		}
		if (isPathClear(balls, i, 384L, 21760L, -1) && isInSafeCone(balls, i, 384L, 21760L)) {
			found = true;
			cornerX = 384L;
			cornerY = 21760L;
			targetCorner = 2;
		}
		if (isPathClear(balls, i, 11648L, 21760L, -1) && isInSafeCone(balls, i, 11648L, 21760L)) {
			found = true;
			cornerX = 11648L;
			cornerY = 21760L;
			targetCorner = 5;
		}
		if (found) {
			targetX = cornerX;
			targetY = cornerY;
		}
		return found;
	}

	public static void calculateDirection(Ball[] balls) {
		// These defaults are used when no target passes.
		targetX = 384L;
		targetY = 384L;
		targetCorner = 0;
		boolean flag = false;
		int i = 1;
		bestIndex = 1;

		if (GameCanvas.gameType == 0 || GameCanvas.gameType == 10 || GameCanvas.gameType == 13) {
			i = 1;
			for (i = 1; i <= balls.length - 1 && !flag; i++) {
				if (balls[i].active) {
					flag = true;
				}
			}

			// The loop increments i once more after finding an active entry, and this undoes it.
			// With none active, i ends at the last index.
			i--;
			flag = chooseTarget(balls, i);
		} else if (GameCanvas.gameType == 15) {
			targetCorner = 3;
			// Only the target at (11648, 384) is tried.
			for (int j = 1; j < ballCount && !flag; j++) {
				if (balls[j].active && isPathClear(balls, j, 11648L, 384L, -1) && isPathClear(balls, 0, balls[j].x, balls[j].y, j) && isInSafeCone(balls, j, 11648L, 384L)) {
					flag = true;
					targetX = 11648L;
					targetY = 384L;
					targetCorner = 3;
					i = j;
				}
			}

		} else {
			// The first active ball with a target wins. If none has one, i is the last active
			// ball tried, or 1 if none is active.
			for (int k = 1; k < ballCount && !flag; k++) {
				if (balls[k].active) {
					flag = chooseTarget(balls, k);
					i = k;
				}
			}
		}

		// bestIndex is set on both branches, so the aim below always has a ball.
		if (flag) {
			System.out.println("Ai: found");
			bestIndex = i;
		} else {
			System.out.println("Ai:  not found");
			bestIndex = i;
		}

		long toTargetX = targetX - balls[i].x;
		long toTargetY = targetY - balls[i].y;
		long distance = Utils.sqrt(toTargetX * toTargetX + toTargetY * toTargetY);
		System.out.println("n_len = " + distance);
		try {
			// The aim point is 1280 behind ball i, on the side away from the target, and (aimX,
			// aimY) runs from ball 0 to it. For example, with ball i at (1000,1000), target at
			// (1000,5000) and ball 0 at (1000,-3000), the aim point is (1000,-280), the vector is
			// (0,2720) and the velocity is (0, 10*orbitRadius).
			long aimX = (balls[i].x * distance - 1280L * toTargetX - balls[0].x * distance) / distance;
			long aimY = (balls[i].y * distance - 1280L * toTargetY - balls[0].y * distance) / distance;
			long aimLength = Utils.sqrt(aimX * aimX + aimY * aimY);
			// This scales the vector to length 10*orbitRadius, truncated by integer division.
			velocityX = aimX * 10L * GameCanvas.orbitRadius / aimLength;
			velocityY = aimY * 10L * GameCanvas.orbitRadius / aimLength;
			System.out.println("VX=" + velocityX);
			System.out.println("VY=" + velocityY);
		} catch (Exception exception) {
			System.out.println("Error in calculate_direction");
			velocityX = balls[0].x - balls[i].x;
			velocityY = balls[0].y - balls[i].y;
			long length = Utils.sqrt(velocityX * velocityX + velocityY * velocityY);
			try {
				velocityX = -(velocityX * 10L * GameCanvas.orbitRadius) / length;
				velocityY = -(velocityY * 10L * GameCanvas.orbitRadius) / length;
			} catch (Exception exception1) {
				System.out.println("Fuck ! Error in calculate_direction");
				// This is reached when length is zero.
				velocityX = -Utils.sinMul(1570796L, 10 * GameCanvas.orbitRadius);
				velocityY = Utils.sinMul(3141592L, 10 * GameCanvas.orbitRadius);
			}
			return;
		}
	}
}
