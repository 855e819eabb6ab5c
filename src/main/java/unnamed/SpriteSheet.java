/*
 * Loads an image, plain or tinted through GameCanvas2, and a binary frame table from a resource,
 * then draws single frames with drawRegion, rotated by a multiple of 90 degrees and placed by a
 * Graphics-style anchor. For each of rowCount rows and cellsPerRow cells, the table holds a source
 * rectangle in the image and an offset of that frame inside a width by height box. paint picks the
 * row from orientation % 4 and the rotation from orientation >> 2.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    public Image image;

    public int width;
    public int height;
    public int cellsPerRow;
    public int rowCount;

    public int[][] srcX;
    public int[][] srcY;

    public int[][] srcWidth;
    public int[][] srcHeight;

    public int[][] offsetX;
    public int[][] offsetY;


    public SpriteSheet(int resId, int spriteId) {
        Image sourceImage = GameCanvas2.loadSporeImage(resId);
        loadFrames(sourceImage, spriteId);
    }

    public SpriteSheet(int resId, int spriteId, int[] colorData) {
        Image sourceImage = GameCanvas2.buildTintedImage(resId, colorData);
        loadFrames(sourceImage, spriteId);
    }

    // reads the frame table of the sheet from /spore/<id>.bin
    private void loadFrames(Image source, int spriteId) {
        this.image = source;

        DataInputStream frameDataReader = null;
        try {
            String resPath = new StringBuffer()
                    .append("/spore/").append(spriteId).append(".bin").toString();

            // The leading slash makes the path absolute within the application's resources.
            InputStream frameDataStream = GameApp.canvas.midlet.getClass().getResourceAsStream(resPath);
            frameDataReader = new DataInputStream(frameDataStream);

            this.width = frameDataReader.readUnsignedByte();
            this.height = frameDataReader.readUnsignedByte();
            this.cellsPerRow = frameDataReader.readUnsignedByte();
            this.rowCount = frameDataReader.readUnsignedByte();

            this.srcX = new int[rowCount][];
            this.srcY = new int[rowCount][];
            srcWidth = new int[rowCount][];
            srcHeight = new int[rowCount][];
            offsetX = new int[rowCount][];
            offsetY = new int[rowCount][];

            for (int r = 0; r < rowCount; r++) {

                int[] rowSourceXPtr = this.srcX[r] = new int[cellsPerRow];
                int[] rowSourceYPtr = this.srcY[r] = new int[cellsPerRow];
                int[] rowWidthPtr = srcWidth[r] = new int[cellsPerRow];
                int[] rowHeightPtr = srcHeight[r] = new int[cellsPerRow];
                int[] rowOffXPtr = offsetX[r] = new int[cellsPerRow];
                int[] rowOffYPtr = offsetY[r] = new int[cellsPerRow];

                for (int c = 0; c < cellsPerRow; c++) {
                    rowSourceXPtr[c] = frameDataReader.readUnsignedShort();
                    rowSourceYPtr[c] = frameDataReader.readUnsignedShort();
                    rowWidthPtr[c] = frameDataReader.readUnsignedByte();
                    rowHeightPtr[c] = frameDataReader.readUnsignedByte();
                    rowOffXPtr[c] = frameDataReader.readUnsignedByte();
                    rowOffYPtr[c] = frameDataReader.readUnsignedByte();
                }
            }
        } catch (Exception e) {System.out.println(e.toString());}
        finally {
            // The reader is closed whether reading succeeded or not, and close errors are ignored.
            try { if (frameDataReader != null) frameDataReader.close(); } catch (Exception e) {}
        }
    }

    public final void paint(Graphics g, int px, int py, int frame, int orientation, int anchor) {
        // A negative frame draws nothing.
        if (frame < 0)
            return;

        int trans = 0;
        int finalX = px;
        int finalY = py;

        // Orientation 6 selects row 2 with rotation case 1, a 90-degree turn. Values from 16 up
        // match no case and draw unrotated with no offset.
        int r = orientation % 4;
        int frameW = srcWidth[r][frame];
        int frameH = srcHeight[r][frame];
        int rx = 0, ry = 0;
        switch (orientation >> 2) {
            case 0:
                // With no rotation, the stored offsetY is added to x and offsetX to y. The rotated
                // cases measure from the opposite edge of the box: in case 2, a box 32 wide with a
                // 10-wide frame and offsetY 4 gives rx=18.
                rx = offsetY[r][frame];
                ry = offsetX[r][frame];
                trans = Sprite.TRANS_NONE;
                break;
            case 1:
                rx = height - (frameH + offsetX[r][frame]);
                ry = offsetY[r][frame];
                trans = Sprite.TRANS_ROT90;
                break;
            case 2:
                rx = width - (frameW + offsetY[r][frame]);
                ry = height - (frameH + offsetX[r][frame]);
                trans = Sprite.TRANS_ROT180;
                break;
            case 3:
                rx = offsetX[r][frame];
                ry = width - (frameW + offsetY[r][frame]);
                trans = Sprite.TRANS_ROT270;
                break;
        }

        finalX += rx;
        finalY += ry;
        // Anchoring uses the whole box, not the frame. For a box width of 32, HCENTER shifts left
        // by 16, and RIGHT shifts by 31 so the box's last column lands on px.
        if ((anchor & Graphics.HCENTER) != 0)
            finalX -= width >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            finalX -= width - 1;
        if ((anchor & Graphics.VCENTER) != 0)
            finalY -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            finalY -= height - 1;

        int sx = srcX[r][frame];
        int sy = srcY[r][frame];

        // Anchor 20 is TOP|LEFT, so finalX and finalY are the top-left corner of the region after
        // its transform.
        g.drawRegion(image, sx, sy, frameW, frameH, trans, finalX, finalY, 20);
    }
}
