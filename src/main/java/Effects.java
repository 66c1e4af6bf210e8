import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The rects that steps draw on the board and the placeholders for texts. The project holds none
 * of the game's strings, so a text is drawn as a box that shows its id.
 */
final class Effects {

    public static int margin = 2;

    static Vector queued = new Vector();         // {kind, column, row, w, h, filled}
    private static Vector shown = new Vector();

    // The queued rects are shown in place of those shown before.
    public static void flushEffects() {
        shown = queued;
        queued = new Vector();
    }

    public static long timeLeft() {
        return Camera.panLeft;
    }

    // Anchor as for an image: HCENTER and VCENTER centre the box on x and y, else x and y are its
    // top left.
    public static void drawText(Graphics g, int id, int x, int y, int anchor) {
        Font font = Font.getDefaultFont();
        String label = "#" + id;
        int w = font.stringWidth(label) + 2 * margin;
        int h = font.getHeight() + 2 * margin;
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w / 2;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h / 2;
        g.setColor(0xF0F0D0);
        g.fillRect(x, y, w, h);
        g.setColor(0x303030);
        g.drawRect(x, y, w - 1, h - 1);
        g.setFont(font);
        g.drawString(label, x + margin, y + margin, Graphics.TOP | Graphics.LEFT);
    }

    static void drawShown(Graphics g) {
        for (int i = 0; i < shown.size(); i++) {
            int[] r = (int[]) shown.elementAt(i);
            int left = r[1] * Screen.CELL - Camera.x;
            int top = r[2] * Screen.CELL - Camera.y;
            g.setColor(r[0] == -13 ? 0xFFFF00 : 0xFF4040);
            if (r[5] == 1)
                g.fillRect(left, top, r[3], r[4]);
            else
                g.drawRect(left, top, r[3] - 1, r[4] - 1);
        }
    }
}
