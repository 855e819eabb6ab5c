/*
 * Walks the player up in the hub, against the map's left edge and onto the hop board, where one
 * RIGHT press hops two cells. It then draws tile layer 0 by reflection onto a red image to see
 * what a tile without an image paints.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.LoaderScreenRun.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class LoaderScreenLevelTest {
    @Test
    void theHubWalksToTheMapsEdgeAndHopsTwoCellsOnTheBoard() throws Exception {
        start("LoaderScreen.jad");
        toHub(FIRE);
        int y = GameCanvas3.player.pos[1];
        hold(UP, 500);
        assertTrue(GameCanvas3.player.pos[1] < y);
        // the map's left edge stops the walk
        hold(MicroEmuHarness.LEFT, 3000);
        int x = GameCanvas3.player.pos[0];
        hold(MicroEmuHarness.LEFT, 500);
        assertEquals(x, GameCanvas3.player.pos[0]);
        // onto the hop board (mode 0), whose hops go two cells
        hold(MicroEmuHarness.RIGHT, 1900);
        for (int i = 0; i < 40 && GameCanvas3.currentState != 0; i++) {
            hold(MicroEmuHarness.DOWN, 100);
        }
        frames(10);
        x = GameCanvas3.player.pos[0];
        press(MicroEmuHarness.RIGHT);
        frames(30);
        // Positions are 16.16 fixed point, so a 32-pixel hop shows as 32 << 16.
        assertEquals(x + (32 << 16), GameCanvas3.player.pos[0]);
        assertEquals(0, GameCanvas3.currentState);
        // a tile id with no prepared image paints black; its row's other tiles keep their own ids
        GameCanvas3.backgroundImages[0] = null;
        GameCanvas3.backgroundImages[1] = Image.createImage(16, 16);
        GameCanvas3.saveData[15 + 3] = 1;
        // The red fill shows any pixel the layer leaves undrawn, so black at (16, 16) and white at
        // (48, 16) both prove a tile was painted.
        Image map = Image.createImage(240, 320);
        Graphics g = map.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 240, 320);
        call("drawTileLayer", new Class<?>[] {Graphics.class, int.class}, g, 0);
        int[] pixel = new int[1];
        map.getRGB(pixel, 0, 1, 16, 16, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        map.getRGB(pixel, 0, 1, 16 * 3, 16, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
