package unnamed;

/**
 * Sound resource of each ItemQueue slot, -1 for none. The slot number is also the sound's
 * priority.
 */
public final class MenuConfig {

    /**
     * Slots 28..33 are the music of the six worlds (28 + phase2); the others are the effects and
     * tunes the screens queue by number.
     */
    public static final int[] resourceIds = {
        -1, 1, -1, -1, -1, -1, 6, 7, 8, 9,
        10, 11, -1, 13, 14, 15, 16, 17, 18, 19,
        20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
        30, 31, 32, 33 };
}
