package unnamed;

/**
 * A fixed-point position (8 fractional bits) that can glide to a target, either in a number of
 * steps or over a time. The constructor and the targets take pixels.
 */
public final class Point {

    public int x;
    public int y;
    public int targetX;
    public int targetY;
    /** Steps left of a moveTo; 0 once the target is reached. */
    public int hold;
    /** 1 once a move has reached its target. */
    public int status;
    public int startX;
    public int startY;
    public long startTime;
    /** Length of the current timed move, 0 before the first one. */
    public long travelTime;

    public Point(int x, int y) {
        this.x = targetX = GameCanvas2.toFixed(x);
        this.y = targetY = GameCanvas2.toFixed(y);
    }

    public final Point copy() {
        Point p = new Point(0, 0);
        p.x = p.targetX = x;
        p.y = p.targetY = y;
        return p;
    }

    /**
     * Glides to (tx, ty) in the given number of step calls, an equal share of the remaining way
     * each time.
     */
    public final void moveTo(int tx, int ty, int steps) {
        targetX = GameCanvas2.toFixed(tx);
        targetY = GameCanvas2.toFixed(ty);
        hold = steps;
        status = 0;
    }

    public final void step() {
        if (hold > 0) {
            x += (targetX - x) / hold;
            y += (targetY - y) / hold;
            if (--hold == 0) {
                status = 1;
            }
        }
    }

    /**
     * Glides from where it stands now to (tx, ty) in duration ms from time. A duration of 0 jumps
     * at the next advance.
     */
    public final void start(int tx, int ty, long duration, long time) {
        startX = x;
        startY = y;
        targetX = GameCanvas2.toFixed(tx);
        targetY = GameCanvas2.toFixed(ty);
        startTime = time;
        travelTime = duration;
        status = 0;
    }

    /** Keeps the timing of the current move and aims it at p instead. */
    public final void followTarget(Point p, long time) {
        targetX = p.x;
        targetY = p.y;
    }

    public final void advance(long time) {
        long elapsed = time - startTime;
        if (elapsed >= travelTime) {
            x = targetX;
            y = targetY;
            status = 1;
        } else if (elapsed > 0) {
            x = startX + (int) ((targetX - startX) * elapsed / travelTime);
            y = startY + (int) ((targetY - startY) * elapsed / travelTime);
        }
    }
}
