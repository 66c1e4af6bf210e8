import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and sets its loop going.
 */
public final class GameMIDlet extends MIDlet {

    private GameState game;

    protected void startApp() {
        if (game == null)
            game = new GameState();
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
