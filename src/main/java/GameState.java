import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and its state. Its loop ticks and paints by mode: play runs the script
 * runner and the game, 14 is the briefing screen and 15 the title screen. Keys and the pointer go
 * to Input and, on those two screens, to ScriptRunner.
 */
final class GameState extends Canvas implements Runnable {

    static final int MODE_PLAY = 3;
    private static final int FRAME_MS = 40;
    private static final int SLIDE = 4;         // px the scene slides each tick

    /**
     * The script steps, {type << 8 | mode, args...}. A script's id is the index of its first step,
     * and mode 1 ends it. Packed cells are column << 8 | row.
     */
    public static short[][] script = {
        // 0: the intro
        {0x300, -8},                            // turns into the pan to column 45, row 6
        {0xB00, 25 << 8 | 20, 0, 2, 1},         // sprite 0 walks above sprite 3, the camera following
        {0x000, -2, -1, 2, 1},                  // pans from the followed sprite to the cell below it
        {0x900, 3},                             // sprites 1 to 4 on animation 8 for 3 s
        {0x400, 260, 0, 0},                     // a dialogue chain of three messages
        {0x400, 264, 0, 1},
        {0x400, 266, 0, 2},
        {0x200, 20, 10, 1, 2, 2, 9},            // map step; after 2 s it jumps to step 9
        {0xD00, 4},                             // reached only when the map step ends by an event
        {0x800, 25 << 8 | 22, 3, 2},            // a rect at column 25, row 22 for 2 s
        {0xE00, 1, 6},                          // choice: message 0xA3, dismissing it fires event 6
        {0xF00, 1},                             // a 1 s pause, then the camera on sprite 1
        {0xD01, 2},
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null,
        // 51: while the intro is suspended, the player on animation 40 for 2 s
        {0x500, 40, 2, 0, 1},
        {0xD01, 1},
        null, null,
        // 55: the encounter
        {0x600, 22 << 8 | 11},                  // ten sprites to column 22, row 11
        {0x700, 1, -1, 0},                      // ten sprites at speed 1, resting on their frame
        {0x901},                                // the 3 s blink of the sound set
        null, null, null,
        // 61: the briefing
        {0x400, 260, 0, 0},                     // the message picked by SpriteBoard.choiceIndex
        {0x500, 45, 2, 0, 1},                   // animation 45 on the focus sprite for 2 s
        {0x001, -2, -1, 2, 1},                  // pans to the focus sprite
        // 64: pans to targetSprite
        {0x001, -2, -1, 2, 1},
        null, null,
        // 67: the pairing
        {0x400, 275, 0, 0},
        {0x800, -1, -13, 1},                    // outlines and pairs the two sprites
        {0xB01, 12 << 8 | 27, -2, 2},           // the secondary sprite walks to column 12, row 27
        null, null, null, null,
        // 74: ends by itself
        {0xA00, -1, 1, 2, 3, 2},                // every visible sprite cycles frames 1, 2, 3 for 2 s
        {0xD01, 1},
    };

    public static int mode = MODE_PLAY;
    public static int hudHeight = 14;
    public static int hudPad = 2;
    public static boolean introDone;
    public static boolean skipRequested;
    public static Image[] images = new Image[22];
    public static int outroX;
    public static int outroEnd;

    private static final Object lock = new Object();
    private static GameState running;           // the canvas whose loop runs
    private static int[] titleTexts;
    private static int titleTop;
    private static int sceneTarget = -1;
    private static int sceneNext = -1;
    private static long lastTick;
    private static long suspendedAt;
    private static int pointerX = -1;
    private static int pointerY = -1;

    GameState() {
        setFullScreenMode(true);
        try {
            images[21] = Image.createImage("/img21.png");
        } catch (IOException _ex) {
            images[21] = Image.createImage(1, 1);
        }
        sizeChanged(getWidth(), getHeight());
        newGame();
    }

    // Loads the board and starts the intro through event 0.
    static void newGame() {
        SpriteBoard.load();
        Input.clear();
        mode = MODE_PLAY;
        introDone = false;
        Camera.x = Camera.y = 0;
        Camera.lockCount = 0;
        Camera.panLeft = -1;
        Camera.clearFocus();
        ScriptRunner.reset(true);
        ScriptRunner.triggerEvent(0);
    }

    protected void sizeChanged(int w, int h) {
        Screen.width = Camera.viewW = w;
        Screen.height = Camera.viewH = h;
        Camera.focusDefault();
        outroEnd = w / 2;
        outroX = outroEnd;
    }

    void start() {
        running = this;
        new Thread(this).start();
    }

    void stop() {
        running = null;
    }

