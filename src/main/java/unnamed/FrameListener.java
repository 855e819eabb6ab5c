package unnamed;

/**
 * The constant tables of the GameApp program. Angles are 256ths of a turn and trigonometry is
 * 8.8 fixed point.
 */
public interface FrameListener {

    /**
     * 256 × sin(2πi / 256), so index 64 is 256. GameCanvas2.cosFixed reads it directly and
     * sinFixed a quarter turn on.
     */
    int[] TRIG_TABLE = Tables.build(256, false);

    /**
     * 256 × tan(2πi / 256) for the first quarter turn. It rises steadily, which the nearest-entry
     * scan in angleBetween needs.
     */
    int[] TANGENT_TABLE = Tables.build(64, true);

    /**
     * Behaviour code by unit kind 0..50 (kind 52 reads kind 2's row). 19-24 are the routines of
     * world mode 1, and kind 50 is the plain marker.
     */
    int[] behaviorTable = {
        0, 1, 11, 11, 11, 3, 5, 2, 2, 2,
        6, 6, 6, 7, 7, 7, 4, 4, 4, 9,
        10, 8, 8, 8, 12, 12, 12, 13, 14, 15,
        15, 15, 16, 16, 16, 17, 18, 18, 19, 20,
        21, 22, 23, 24, 24, 24, 24, 24, 24, 24,
        25 };

    /** Collision radius in pixels by unit kind 0..50. Arm units recompute theirs. */
    int[] radiusTable = {
        8, 3, 8, 8, 8, 10, 12, 8, 8, 8,
        16, 16, 16, 10, 10, 10, 10, 10, 10, 4,
        30, 10, 10, 10, 6, 6, 6, 8, 6, 12,
        12, 12, 4, 4, 4, 12, 8, 8, 6, 6,
        6, 6, 8, 8, 8, 8, 8, 8, 8, 8,
        0 };

    /**
     * Starting flags by behaviour 0..25: 0x1000 respawns, 0x2000 is passed over by targeting and
     * tiles, 0x40 keeps a trail, 0x8 is armour. Behaviour 0 takes its flags from its parts.
     */
    int[] flagTable = {
        0, 0x1000 | 0x40, 0, 0, 0, 0x8, 0x8, 0, 0x40, 0x2000,
        0x8, 0, 0x2000 | 0x40, 0x2000 | 0x40, 0x2000, 0, 0x1000 | 0x2000, 0, 0x4 | 0x20 | 0x100, 0,
        0, 0, 0, 0, 0, 0 };

    /**
     * The three root pieces of an arm unit, {scale, angle, length}: the torso on the unit, then
     * the front and back segments hanging from it at half blend.
     */
    int[][] armLayout = { { 0, 0, 25 }, { 50, 0, 25 }, { 50, 128, 25 } };

    /** ms that behaviour 6 stays in each of its two pulse slices. */
    int[] cycleDurations = { 3000, 1500 };

    /** ms of freeze by a behaviour-16 shot's aimAngle, which stays 0. */
    int[] freezeDurations = { 3000 };

    /** Part kinds in drawing order; the circle pieces (16384) must come first. */
    int[] partKindOrder = { 16384, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 32768 };

    /** Points for the world-mode-1 kinds 38..41, by kind - 38. */
    int[] pointTable = { 10, 50, 30, 20 };

    /** Units to eat per level 0..17 before the level ends; level 14 is ended by its boss. */
    int[] levelLimits = { 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100, 105 };

    /** Key masks to release in order on the sound page (keys 2, 2, 8, 8, 4, 6). */
    int[] cheatKeys = { 512, 512, 32768, 32768, 2048, 8192 };

    /** Builds the trigonometric tables once, when the interface is first used. */
    final class Tables {
        static int[] build(int length, boolean tangent) {
            int[] table = new int[length];
            for (int i = 0; i < length; i++) {
                double a = Math.PI * i / 128;
                table[i] = (int) Math.floor(256 * (tangent ? Math.tan(a) : Math.sin(a)) + 0.5);
            }
            return table;
        }
    }
}
