/*
 * Checks the state the first start leaves: event 0's bit set, script 0 current, sprite 0 at column
 * 45, row 6, and a bottom-left pixel in one of two ground colours.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void theStartShowsTheBoardAndEventZeroStartsTheIntro() throws Exception {
        Game.start();
        assertNotNull(Game.canvas);
        assertTrue(ScriptRunner.isBitSet(0));
        assertEquals(0, ScriptRunner.getCurrentScript());
        assertEquals(45, SpriteBoard.sprites[0].cellX);
        assertEquals(6, SpriteBoard.sprites[0].cellY);
        Image image = Game.paint();
        int ground = Game.pixel(image, 0, Screen.height() - 1);
        assertTrue(Integer.toHexString(ground), ground == 0x4E8A3C || ground == 0x467F36);
    }
}
