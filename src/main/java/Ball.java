/**
 * One ball of the table. Positions are fixed point with 7 fraction bits (1/128 table unit); a
 * centre on the table lies in x 640..11392 and y 640..21504, and two balls touch at 1280.
 * Velocities are in the same units per VELOCITY_TIME playback ticks (1 tick = 1/8 ms of game
 * clock). Scene.simulate records the shot as a path: entry k is the state just after the ball's
 * k-th event (cushion, contact with another ball, capture in a pocket), at time elapsed from the
 * start of the shot. Between two entries the ball rolls in a straight line and slows down by
 * DECELERATION per VELOCITY_TIME ticks, and advance applies that same law to replay the path.
 */
public class Ball extends GameConstants {

    /**
     * Ticks in which a ball at speed v covers v units (1024 ticks = 128 ms).
     */
    static final long VELOCITY_TIME = 1024L;
    /**
     * Speed lost by a rolling ball every VELOCITY_TIME ticks.
     */
    static final long DECELERATION = 48L;
    /**
     * Entries a path can hold; Scene.simulate stops a ball on its last free entry.
     */
    static final int PATH_SIZE = 64;

    public long x;
    public long y;
    public long vx;
    public long vy;
    /**
     * On the table. Only GameCanvas, the rules and advance (when the ball drops) change it.
     */
    public boolean active;
    public boolean hidden;
    /**
     * Set by Scene.simulate when the ball met another ball during the shot.
     */
    public boolean touched;
    /**
     * Pocket 0..5 the ball fell into, -1 while it is on the table.
     */
    public int number;
    public int group;
    public PathPoint[] path;
    /**
     * Valid entries of path: path[0] .. path[pathLength - 1].
     */
    int pathLength;

    public Ball(long x, long y, long vx, long vy, int group) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.group = group;
        this.active = true;
        this.hidden = false;
        this.touched = false;
        this.number = -1;
        this.path = new PathPoint[PATH_SIZE];
        this.path[0] = new PathPoint();
        this.path[0].x = x;
        this.path[0].y = y;
        this.path[0].vx = vx;
        this.path[0].vy = vy;
        this.path[0].elapsed = 0L;
        this.pathLength = 1;
    }

    /**
     * Puts the ball where its recorded path has it at playback time t: the last entry at or
     * before t, rolled on for the rest of the time. The path is only read, so a replay plays it
     * again from t = 0. Once t reaches the capture entry of a potted ball, the ball leaves the
     * table and the scene drops it into its pocket.
     */
    public void advance(long t, int index) {
        int k = this.pathLength - 1;
        while (k > 0 && this.path[k].elapsed > t) {
            --k;
        }

        PathPoint p = this.path[k];
        this.moveAlong(p, t - p.elapsed);
        if (this.number != -1 && k > 0 && k == this.pathLength - 1) {
            this.active = false;
            GameCanvas.camera.markPotted(this.number, index);
        }
    }

    /**
     * Sets x, y, vx and vy to the state dt ticks after entry p: straight along p's velocity,
     * losing DECELERATION of speed every VELOCITY_TIME ticks until the ball rests.
     */
    final void moveAlong(PathPoint p, long dt) {
        long speed = Utils.sqrt(p.vx * p.vx + p.vy * p.vy);
        if (speed == 0L || dt <= 0L) {
            this.x = p.x;
            this.y = p.y;
            this.vx = speed == 0L ? 0L : p.vx;
            this.vy = speed == 0L ? 0L : p.vy;
            return;
        }

        long distance;
        long left;
        if (dt >= speed * VELOCITY_TIME / DECELERATION) {
            distance = speed * speed / (2L * DECELERATION);
            left = 0L;
        } else {
            distance = (2L * speed * dt * VELOCITY_TIME - DECELERATION * dt * dt)
                    / (2L * VELOCITY_TIME * VELOCITY_TIME);
            left = speed - DECELERATION * dt / VELOCITY_TIME;
        }

        this.x = p.x + p.vx * distance / speed;
        this.y = p.y + p.vy * distance / speed;
        this.vx = p.vx * left / speed;
        this.vy = p.vy * left / speed;
    }

    /**
     * Playback time at which the ball comes to rest after entry p (p.elapsed if it is at rest).
     */
    static long restTime(PathPoint p) {
        long speed = Utils.sqrt(p.vx * p.vx + p.vy * p.vy);
        return p.elapsed + speed * VELOCITY_TIME / DECELERATION;
    }

    /**
     * The ball's state just after one event of its shot, at time elapsed (ticks since the start of
     * the shot).
     */
    public static final class PathPoint {
        public long x;
        public long y;
        public long vx;
        public long vy;
        public long elapsed;
    }
}
