/**
 * Ball physics of one shot. simulate runs the whole shot at once from each ball's first path
 * entry and records one entry per event; GameCanvas then rewinds the balls and plays the paths
 * with Ball.advance until shotDuration. Units are those of Ball: 1/128 table unit, playback ticks
 * of 1/8 ms, and speeds per Ball.VELOCITY_TIME ticks.
 */
public class Scene {

    /**
     * Playback ticks until every ball of the last shot rests or has dropped, plus one run-loop
     * pass (250 ms = 2000 ticks), so the last advance lands after the balls have stopped.
     */
    public static long shotDuration;
    /**
     * Pocket 0..5 of each ball potted in the last shot, by ball index; -1 for the others.
     */
    public static int[] pottedBalls = new int[16];

    /**
     * Simulation step in ticks (4 ms); a ball at full power moves 120 units in it, far less than a
     * radius, so no ball can pass through another between two steps.
     */
    static final long STEP = 32L;
    static final long MAX_TIME = 240000L;
    static final long TAIL = 2000L;
    /**
     * Centre distance of two touching balls (twice the radius of 640).
     */
    static final long TOUCH = 1280L;
    /**
     * Limits of a ball centre: the cushion lines x 0 and 12032, y 0 and 22144, one radius in.
     */
    static final long MIN_X = 640L;
    static final long MAX_X = 11392L;
    static final long MIN_Y = 640L;
    static final long MAX_Y = 21504L;
    /**
     * A ball drops when its centre comes this close to a pocket point while rolling towards it.
     */
    static final long CAPTURE = 900L;
    /**
     * Share of the speed across a cushion kept on the rebound.
     */
    static final long CUSHION_KEEP = 4L;
    static final long CUSHION_OF = 5L;
    /**
     * Share of the cue ball's speed that its spin adds: follow or draw at its first contact, side
     * spin at a cushion.
     */
    static final long SPIN_SHARE = 2L;
    static final long SPIN_OF = 5L;
    /**
     * Pocket points 0..5: the three pockets at x 0 (small to large y), then the three at x 12032.
     */
    static final long[] POCKET_X = { 384L, 0L, 384L, 11648L, 12032L, 11648L };
    static final long[] POCKET_Y = { 384L, 11072L, 21760L, 384L, 11072L, 21760L };

    private static final int NONE = 0;
    private static final int CUSHION = 1;
    private static final int POCKET = 2;
    private static final int CONTACT = 3;

    static {
        for (int i = 0; i < 16; ++i) {
            pottedBalls[i] = -1;
        }
    }

