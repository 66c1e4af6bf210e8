import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen's size, the random numbers, and drawing in view coordinates. A cell is CELL pixels
 * square. The ground under the board is drawn once into a cached image.
 */
final class Screen {

    static final int CELL = 12;

    static int width = 176;
    static int height = 220;
    private static final Random random = new Random();
    private static Image ground;

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    public static int randomBetween(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int worldX(int viewX) {
        return (Camera.x + viewX) / CELL;
    }

    public static int worldY(int viewY) {
        return (Camera.y + viewY) / CELL;
    }

    // Draws the body standing on its cell, shaded by its frame, and places its spotlight.
    public static void drawBody(Graphics g, Body body) {
        int left = body.x * CELL + (CELL - body.w) / 2 - Camera.x;
        int top = (body.y + 1) * CELL - body.h - Camera.y;
        g.setColor(body.colour);
        g.fillRect(left, top, body.w, body.h);
        g.setColor(0xFFFFFF);
        g.fillRect(left + 2 + (body.motion.step & 1) * 3, top + 3, 3, 3);
        body.shadowSize = body.w;
        body.shadowHeight = 8;
        body.shadowStart = (short) (top + body.h - body.shadowSize * 3 / 4);
    }

    // A band of horizontal lines, every other row, so what lies below still shows.
    public static void fillBand(Graphics g, int x, int y, int w, int h) {
        for (int row = y; row < y + h; row += 2)
            g.drawLine(x, row, x + w - 1, row);
    }

    public static void clearCache() {
        ground = null;
    }

    // The ground of the whole board, drawn at the view's offset.
    static void drawGround(Graphics g) {
        if (ground == null) {
            ground = Image.createImage(SpriteBoard.COLS * CELL, SpriteBoard.ROWS * CELL);
            Graphics gg = ground.getGraphics();
            for (int c = 0; c < SpriteBoard.COLS; c++) {
                for (int r = 0; r < SpriteBoard.ROWS; r++) {
                    gg.setColor(((c + r) & 1) == 0 ? 0x4E8A3C : 0x467F36);
                    gg.fillRect(c * CELL, r * CELL, CELL, CELL);
                }
            }
        }
        g.setColor(0x202830);
        g.fillRect(0, 0, width, height);
        g.drawImage(ground, -Camera.x, -Camera.y, Graphics.TOP | Graphics.LEFT);
    }
}
