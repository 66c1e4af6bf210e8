import javax.microedition.lcdui.Graphics;

/**
 * The view over the board. x and y are the world pixel at the view's top left. A pan moves the
 * view over a given time, and holds one lock while it runs. The body last panned to, or else the
 * followed sprite, is kept at the view point that centerOn() set. reset() starts the one second
 * opening of a full screen, which draw() shows as two bars drawing apart.
 */
final class Camera {

    private static final int OPEN_MS = 1000;
    private static final int DRIFT = 6;          // px a second that step() drifts the view up

    public static int viewW = 176;
    public static int viewH = 220;
    public static int focusIndex = -1;
    public static int followMode;
    public static int lockCount;
    public static int lockX = -1;                // view x held while not -1
    public static boolean visible = true;        // the scene shows behind the opening bars

    static int x;
    static int y;
    static long panLeft = -1;                    // ms left of the pan under way, -1 none
    private static long panTime;
    private static int fromX, fromY, toX, toY;
    private static int anchorX = viewW / 2;
    private static int anchorY = viewH / 2;
    private static int startX, startY;
    private static long drift;
    private static int mode;
    private static Body tracked;                 // the body panTo(Body) keeps in view

    public static void reset() {
        clearFocus();
        lockCount = 0;
        panLeft = -1;
        lockX = -1;
        mode = 0;
        visible = false;
        pan(x, y, OPEN_MS);
    }

    // The view point goes back to the view centre.
    public static void focusDefault() {
        centerOn(viewW / 2, viewH / 2);
    }

    public static void focusPlayer() {
        tracked = null;
        focusIndex = 0;
        followMode = 1;
    }

    // The view goes back to where focusRelease() left it.
    public static void focusStart() {
        x = startX;
        y = startY;
        lockX = -1;
    }

    // Stops following and keeps the view's column, so step() drifts the view up from here.
    public static void focusRelease() {
        clearFocus();
        startX = x;
        startY = y;
        lockX = x;
        drift = 0;
    }

    public static void clearFocus() {
        tracked = null;
        focusIndex = -1;
        followMode = 0;
    }

    public static void centerOn(int px, int py) {
        anchorX = px;
        anchorY = py;
    }

    public static void panTo(int col, int row, long ms) {
        tracked = null;
        pan(col * Screen.CELL + Screen.CELL / 2 - anchorX, row * Screen.CELL + Screen.CELL / 2 - anchorY, ms);
    }

    public static void panTo(Body body, long ms) {
        panTo(body.x, body.y, ms);
        tracked = body;
    }

    // 0 ms snaps the view and ends any pan under way.
    private static void pan(int tx, int ty, long ms) {
        if (panLeft >= 0)
            lockCount--;
        fromX = x;
        fromY = y;
        toX = tx;
        toY = ty;
        if (ms <= 0) {
            x = tx;
            y = ty;
            panLeft = -1;
        } else {
            panTime = ms;
            panLeft = ms;
            lockCount++;
        }
    }

    public static void tick(long elapsed) {
        if (panLeft >= 0) {
            panLeft -= elapsed;
            if (panLeft <= 0) {
                panLeft = -1;
                lockCount--;
                x = toX;
                y = toY;
                visible = true;
            } else {
                x = toX + (int) ((fromX - toX) * panLeft / panTime);
                y = toY + (int) ((fromY - toY) * panLeft / panTime);
                visible |= panLeft * 2 < panTime;
            }
        } else {
            Body body = tracked;
            if (body == null && followMode != 0 && focusIndex != -1 && mode >= 0)
                body = SpriteBoard.sprites[focusIndex].body;
            if (body != null) {
                x = body.x * Screen.CELL + Screen.CELL / 2 - anchorX;
                y = body.y * Screen.CELL + Screen.CELL / 2 - anchorY;
            }
        }
        if (lockX != -1)
            x = lockX;
    }

    // Drifts the released view up.
    public static void step(long elapsed) {
        drift += elapsed * DRIFT;
        y = startY - (int) (drift / 1000);
    }

    public static boolean isPanning() {
        return panLeft >= 0;
    }

    // -1 stops the view following its focus sprite; 0 lets it follow again.
    public static void setMode(int m) {
        mode = m;
    }

    public static void setFollowMode(short m) {
        followMode = m;
    }

    // The opening bars, drawn apart as the pan under way runs out.
    public static void draw(Graphics g) {
        if (panLeft > 0) {
            int bar = (int) (viewH / 2 * panLeft / panTime);
            g.setColor(0);
            g.fillRect(0, 0, viewW, bar);
            g.fillRect(0, viewH - bar, viewW, bar);
        }
    }
}
