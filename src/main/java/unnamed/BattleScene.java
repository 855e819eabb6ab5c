package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The controller of mode 2, the online battle between two players. The network side that fills
 * it is not part of this program.
 */
public final class BattleScene extends MenuScreen2 {

    public String[][] introLines;
    public String[][] helpLines;
    public Unit playerOne;
    public Unit playerTwo;
    public Image checkmarkImage;
    public Image iconImage;

    public BattleScene(GameCanvas2 game) {
        super(game);
    }

    /** Copies src row by row into dst, which has at least as many rows. */
    public static void copyStrings(String[][] src, String[][] dst) {
        for (int i = 0; i < src.length; i++) {
            dst[i] = new String[src[i].length];
            System.arraycopy(src[i], 0, dst[i], 0, src[i].length);
        }
    }
}