    public void run() {
        lastTick = System.currentTimeMillis();
        while (running == this) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTick;
            lastTick = now;
            tick(elapsed);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException _ex) {
            }
        }
    }

    // One frame, by mode.
    static void tick(long elapsed) {
        synchronized (lock) {
            if (mode == 14) {
                ScriptRunner.updateIntro(elapsed);
            } else if (mode == 15) {
                ScriptRunner.updateOutro(elapsed);
            } else {
                ScriptRunner.update(elapsed);
                tickGame(elapsed, 1);
            }
            endFrame();
        }
    }

    protected void paint(Graphics g) {
        synchronized (lock) {
            if (mode == 14)
                ScriptRunner.renderScene(g);
            else if (mode == 15)
                ScriptRunner.renderOutro(g);
            else
                drawScene(g);
        }
    }

    // Keys 4, 5 and 14 are the game's codes for the select key, key 5 and the left soft key.
    static int gameKey(int keyCode, int action) {
        if (keyCode == KEY_NUM5)
            return 5;
        if (keyCode == -6)
            return 14;
        return action == FIRE ? 4 : keyCode;
    }

    protected void keyPressed(int keyCode) {
        int key = gameKey(keyCode, getGameAction(keyCode));
        synchronized (lock) {
            Input.press();
            if (!Input.inputLocked) {
                if (mode == 14)
                    ScriptRunner.handleKey(key);
                else if (mode == 15)
                    ScriptRunner.handlePointer(pointerX, pointerY, key);
            }
        }
    }

    protected void keyReleased(int keyCode) {
        Input.release();
    }

    protected void pointerPressed(int x, int y) {
        synchronized (lock) {
            Input.pointer(true);
            if (mode == 15 && !Input.inputLocked)
                ScriptRunner.handlePointer(x, y, -1);
        }
    }

    protected void pointerReleased(int x, int y) {
        Input.pointer(false);
    }

    // Lays out the first n title texts from the higher of the two tops down, one a row, centred
    // on the screen; the project's placeholders fit both widths.
    public static void drawScene(int[] texts, int width, int top, int width2, int top2, int n) {
        titleTexts = new int[n];
        System.arraycopy(texts, 0, titleTexts, 0, n);
        titleTop = Math.min(top, top2);
    }

    // The play view: ground, sprites, the shown rects, the map step's mark, the HUD and the
    // front message.
    public static void drawScene(Graphics g) {
        Screen.drawGround(g);
        for (int i = 0; i < SpriteBoard.order.length; i++) {
            Sprite s = SpriteBoard.sprites[SpriteBoard.order[i]];
            if (s.isVisible()) {
                Screen.drawBody(g, s.body);
                g.setColor(s.isDead() ? 0x808080 : 0xFFFFFF);
                g.drawString(String.valueOf(s.currentFrame()), s.cellX * Screen.CELL - Camera.x, s.cellY * Screen.CELL - Camera.y - s.body.h,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        Effects.drawShown(g);
        if (ScriptRunner.mapX != -1) {
            g.setColor(0xFFFFFF);
            g.drawArc(ScriptRunner.mapX * Screen.CELL - Camera.x, ScriptRunner.mapY * Screen.CELL - Camera.y, Screen.CELL, Screen.CELL, 0, 360);
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, Screen.width(), 2 * (hudHeight + hudPad));
        g.setColor(0xFFFFFF);
        g.drawString("script " + ScriptRunner.getCurrentScript() + "  flags " + SpriteBoard.flags(), hudPad, hudPad, Graphics.TOP | Graphics.LEFT);
        g.setColor(SpriteBoard.soundSet.enabled ? 0xFFD000 : 0x404040);
        g.fillRect(hudPad, hudHeight + 2 * hudPad, hudHeight, hudHeight - hudPad);
        if (SoundPlayer.isPlaying())
            g.drawString("~", 2 * hudHeight, hudHeight + hudPad, Graphics.TOP | Graphics.LEFT);
        Input.draw(g);
    }

    // The scene slides image first in; advanceScene() then goes on to second. (-1, -1) ends the
    // scene, with everything at rest.
    public static void setSceneTarget(int first, int second) {
        if (first == -1) {
            outroX = outroEnd;
            skipRequested = false;
        } else if (first != sceneTarget && !skipRequested) {
            outroX = outroEnd - Screen.height();
        }
        sceneTarget = first;
        sceneNext = second;
    }

    public static void tickScene() {
        if (sceneTarget != -1 && outroX < outroEnd)
            outroX = Math.min(outroEnd, outroX + SLIDE);
    }

    public static void finishOutro() {
        outroX = outroEnd;
    }

    public static void advanceScene() {
        setSceneTarget(sceneNext, -1);
    }

    public static void suspendClock() {
        suspendedAt = System.currentTimeMillis();
    }

    public static void resumeClock() {
        lastTick += System.currentTimeMillis() - suspendedAt;
    }

    // One frame of the game: the sprites' animations and, when camera is 1, the camera.
    public static void tickGame(long elapsed, int camera) {
        for (int i = 0; i < 30; i++)
            SpriteBoard.sprites[i].tick();
        SpriteBoard.refreshLayout();
        if (camera == 1)
            Camera.tick(elapsed);
    }

    // The laid out title texts, y pixels below their place.
    public static void drawOutro(Graphics g, int y) {
        if (titleTexts != null) {
            for (int i = 0; i < titleTexts.length; i++)
                Effects.drawText(g, titleTexts[i], Screen.width() / 2, titleTop + y + i * 2 * hudHeight, Graphics.HCENTER | Graphics.TOP);
        }
        if (pointerX >= 0) {
            g.setColor(0xFFFFFF);
            g.drawLine(pointerX - 3, pointerY, pointerX + 3, pointerY);
            g.drawLine(pointerX, pointerY - 3, pointerX, pointerY + 3);
        }
    }

    // The title screen: a dark field, the title image at the bottom.
    public static void drawTitleImage(Graphics g, Image image) {
        g.setColor(0x000020);
        g.fillRect(0, 0, Screen.width(), Screen.height());
        if (image != null)
            g.drawImage(image, Screen.width() / 2, Screen.height(), Graphics.HCENTER | Graphics.BOTTOM);
    }

    public static void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    // The frame's keys have been seen.
    public static void endFrame() {
        Input.endFrame();
    }
}
