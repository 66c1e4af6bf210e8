import javax.microedition.lcdui.Graphics;

/**
 * A figure drawn on its own, which stands in for the focus sprite on the briefing screen. It
 * cycles two poses of its frame while it runs; render() records where it was drawn, so
 * getBounds() can place the spotlight on it.
 */
final class Overlay {

    private static final int W = 20;
    private static final int H = 28;

    private int frame;
    private boolean running;
    private long time;
    private final short[] bounds = new short[4];   // frame, spotlight start, ellipse height, size

    public void setFrame(int f) {
        frame = f;
        bounds[0] = (short) f;
    }

    public void start() {
        running = true;
    }

    public void resetOverlay() {
        time = 0;
    }

    public void update(long elapsed) {
        if (running)
            time += elapsed;
    }

    public short[] getBounds() {
        return bounds;
    }

    // Draws the figure centred on (x, y), its pose changing every 250 ms.
    public void render(Graphics g, int x, int y) {
        int pose = (int) (time / 250) & 1;
        g.setColor(0x3060C0 + frame * 0x10);
        g.fillRect(x - W / 2, y - H / 2 + pose, W, H - pose);
        g.setColor(0xFFFFFF);
        g.drawRect(x - W / 2, y - H / 2 + pose, W - 1, H - pose - 1);
        bounds[3] = W;
        bounds[2] = 8;
        bounds[1] = (short) (y + H / 2 - bounds[3] * 3 / 4);
    }
}