    /**
     * Runs the shot. Every active ball starts from its path[0] (GameCanvas's prepareShot wrote
     * it); inactive balls take no part. Sets each potted ball's number and pottedBalls entry, the
     * touched flags, GameCanvas.lastHitBall (pocket of the last ball to drop, -1 when
     * none) and shotDuration. active is never changed; x, y, vx and vy are left at the end state.
     * The cue ball (index 0) takes the spin of GameCanvas.instance's fbRotation and lrRotation.
     */
    public static void simulate(Ball[] balls) {
        int count = balls.length;
        boolean[] live = new boolean[count];
        long[] px = new long[count];
        long[] py = new long[count];
        long[] nx = new long[count];
        long[] ny = new long[count];
        long[] rest = new long[count];
        double[] wx = new double[count];
        double[] wy = new double[count];

        for (int i = 0; i < pottedBalls.length; ++i) {
            pottedBalls[i] = -1;
        }

        GameCanvas.lastHitBall = -1;
        int fb = GameCanvas.instance.fbRotation;
        int lr = GameCanvas.instance.lrRotation;
        boolean cueHit = false;

        for (int i = 0; i < count; ++i) {
            Ball b = balls[i];
            live[i] = b != null && b.active;
            if (live[i]) {
                b.number = -1;
                b.pathLength = 1;
                b.path[0].elapsed = 0L;
                rest[i] = Ball.restTime(b.path[0]);
            }
        }

        long t = 0L;

        while (true) {
            boolean moving = false;

            for (int i = 0; i < count; ++i) {
                if (live[i] && rest[i] > t) {
                    moving = true;
                }
            }

            if (!moving) {
                break;
            }

            if (t >= MAX_TIME) {
                // Anything still rolling stops where it is.
                for (int i = 0; i < count; ++i) {
                    if (live[i] && rest[i] > t) {
                        Ball b = balls[i];
                        b.moveAlong(b.path[b.pathLength - 1], t - b.path[b.pathLength - 1].elapsed);
                        record(b, b.x, b.y, 0L, 0L, t);
                        rest[i] = t;
                    }
                }

                break;
            }

            long next = t + STEP;

            for (int i = 0; i < count; ++i) {
                if (live[i]) {
                    Ball b = balls[i];
                    Ball.PathPoint p = b.path[b.pathLength - 1];
                    b.moveAlong(p, next - p.elapsed);
                    nx[i] = b.x;
                    ny[i] = b.y;
                    b.moveAlong(p, t - p.elapsed);
                    px[i] = b.x;
                    py[i] = b.y;
                    // The velocity at t without rounding, for telling whether two balls close in.
                    long speed = Utils.sqrt(p.vx * p.vx + p.vy * p.vy);
                    long left = speed * Ball.VELOCITY_TIME - Ball.DECELERATION * (t - p.elapsed);
                    if (speed == 0L || left <= 0L) {
                        wx[i] = 0.0D;
                        wy[i] = 0.0D;
                    } else {
                        wx[i] = (double) p.vx * (double) left / (double) speed;
                        wy[i] = (double) p.vy * (double) left / (double) speed;
                    }
                }
            }

            int kind = NONE;
            long when = next + 1L;
            int first = -1;
            int second = -1;

            for (int i = 0; i < count; ++i) {
                if (!live[i] || rest[i] <= t) {
                    continue;
                }

                // Cushions: the time the centre crosses a limit, found on the straight line from
                // the state at t to the state at the end of the step.
                long c = crossing(px[i], nx[i], MIN_X, MAX_X, t);
                if (c < when) {
                    when = c;
                    kind = CUSHION;
                    first = i;
                    second = 0;
                }

                c = crossing(py[i], ny[i], MIN_Y, MAX_Y, t);
                if (c < when) {
                    when = c;
                    kind = CUSHION;
                    first = i;
                    second = 1;
                }

                for (int k = 0; k < 6; ++k) {
                    c = capture(px[i], py[i], nx[i], ny[i], k, t);
                    if (c < when) {
                        when = c;
                        kind = POCKET;
                        first = i;
                        second = k;
                    }
                }
            }

            for (int i = 0; i < count; ++i) {
                if (!live[i]) {
                    continue;
                }

                for (int j = i + 1; j < count; ++j) {
                    if (!live[j] || rest[i] <= t && rest[j] <= t) {
                        continue;
                    }

                    long c = contact(px[i], py[i], nx[i], ny[i], px[j], py[j], nx[j], ny[j], wx[j] - wx[i],
                            wy[j] - wy[i], t);
                    if (c < when) {
                        when = c;
                        kind = CONTACT;
                        first = i;
                        second = j;
                    }
                }
            }

            if (kind == NONE) {
                t = next;
                continue;
            }

            t = when;
            Ball a = balls[first];
            a.moveAlong(a.path[a.pathLength - 1], t - a.path[a.pathLength - 1].elapsed);
            if (kind == CUSHION) {
                long inX = a.vx;
                long inY = a.vy;
                bounce(a, second == 0);
                if (first == 0) {
                    // Side spin: lrRotation 1 turns the cue ball's rebound to the right of its
                    // incoming line as the player sees it, -1 to the left, by a share of its
                    // speed into the cushion.
                    if (second == 0) {
                        a.vy += lr * inX * SPIN_SHARE / SPIN_OF;
                    } else {
                        a.vx -= lr * inY * SPIN_SHARE / SPIN_OF;
                    }
                }

                record(a, a.x, a.y, a.vx, a.vy, t);
                rest[first] = Ball.restTime(a.path[a.pathLength - 1]);
            } else if (kind == POCKET) {
                record(a, a.x, a.y, 0L, 0L, t);
                rest[first] = t;
                live[first] = false;
                a.number = second;
                if (first < pottedBalls.length) {
                    pottedBalls[first] = second;
                }

                GameCanvas.lastHitBall = second;
            } else {
                Ball b = balls[second];
                b.moveAlong(b.path[b.pathLength - 1], t - b.path[b.pathLength - 1].elapsed);
                long inX = a.vx;
                long inY = a.vy;
                collide(a, b);
                if (first == 0 && !cueHit) {
                    // Follow (fbRotation -1) or draw (1): at its first contact the cue ball gets a
                    // share of its speed before it, along its incoming line or back along it.
                    cueHit = true;
                    a.vx -= fb * inX * SPIN_SHARE / SPIN_OF;
                    a.vy -= fb * inY * SPIN_SHARE / SPIN_OF;
                }

                a.touched = true;
                b.touched = true;
                if (a.pathLength < Ball.PATH_SIZE) {
                    record(a, a.x, a.y, a.vx, a.vy, t);
                }

                if (b.pathLength < Ball.PATH_SIZE) {
                    record(b, b.x, b.y, b.vx, b.vy, t);
                }

                rest[first] = Ball.restTime(a.path[a.pathLength - 1]);
                rest[second] = Ball.restTime(b.path[b.pathLength - 1]);
            }
        }

        long end = 0L;

        for (int i = 0; i < count; ++i) {
            Ball b = balls[i];
            if (b != null && b.active) {
                Ball.PathPoint p = b.path[b.pathLength - 1];
                long stop = Ball.restTime(p);
                if (stop > end) {
                    end = stop;
                }

                b.moveAlong(p, stop - p.elapsed);
            }
        }

        // Rounding can leave two resting balls a few units inside each other; such pairs are set
        // apart at the end of the shot.
        boolean[] settled = new boolean[count];

        for (int pass = 0; pass < 8; ++pass) {
            boolean moved = false;

            for (int i = 0; i < count; ++i) {
                for (int j = i + 1; j < count; ++j) {
                    if (live[i] && live[j]) {
                        long dx = balls[j].x - balls[i].x;
                        long dy = balls[j].y - balls[i].y;
                        if (dx * dx + dy * dy < TOUCH * TOUCH) {
                            separate(balls[i], balls[j], false, false);
                            settled[i] = true;
                            settled[j] = true;
                            moved = true;
                        }
                    }
                }
            }

            if (!moved) {
                break;
            }
        }

        for (int i = 0; i < count; ++i) {
            if (settled[i]) {
                Ball b = balls[i];
                if (b.pathLength < Ball.PATH_SIZE) {
                    record(b, b.x, b.y, 0L, 0L, end);
                } else {
                    b.path[b.pathLength - 1].x = b.x;
                    b.path[b.pathLength - 1].y = b.y;
                }
            }
        }

        shotDuration = end + TAIL;
    }

