/*
 * Checks the completed-event bits of ScriptRunner and the timers that fire events while no script
 * runs. Each test starts from a new game whose bits reset(true) has cleared, fires events
 * directly, advances time in 40 ms frames with Game.run, and reads the message an event showed
 * through dismissed(). Most timings are pinned as a window: one run stops just short of the
 * expected moment and the next passes it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The completed events, and the event timers that run while no script does. */
public class EventsTest {

    /**
     * Game.restart() starts the intro through event 0; reset(true) then clears the bits again, as
     * the last check of setCompletedBitsResetAndResetState shows for bit 0.
     */
    @Before
    public void newGameWithoutTheIntro() throws Exception {
        Game.restart();
        ScriptRunner.reset(true);
    }

    // The message that a key press dismisses next, or -1 when none shows.
    private static int dismissed() {
        // A probe message with id -1 is queued behind anything already showing; the first press
        // dismisses whatever is in front, so lastMessage() returning -1 means the probe was first
        // and no real message was up.
        Input.queueMessage(-1, 2, -1, 0, 0);
        Game.key(-5);
        int shown = Input.lastMessage();
        if (shown == -1)
            return -1;
        // A real message was dismissed, so a second press removes the probe before the next check.
        Game.key(-5);
        return shown;
    }

    @Test
    public void anEventActsOnceUntilItsBitIsCleared() {
        ScriptRunner.fireEvent(13, -1);
        // Message 284 shows the first time only; while bit 13 stays set, firing again shows
        // nothing, and clearing it lets triggerEvent act again.
        assertEquals(284, dismissed());
        ScriptRunner.fireEvent(13, -1);
        assertEquals(-1, dismissed());
        ScriptRunner.clearBit(13);
        assertFalse(ScriptRunner.isBitSet(13));
        ScriptRunner.triggerEvent(13);
        assertEquals(284, dismissed());
        // event 6 never stays set; bits of the upper registers map like the lowest
        ScriptRunner.fireEvent(6, -1);
        assertFalse(ScriptRunner.isBitSet(6));
        // 74 is 64 + 10, so a wrong register mapping would show up on bit 10, and an off-by-one on
        // bit 73.
        ScriptRunner.fireEvent(74, -1);
        assertTrue(ScriptRunner.isBitSet(74));
        assertFalse(ScriptRunner.isBitSet(73) || ScriptRunner.isBitSet(10));
    }

    @Test
    public void setCompletedBitsResetAndResetState() {
        // With every bit marked done, event 13 shows nothing. reset(false) keeps the bits but puts
        // focusSprite back to -1, resetState() clears the bits but leaves focusSprite, and
        // reset(true) clears the bits including bit 0.
        ScriptRunner.setCompletedBits(true);
        ScriptRunner.fireEvent(13, -1);
        assertEquals(-1, dismissed());
        assertTrue(ScriptRunner.isBitSet(40) && ScriptRunner.isBitSet(80));
        ScriptRunner.focusSprite = 3;
        ScriptRunner.reset(false);
        assertTrue(ScriptRunner.isBitSet(40));
        assertEquals(-1, ScriptRunner.focusSprite);
        ScriptRunner.focusSprite = 3;
        ScriptRunner.resetState();
        assertFalse(ScriptRunner.isBitSet(40));
        assertEquals(3, ScriptRunner.focusSprite);
        ScriptRunner.setCompletedBits(true);
        ScriptRunner.reset(true);
        assertFalse(ScriptRunner.isBitSet(0));
    }

    @Test
    public void theEventTimerChainRunsToEventFifty() {
        ScriptRunner.fireEvent(21, -1);
        // run(9900) is 248 frames, 9920 ms, and the next 200 ms add five more, so event 21's timer
        // must fire between 9920 and 10120 ms.
        Game.run(9900);
        assertFalse(ScriptRunner.isBitSet(22));
        Game.run(200);
        assertEquals(281, dismissed());
        Game.run(5000);
        assertTrue(ScriptRunner.isBitSet(10) && ScriptRunner.isBitSet(47));
        assertEquals(282, dismissed());
        Game.run(90000);
        assertEquals(74, ScriptRunner.getCurrentScript());
        Game.runScript(10000);
        assertTrue(ScriptRunner.isBitSet(49));
        Game.run(60000);
        assertTrue(ScriptRunner.isBitSet(50));
    }

    @Test
    public void theEventTimerWaitsWhileAKeyIsHeldOrTheBoardIsBusy() {
        ScriptRunner.fireEvent(21, -1);
        Game.canvas.keyPressed(-5);
        Game.run(12000);
        assertFalse(ScriptRunner.isBitSet(22));
        Game.canvas.keyReleased(-5);
        SpriteBoard.sprites[1].setDelay((short) 100);
        // Giving sprite 1 a delay keeps the board busy; after the release bit 22 is still unset at
        // 13 s but set by 14.2 s, longer than the chain test's 10 s, so both waits held the timer
        // back.
        Game.run(13000);
        assertFalse(ScriptRunner.isBitSet(22));
        Game.run(1200);
        assertTrue(ScriptRunner.isBitSet(22));
    }

    @Test
    public void theLateTimerPlacesTwoSpritesOnFreeCellsOfArea8Or34() {
        ScriptRunner.fireEvent(8, -1);
        // The late timer must fall between 49920 and 50120 ms; it shows message 288 and spawnGroup
        // fills slots 5 and 6, leaving nextSpawn at 7.
        Game.run(49900);
        assertFalse(ScriptRunner.isBitSet(63));
        Game.run(200);
        assertEquals(288, dismissed());
        assertEquals(7, SpriteBoard.nextSpawn);
        for (int i = 5; i < 7; i++) {
            Sprite s = SpriteBoard.sprites[i];
            assertTrue(s.isAlive());
            // These ranges are frameBounds slots 8 (3,3 to 14,10) and 34 (32,3 to 43,10), both
            // ends included.
            boolean in8 = s.cellX >= 3 && s.cellX <= 14 && s.cellY >= 3 && s.cellY <= 10;
            boolean in34 = s.cellX >= 32 && s.cellX <= 43 && s.cellY >= 3 && s.cellY <= 10;
            assertTrue(s.cellX + "," + s.cellY, in8 || in34);
        }
        Sprite a = SpriteBoard.sprites[5];
        Sprite b = SpriteBoard.sprites[6];
        // isBlocked() keeps the second sprite off the first one's cell.
        assertFalse(a.cellX == b.cellX && a.cellY == b.cellY);
    }

    @Test
    public void theHintIdleSpawnAndShutdownTimers() {
        ScriptRunner.fireEvent(23, -1);
        Game.run(1040);
        assertEquals(284, dismissed());
        ScriptRunner.fireEvent(73, -1);
        Game.run(40);
        assertEquals(296, dismissed());
        ScriptRunner.fireEvent(75, -1);
        Game.run(2040);
        assertEquals(280, dismissed());
        assertEquals(568, SpriteBoard.sprites[2].body.motion.anim);
        ScriptRunner.fireEvent(77, -1);
        Game.run(59000);
        assertEquals(-1, dismissed());
        Game.run(1040);
        assertEquals(299, dismissed());
    }
}
