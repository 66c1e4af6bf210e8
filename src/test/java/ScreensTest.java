/*
 * Checks messages, the encounter, the title screen and the briefing through painted pixels,
 * GameState.mode and the outro position. Game.paint() draws the canvas into an image and
 * Game.pixel() reads one colour, so expected colours are fixed RGB values at chosen points. Each
 * test starts from a new game whose bits reset(true) has cleared.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The messages, the encounter, the title screen and the briefing. */
public class ScreensTest {

    @Before
    public void newGameWithoutTheIntro() throws Exception {
        Game.restart();
        ScriptRunner.reset(true);
    }

    @Test
    public void aMessageShowsUntilAKeyDismissesIt() {
        ScriptRunner.fireEvent(52, -1);
        // The message is drawn over the point (10, 40); once key -5 dismisses message 297 that
        // pixel no longer has its colour.
        assertEquals(0x101840, Game.pixel(Game.paint(), 10, 40));
        Game.key(-5);
        assertEquals(297, Input.lastMessage());
        assertTrue(0x101840 != Game.pixel(Game.paint(), 10, 40));
    }

    @Test
    public void aShortPressIsSeenByTheNextFrame() {
        // A press released before any frame still leaves keyHeld set, so the tap is not lost; the
        // next 40 ms tick clears it.
        Input.press();
        Input.release();
        assertTrue(Input.keyHeld);
        Game.run(40);
        assertFalse(Input.keyHeld);
    }

    @Test
    public void dismissingMessage260FiresEvent82WhichAdvancesTheScene() {
        // With the outro finished and the briefing begun, the key dismisses message 260; bit 82
        // set and outroX short of outroEnd show that event 82 started the next scene.
        GameState.setSceneTarget(21, 13);
        GameState.finishOutro();
        ScriptRunner.beginBriefing();
        Game.run(40);
        Game.key(-5);
        assertTrue(ScriptRunner.isBitSet(82));
        assertTrue(GameState.outroX < GameState.outroEnd);
    }

    @Test
    public void theEncounterEndsOnTheTitleScreen() {
        // With slots 5 to 11 alive there are twelve sprites, and beginEncounter moves ten of them
        // at once onto cell (22, 11).
        for (int i = 5; i < 12; i++)
            SpriteBoard.setState(i, Sprite.ALIVE, false);
        ScriptRunner.beginEncounter();
        int moved = 0;
        for (int i = 0; i < 30; i++)
            if (SpriteBoard.sprites[i].cellX == 22 && SpriteBoard.sprites[i].cellY == 11)
                moved++;
        assertEquals(10, moved);
        Game.run(80);
        assertEquals(1, SpriteBoard.sprites[3].body.motion.speed);
        int blinks = 0;
        // soundSet.enabled is sampled around each frame for 3 s, 75 frames, and must switch at
        // least 14 times.
        for (int t = 0; t < 3000; t += 40) {
            boolean on = SpriteBoard.soundSet.enabled;
            Game.run(40);
            if (on != SpriteBoard.soundSet.enabled)
                blinks++;
        }
        assertTrue("" + blinks, blinks >= 14);
        Game.run(120);
        assertEquals(15, GameState.mode);
        assertEquals(14, SpriteBoard.nextSpawn);
        assertTrue(GameState.introDone);
        Game.run(1100);
        Image title = Game.paint();
        assertEquals(0x707070, Game.pixel(title, Screen.width() / 2, Screen.height() - 1));
        assertEquals(0xF0F0D0, Game.pixel(title, Screen.width() / 2, Screen.height() - 60 - 20 + 3));
        // keys leave the title to play only while the intro is not done
        Game.key(-5);
        assertEquals(15, GameState.mode);
        GameState.introDone = false;
        // Once introDone is false, key -6 leaves the title for play, sets bit 19 and empties the
        // spawn slots.
        Game.key(-6);
        assertEquals(GameState.MODE_PLAY, GameState.mode);
        assertTrue(ScriptRunner.isBitSet(19));
        assertFalse(SpriteBoard.sprites[5].isAlive());
    }

    @Test
    public void aSlowFrameInTheBlinkStillLeavesTheSoundSetOn() {
        ScriptRunner.beginEncounter();
        Game.run(120);
        // One 400 ms frame, ten normal frames at once, lands inside the blink, and the sound set
        // must still end enabled.
        GameState.tick(400);
        Game.run(3200);
        assertEquals(15, GameState.mode);
        assertTrue(SpriteBoard.soundSet.enabled);
    }

    @Test
    public void theBriefingScreen() {
        SpriteBoard.startGame();
        ScriptRunner.focusSprite = 2;
        SpriteBoard.setChoice((short) 2);
        ScriptRunner.beginBriefing();
        Game.run(40);
        Game.key(-5);
        Game.run(40);
        assertEquals(261, Input.lastMessage());
        assertEquals(45, SpriteBoard.sprites[2].body.motion.anim);
        // a timed animation step that stops at its end stops the focus sprite
        GameState.script[62][4] = 0;
        Game.run(2100);
        // The script table is shared by every test, so the patched entry goes back to 1.
        GameState.script[62][4] = 1;
        assertFalse(SpriteBoard.sprites[2].body.motion.loop);
        assertTrue(SpriteBoard.sprites[0].body.motion.loop);
        Game.run(3300);
        assertTrue(ScriptRunner.isBriefing());
        assertEquals(14, GameState.mode);
        // the camera's pan ends, two 1 s phases, then image 21 slides in until a key skips it
        Game.run(3100);
        int x = GameState.outroX;
        Game.run(200);
        assertTrue(GameState.outroX > x);
        Game.key(-2);
        assertTrue(GameState.outroX < GameState.outroEnd);
        // Key -2 leaves the slide running; the 5 key jumps outroX straight to outroEnd.
        Game.key(KEY_NUM5);
        assertEquals(GameState.outroEnd, GameState.outroX);
        Image screen = Game.paint();
        assertEquals(0x707070, Game.pixel(screen, GameState.outroEnd, 5));
        assertEquals(0xF0F0D0, Game.pixel(screen, Screen.width() / 2 - 8, Screen.height() / 4));
    }

    /**
     * 53 is the MIDP key code of the number 5 key.
     */
    private static final int KEY_NUM5 = 53;

    @Test
    public void aBriefingWithoutFocusSpriteEndsAfterItsDialogueAndShowsTheOverlay() {
        ScriptRunner.beginBriefing();
        Game.run(40);
        Game.key(-5);
        Game.run(40);
        assertEquals(14, GameState.mode);
        // With no focus sprite the briefing ends after its dialogue, and a second later the
        // overlay shows white just left of the screen centre.
        Game.run(1000);
        Image screen = Game.paint();
        assertEquals(0xFFFFFF, Game.pixel(screen, Screen.width() / 2 - 10, Screen.height() / 2));
    }
}
