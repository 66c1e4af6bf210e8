import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keys, the pointer and the queue of messages. A message is a text id; the front one is drawn
 * over the play view and a key press dismisses it, firing its event if it has one. keyHeld stays
 * set until the frame after the press, so a press shorter than a frame is still seen.
 */
final class Input {

    public static boolean keyHeld;
    public static boolean inputLocked = true;    // the game's own keys reach only the messages

    private static boolean keyDown;
    private static boolean pointerDown;
    private static Vector messages = new Vector();   // {handle, text, type, event, a, b, extra}
    private static int lastHandle;
    private static int lastText = -1;

    public static int queueMessage(int text, int type, int event, int a, int b) {
        return queueMessage(text, type, event, a, b, -1);
    }

    public static int queueMessage(int text, int type, int event, int a, int b, int extra) {
        messages.addElement(new int[] {++lastHandle, text, type, event, a, b, extra});
        return lastHandle;
    }

    // Dismissing the message with this handle fires event.
    public static void queueMessage(int handle, int event) {
        for (int i = 0; i < messages.size(); i++) {
            int[] m = (int[]) messages.elementAt(i);
            if (m[0] == handle)
                m[3] = event;
        }
    }

    public static boolean isPointerDown() {
        return pointerDown;
    }

    // The text id of the message last dismissed, -1 before any.
    public static int lastMessage() {
        return lastText;
    }

    static void clear() {
        messages.removeAllElements();
        keyDown = keyHeld = pointerDown = false;
        lastText = -1;
        inputLocked = true;
    }

    // A key went down: the front message, if any, is dismissed.
    static void press() {
        keyDown = keyHeld = true;
        if (!messages.isEmpty()) {
            int[] m = (int[]) messages.elementAt(0);
            messages.removeElementAt(0);
            lastText = m[1];
            if (m[3] != -1)
                ScriptRunner.triggerEvent(m[3]);
        }
    }

    static void release() {
        keyDown = false;
    }

    static void pointer(boolean down) {
        pointerDown = down;
    }

    // Called once a frame has seen the keys.
    static void endFrame() {
        keyHeld = keyDown;
    }

    // The front message: dialogue (type 0) at the bottom, naming its speaker, others at the top.
    static void draw(Graphics g) {
        if (messages.isEmpty())
            return;
        int[] m = (int[]) messages.elementAt(0);
        int y = m[2] == 0 ? Screen.height() - 3 * GameState.hudHeight : 2 * (GameState.hudHeight + GameState.hudPad) + Effects.margin;
        g.setColor(0x101840);
        g.fillRect(Effects.margin, y, Screen.width() - 2 * Effects.margin, 2 * GameState.hudHeight);
        Effects.drawText(g, m[1], Screen.width() / 2, y + GameState.hudHeight, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0xFFFFFF);
        if (m[6] >= 0 && m[2] == 0)
            g.drawString("S" + m[6], Effects.margin * 2, y + 1, Graphics.TOP | Graphics.LEFT);
        if (messages.size() > 1)
            g.drawString("+" + (messages.size() - 1), Screen.width() - 3 * Effects.margin, y + 1, Graphics.TOP | Graphics.RIGHT);
    }
}