    /**
     * Appends an entry to the ball's path. The last free entry always gets velocity 0, so a ball
     * whose path is full is at rest and can take no further event.
     */
    private static void record(Ball b, long x, long y, long vx, long vy, long t) {
        int k = b.pathLength;
        if (b.path[k] == null) {
            b.path[k] = new Ball.PathPoint();
        }

        Ball.PathPoint p = b.path[k];
        p.x = x;
        p.y = y;
        p.vx = k == Ball.PATH_SIZE - 1 ? 0L : vx;
        p.vy = k == Ball.PATH_SIZE - 1 ? 0L : vy;
        p.elapsed = t;
        b.pathLength = k + 1;
        b.vx = p.vx;
        b.vy = p.vy;
    }

    /**
     * Time in this step at which a coordinate going from from (at t) to to (at t + STEP) crosses
     * min or max on its way out; Long.MAX_VALUE when it stays inside.
     */
    private static long crossing(long from, long to, long min, long max, long t) {
        if (to < min && to < from) {
            return from <= min ? t : t + STEP * (from - min) / (from - to);
        } else if (to > max && to > from) {
            return from >= max ? t : t + STEP * (max - from) / (to - from);
        } else {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Time in this step at which a ball going from (x0, y0) to (x1, y1) comes within CAPTURE of
     * pocket k while rolling towards it; Long.MAX_VALUE when it does not.
     */
    private static long capture(long x0, long y0, long x1, long y1, int k, long t) {
        double ox = (double) (x0 - POCKET_X[k]);
        double oy = (double) (y0 - POCKET_Y[k]);
        double dx = (double) (x1 - x0);
        double dy = (double) (y1 - y0);
        double c = ox * ox + oy * oy - (double) (CAPTURE * CAPTURE);
        if (c <= 0.0D) {
            // Already within reach: it drops as soon as it rolls towards the pocket.
            return ox * dx + oy * dy < 0.0D ? t : Long.MAX_VALUE;
        }

        double a = dx * dx + dy * dy;
        double b = 2.0D * (ox * dx + oy * dy);
        double tau = entry(a, b, c);
        return tau < 0.0D ? Long.MAX_VALUE : t + (long) (tau * (double) STEP);
    }

    /**
     * Time in this step at which balls i and j, each going from its state at t to its state at
     * t + STEP, come to TOUCH while closing in (their relative velocity at t is (wx, wy));
     * Long.MAX_VALUE when they do not. Balls already touching meet at once if they close in.
     */
    private static long contact(long xi0, long yi0, long xi1, long yi1, long xj0, long yj0, long xj1, long yj1,
            double wx, double wy, long t) {
        double ox = (double) (xj0 - xi0);
        double oy = (double) (yj0 - yi0);
        double dx = (double) (xj1 - xi1) - ox;
        double dy = (double) (yj1 - yi1) - oy;
        // A quick test first: far apart balls cannot meet within one step.
        if (Math.abs(ox) > (double) (TOUCH + 1024L) || Math.abs(oy) > (double) (TOUCH + 1024L)) {
            return Long.MAX_VALUE;
        }

        // They must close in by their velocities: a pair that only drifts together by rounding of
        // the positions is left for the final settling.
        if (ox * wx + oy * wy >= 0.0D) {
            return Long.MAX_VALUE;
        }

        double c = ox * ox + oy * oy - (double) (TOUCH * TOUCH);
        if (c <= 0.0D) {
            return t;
        }

        double a = dx * dx + dy * dy;
        double b = 2.0D * (ox * dx + oy * dy);
        double tau = entry(a, b, c);
        return tau < 0.0D ? Long.MAX_VALUE : t + (long) (tau * (double) STEP);
    }

    /**
     * Smallest tau in [0, 1] with a tau^2 + b tau + c = 0 where the value falls through zero
     * (c > 0 at tau 0), or -1 when there is none.
     */
    private static double entry(double a, double b, double c) {
        if (a <= 0.0D || b >= 0.0D) {
            return -1.0D;
        }

        double d = b * b - 4.0D * a * c;
        if (d < 0.0D) {
            return -1.0D;
        }

        double tau = (-b - Math.sqrt(d)) / (2.0D * a);
        return tau >= 0.0D && tau <= 1.0D ? tau : -1.0D;
    }

    /**
     * Sets the ball on the cushion line it reached (side x cushions when across is true, else the
     * y cushions) and turns its velocity back, keeping CUSHION_KEEP / CUSHION_OF of the speed
     * across the cushion.
     */
    private static void bounce(Ball b, boolean across) {
        if (across) {
            b.x = b.x < (MIN_X + MAX_X) / 2L ? MIN_X : MAX_X;
            b.vx = -b.vx * CUSHION_KEEP / CUSHION_OF;
        } else {
            b.y = b.y < (MIN_Y + MAX_Y) / 2L ? MIN_Y : MAX_Y;
            b.vy = -b.vy * CUSHION_KEEP / CUSHION_OF;
        }

        clamp(b);
    }

    private static void clamp(Ball b) {
        b.x = b.x < MIN_X ? MIN_X : (b.x > MAX_X ? MAX_X : b.x);
        b.y = b.y < MIN_Y ? MIN_Y : (b.y > MAX_Y ? MAX_Y : b.y);
    }

    /**
     * Contact of two equal balls: they are set exactly TOUCH apart, then swap the parts of their
     * velocities along the line of centres. A ball whose path is full stays where it is and acts
     * as a fixed ball. Afterwards the two never close in, so the same contact cannot repeat.
     */
    private static void collide(Ball a, Ball b) {
        boolean fixedA = a.pathLength >= Ball.PATH_SIZE;
        boolean fixedB = b.pathLength >= Ball.PATH_SIZE;
        separate(a, b, fixedA, fixedB);
        long nx = b.x - a.x;
        long ny = b.y - a.y;
        if (nx == 0L && ny == 0L) {
            return;
        }

        long nn = nx * nx + ny * ny;
        long closing = (a.vx - b.vx) * nx + (a.vy - b.vy) * ny;
        if (closing > 0L) {
            if (fixedA || fixedB) {
                Ball m = fixedA ? b : a;
                long sign = fixedA ? 1L : -1L;
                long dot = m.vx * nx + m.vy * ny;
                m.vx -= 2L * dot * nx / nn;
                m.vy -= 2L * dot * ny / nn;
                while ((m.vx * nx + m.vy * ny) * sign < 0L) {
                    m.vx += sign * signum(nx);
                    m.vy += sign * signum(ny);
                }
            } else {
                long ix = closing * nx / nn;
                long iy = closing * ny / nn;
                a.vx -= ix;
                a.vy -= iy;
                b.vx += ix;
                b.vy += iy;
                while ((a.vx - b.vx) * nx + (a.vy - b.vy) * ny > 0L) {
                    a.vx -= signum(nx);
                    a.vy -= signum(ny);
                    b.vx += signum(nx);
                    b.vy += signum(ny);
                }
            }
        }
    }

    /**
     * Sets two balls at least TOUCH apart along their line of centres, sharing the move; a fixed
     * ball does not move, and a ball held by a cushion leaves the rest of the move to the other.
     */
    private static void separate(Ball a, Ball b, boolean fixedA, boolean fixedB) {
        long nx = b.x - a.x;
        long ny = b.y - a.y;
        if (nx == 0L && ny == 0L) {
            nx = a.vx - b.vx;
            ny = a.vy - b.vy;
            if (nx == 0L && ny == 0L) {
                nx = 1L;
            }
        }

        double dist = Math.sqrt((double) (nx * nx + ny * ny));
        if (dist < (double) TOUCH) {
            double gap = (double) TOUCH - dist;
            double ux = (double) nx / dist;
            double uy = (double) ny / dist;
            double share = fixedA || fixedB ? 1.0D : 0.5D;
            for (int tries = 0; tries < 4; ++tries) {
                if (!fixedA) {
                    a.x -= away(ux * gap * share);
                    a.y -= away(uy * gap * share);
                    clamp(a);
                }

                if (!fixedB) {
                    b.x += away(ux * gap * share);
                    b.y += away(uy * gap * share);
                    clamp(b);
                }

                nx = b.x - a.x;
                ny = b.y - a.y;
                dist = Math.sqrt((double) (nx * nx + ny * ny));
                if (dist >= (double) TOUCH) {
                    break;
                }

                // A cushion held one ball back; the other takes the rest.
                gap = (double) TOUCH - dist;
                share = 1.0D;
            }
        }
    }

    /**
     * v rounded away from zero, so a separation never falls short.
     */
    private static long away(double v) {
        long r = (long) v;
        if ((double) r == v) {
            return r;
        }

        return v > 0.0D ? r + 1L : r - 1L;
    }

    private static long signum(long v) {
        return v > 0L ? 1L : (v < 0L ? -1L : 0L);
    }
}
