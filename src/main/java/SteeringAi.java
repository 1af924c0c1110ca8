/**
 * Picks a waypoint (index 1 and up) and one of six fixed targets that can be reached by a straight
 * shot from waypoint 0, then leaves the launch vector in velocityX and velocityY.
 */
public final class SteeringAi extends GameConstants {

	public static int targetCorner;
	public static long velocityX;
	public static long velocityY;
	public static int bestIndex;
	private static long targetX;
	private static long targetY;

	/**
	 * True when (x, y) lies beyond waypoint i as seen from waypoint 0, at least 120 degrees from
	 * the direction back to waypoint 0. A negative dot product together with 4*dot^2 >=
	 * |a|^2*|b|^2 means cos <= -1/2.
	 */
	private static boolean isInSafeCone(Ball[] waypoints, int i, long x, long y) {
		long l1 = x - waypoints[i].x;
		long l2 = y - waypoints[i].y;
		long l3 = waypoints[0].x - waypoints[i].x;
		long l4 = waypoints[0].y - waypoints[i].y;
		if (l1 * l3 + l2 * l4 < 0L) {
			if (4L * (l1 * l3 + l2 * l4) * (l1 * l3 + l2 * l4) >= (l1 * l1 + l2 * l2) * (l3 * l3 + l4 * l4)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when no active waypoint other than j lies within 1280 of the segment from waypoint i to
	 * (x, y). Waypoints that project onto or past either end are ignored, and waypoint i is always
	 * among them. Pass -1 for j to exclude nobody.
	 */
	private static boolean isPathClear(Ball[] waypoints, int i, long x, long y, int j) {
		boolean flag = true;
		long l1 = waypoints[i].y - y;
		long l2 = x - waypoints[i].x;
		long l3 = waypoints[i].x * y - x * waypoints[i].y;
		long l4 = l2;
		long l5 = -l1;
		for (int k = 0; k < ballCount; k++) {
			if (!waypoints[k].active || k == j) {
				continue;
			}
			long l6 = waypoints[k].x - waypoints[i].x;
			long l7 = waypoints[k].y - waypoints[i].y;
			long l8 = waypoints[k].x - x;
			long l9 = waypoints[k].y - y;
			if (l4 * l6 + l5 * l7 <= 0L || l4 * l8 + l5 * l9 >= 0L) {
				continue;
			}
			// Compares the squared distance to the line, (ax+by+c)^2/(a^2+b^2), against 1280^2 =
			// 1638400 without dividing.
			if ((l1 * waypoints[k].x + l2 * waypoints[k].y + l3) * (l1 * waypoints[k].x + l2 * waypoints[k].y + l3) < 1638400L * (l1 * l1 + l2 * l2)) {
				flag = false;
			}
		}

		return flag;
	}

	/**
	 * The path from waypoint 0 to i must be clear first. Each passing target overwrites the
	 * previous one, so the last match in this order wins. On failure, targetX, targetY and
	 * targetCorner are left unchanged.
	 */
	private static boolean chooseTarget(Ball[] waypoints, int i) {
		long l = 0L;
		long l1 = 0L;
		boolean flag = false;

		if (!isPathClear(waypoints, 0, waypoints[i].x, waypoints[i].y, i)) {
			return false;
		}
		if (isPathClear(waypoints, i, 0L, 11072L, -1) && isInSafeCone(waypoints, i, 0L, 11072L)) {
			flag = true;
			l = 0L;
			l1 = 11072L;
			targetCorner = 1;
		}
		if (isPathClear(waypoints, i, 12032L, 11072L, -1) && isInSafeCone(waypoints, i, 12032L, 11072L)) {
			flag = true;
			l = 12032L;
			l1 = 11072L;
			targetCorner = 4;
		}
		if (isPathClear(waypoints, i, 384L, 384L, -1) && isInSafeCone(waypoints, i, 384L, 384L)) {
			flag = true;
			l = 384L;
			l1 = 384L;
			targetCorner = 0;
		}
		if (isPathClear(waypoints, i, 11648L, 384L, -1) && isInSafeCone(waypoints, i, 11648L, 384L)) {
			flag = true;
			l = 11648L;
			l1 = 384L;
			targetCorner = 3;
		}
		if (isPathClear(waypoints, i, 384L, 21760L, -1) && isInSafeCone(waypoints, i, 384L, 21760L)) {
			flag = true;
			l = 384L;
			l1 = 21760L;
			targetCorner = 2;
		}
		if (isPathClear(waypoints, i, 11648L, 21760L, -1) && isInSafeCone(waypoints, i, 11648L, 21760L)) {
			flag = true;
			l = 11648L;
			l1 = 21760L;
			targetCorner = 5;
		}
		if (flag) {
			targetX = l;
			targetY = l1;
		}
		return flag;
	}

	public static void calculateDirection(Ball[] waypoints) {
		// These defaults are used when no target passes.
		targetX = 384L;
		targetY = 384L;
		targetCorner = 0;
		boolean flag = false;
		int i = 1;
		bestIndex = 1;

		if (GameCanvas.gameType == 0 || GameCanvas.gameType == 10 || GameCanvas.gameType == 13) {
			i = 1;
			for (i = 1; i <= waypoints.length - 1 && !flag; i++) {
				if (waypoints[i].active) {
					flag = true;
				}
			}

			// The loop increments i once more after finding an active entry, and this undoes it.
			// With none active, i ends at the last index.
			i--;
			flag = chooseTarget(waypoints, i);
		} else if (GameCanvas.gameType == 15) {
			targetCorner = 3;
			// Only the target at (11648, 384) is tried.
			for (int j = 1; j < ballCount && !flag; j++) {
				if (waypoints[j].active && isPathClear(waypoints, j, 11648L, 384L, -1) && isPathClear(waypoints, 0, waypoints[j].x, waypoints[j].y, j) && isInSafeCone(waypoints, j, 11648L, 384L)) {
					flag = true;
					targetX = 11648L;
					targetY = 384L;
					targetCorner = 3;
					i = j;
				}
			}

		} else {
			// The first active waypoint with a target wins. If none has one, i is the last active
			// waypoint tried, or 1 if none is active.
			for (int k = 1; k < ballCount && !flag; k++) {
				if (waypoints[k].active) {
					flag = chooseTarget(waypoints, k);
					i = k;
				}
			}
		}

		// bestIndex is set on both branches, so the aim below always has a waypoint.
		if (flag) {
			System.out.println("Ai: found");
			bestIndex = i;
		} else {
			System.out.println("Ai:  not found");
			bestIndex = i;
		}

		long x = targetX;
		long y = targetY;
		int index = i;
		Ball[] wp = waypoints;
		long l5 = y;
		long l4 = x;
		long l2 = l4 - wp[index].x;
		long l3 = l5 - wp[index].y;
		long l1 = Utils.sqrt(l2 * l2 + l3 * l3);
		System.out.println("n_len = " + l1);
		try {
			// The aim point is 1280 behind waypoint index, on the side away from the target, and
			// (l6, l8) runs from waypoint 0 to it. For example, with index at (1000,1000), target
			// at (1000,5000) and waypoint 0 at (1000,-3000), the aim point is (1000,-280), the
			// vector is (0,2720) and the velocity is (0, 10*powerScale).
			long l6 = (wp[index].x * l1 - 1280L * l2 - wp[0].x * l1) / l1;
			long l8 = (wp[index].y * l1 - 1280L * l3 - wp[0].y * l1) / l1;
			long l9 = Utils.sqrt(l6 * l6 + l8 * l8);
			// This scales the vector to length 10*powerScale, truncated by integer division.
			velocityX = l6 * 10L * GameCanvas.orbitRadius / l9;
			velocityY = l8 * 10L * GameCanvas.orbitRadius / l9;
			System.out.println("VX=" + velocityX);
			System.out.println("VY=" + velocityY);
		} catch (Exception exception) {
			System.out.println("Error in calculate_direction");
			velocityX = wp[0].x - wp[index].x;
			velocityY = wp[0].y - wp[index].y;
			long l7 = Utils.sqrt(velocityX * velocityX + velocityY * velocityY);
			try {
				velocityX = -(velocityX * 10L * GameCanvas.orbitRadius) / l7;
				velocityY = -(velocityY * 10L * GameCanvas.orbitRadius) / l7;
			} catch (Exception exception1) {
				System.out.println("Fuck ! Error in calculate_direction");
				// This is reached when l7 is zero.
				velocityX = -Utils.cosMul(1570796L, 10 * GameCanvas.orbitRadius);
				velocityY = Utils.cosMul(3141592L, 10 * GameCanvas.orbitRadius);
			}
			return;
		}
	}
}
