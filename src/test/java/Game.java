import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, as the README does, then stops the
 * canvas's own loop so each test drives the frames itself.
 */
final class Game {

    static GameMIDlet midlet;
    static GameState canvas;

    static void start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && canvas == null; i++) {
                Thread.sleep(20);
                canvas = (GameState) Display.getDisplay(midlet).getCurrent();
            }
            midlet.pauseApp();
            Thread.sleep(200);
        }
    }

    // A new game: the board loaded and the intro started by event 0.
    static void restart() throws Exception {
        start();
        GameState.newGame();
    }

    static void run(long ms) {
        for (long t = 0; t < ms; t += 40)
            GameState.tick(40);
    }

    // Runs until the script has ended or ms have passed.
    static void runScript(long ms) {
        for (long t = 0; t < ms && ScriptRunner.isScriptRunning(); t += 40)
            GameState.tick(40);
    }

    // A key pressed for one frame, as the host hands it on.
    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        GameState.tick(40);
        canvas.keyReleased(keyCode);
        GameState.tick(40);
    }

    static Image paint() {
        Image image = Image.createImage(Screen.width(), Screen.height());
        Graphics g = image.getGraphics();
        canvas.paint(g);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
