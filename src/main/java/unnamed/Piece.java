package unnamed;

/**
 * One part of a unit's body. It hangs from parent (none for the first root pieces) at angle, scale
 * off the heading; kind is its part bit (16384 for the circle pieces).
 */
public final class Piece {

    public Piece parent;
    public int kind;
    public int scale;
    public int angle;
    public int length;
    /** Tracker frame of the part overlay. */
    public int frame;
    public int worldX;
    public int worldY;
    public int drawX;
    public int drawY;

    public Piece() {
    }

    public Piece(int scale, int angle, int kind) {
        this(scale, angle, kind, 0);
    }

    public Piece(int scale, int angle, int kind, int frame) {
        this.scale = scale;
        this.angle = angle;
        this.kind = kind;
        this.frame = frame;
    }
}
