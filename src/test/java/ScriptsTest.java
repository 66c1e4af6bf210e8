/*
 * Runs scripts, both the game's own table and short step tables written in place, and checks which
 * step type is current as time passes. play() swaps a table into GameState.script and starts it
 * through event 0, and the @After method puts the game's table back for later tests. Each step row
 * starts with a word whose high byte is the type ScriptRunner.stepType reports, so 0xD00 reads as
 * 13.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scripts of the game's table, and the rules each step ends by. */
public class ScriptsTest {

    private short[][] table;

    @Before
    public void newGame() throws Exception {
        Game.restart();
        table = GameState.script;
    }

    @After
    public void gameTable() {
        GameState.script = table;
    }

    // Runs a script of the given steps, with no other script running.
    private static void play(short[][] steps) {
        // With no script running, event 0 starts script 0, which is now these steps; one frame
        // enters the first step.
        ScriptRunner.reset(true);
        GameState.script = steps;
        ScriptRunner.fireEvent(0, -1);
        Game.run(40);
    }

    @Test
    public void theIntroRunsToItsEndAction() {
        // Every 2 s a key press dismisses any waiting dialogue, for at most 40 s.
        for (long t = 0; t < 40000 && ScriptRunner.isScriptRunning(); t += 2000) {
            Game.run(2000);
            Game.key(-5);
        }
        assertFalse(ScriptRunner.isScriptRunning());
        assertTrue(ScriptRunner.isBitSet(21));
        assertTrue(ScriptRunner.isBitSet(82));
        assertEquals(0, Camera.focusIndex);
        assertEquals(30, SpriteBoard.sprites[0].body.motion.anim);
        assertEquals(SpriteBoard.sprites[0].defaultFrame, SpriteBoard.sprites[0].restFrame);
        assertFalse(Input.inputLocked);
        // the pause step put sprite 1 on column 12, row 23
        assertEquals(12, SpriteBoard.sprites[1].cellX);
        assertEquals(23, SpriteBoard.sprites[1].cellY);
    }

    @Test
    public void suspendRunsScript51ThenResumesAtTheJumpTarget() {
        // Frames run until a type 2 step is reached, pressing a key whenever a dialogue step, type
        // 4, is current.
        for (int t = 0; t < 30000 && ScriptRunner.stepType != 2; t += 40) {
            Game.run(40);
            if (ScriptRunner.stepType == 4)
                Game.key(-5);
        }
        ScriptRunner.suspend();
        assertEquals(51, ScriptRunner.getCurrentScript());
        assertEquals(40, SpriteBoard.sprites[0].body.motion.anim);
        // Script 51 runs at least 2.5 s and ends within 3.5 s, then script 0 resumes on a type 8
        // step.
        Game.run(2500);
        assertEquals(51, ScriptRunner.getCurrentScript());
        Game.run(1000);
        assertEquals(0, ScriptRunner.getCurrentScript());
        assertEquals(8, ScriptRunner.stepType);
    }

    @Test
    public void stepsThatWaitForAnEvent() {
        play(new short[][] {{0x100, 20 << 8 | 10, -1, -1, 0}, {0x200, 1, 1, 0, 0, 0}, {0x300, 0}, {0xC00, 7, 1},
            {0xE00, 0, 6}, {0xD01, 1}});
        // Events 2, 3, 5 and 36 release the first four steps in turn, each holding 5 s without its
        // event; afterwards sprite 7 is alive, and the 0xE00 step ends on a key.
        int[] events = {2, 3, 5, 36};
        for (int i = 0; i < events.length; i++) {
            short type = ScriptRunner.stepType;
            Game.run(5000);
            assertEquals(type, ScriptRunner.stepType);
            ScriptRunner.fireEvent(events[i], -1);
            Game.run(40);
            assertTrue(ScriptRunner.stepType != type);
        }
        assertTrue(SpriteBoard.sprites[7].isAlive());
        Game.run(40);
        Game.key(-5);
        assertEquals(13, ScriptRunner.stepType);
    }

    @Test
    public void timedStepsEndWhenTheirTimeIsOut() {
        play(new short[][] {{0x300, 0, 1}, {0x500, 5, 1, 2, 0}, {0x800, 3 << 8 | 4, 9, 1}, {0xA00, 3, 1, 2, 3, 1},
            {0xD00, 1}, {0x200, 1, 1, 0, 0, 1, 7}, {0xD00, 9}, {0x901, 1}});
        int[] types = {3, 5, 8, 10, 13, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], ScriptRunner.stepType);
            // run(920) is 23 frames and the next 120 ms three more, so each timed step must last
            // more than 920 ms and at most 1040 ms.
            Game.run(920);
            assertEquals(types[i], ScriptRunner.stepType);
            Game.run(120);
        }
        // the map step jumped over the 9 s wait
        assertEquals(9, ScriptRunner.stepType);
        Game.run(1100);
        assertFalse(ScriptRunner.isScriptRunning());
    }

    @Test
    public void anUntimedFlagStepEndsWhenTheSpriteMovesAgain() {
        // With -1 in place of a time, the step stops sprite 2 and holds type 5 past 200 ms,
        // reaching step 13 by 400 ms.
        play(new short[][] {{0x500, 5, -1, 2, 0}, {0xD01, 1}});
        assertTrue(SpriteBoard.sprites[2].body.motion.isStopped());
        Game.run(200);
        assertEquals(5, ScriptRunner.stepType);
        Game.run(200);
        assertEquals(13, ScriptRunner.stepType);
    }

    @Test
    public void panWalkMoveAndSpeedSteps() {
        play(new short[][] {{0x000, 10 << 8 | 10, 12 << 8 | 8, 1, 1}, {0xB00, 14 << 8 | 28, 2, 1},
            {0x600, 30 << 8 | 5, 3}, {0x700, 5, 3, 0}, {0xD01, 5}});
        Game.run(1500);
        assertEquals(0, ScriptRunner.stepType);
        Game.run(600);
        // Cells are 12 pixels wide, so the pan centres column 12's middle: 12 * 12 + 6 = 150,
        // minus half the view width.
        assertEquals(12 * 12 + 6 - Camera.viewW / 2, Camera.x);
        assertEquals(11, ScriptRunner.stepType);
        Game.run(200);
        assertEquals(11, ScriptRunner.stepType);
        Game.run(480);
        assertEquals(14, SpriteBoard.sprites[2].cellX);
        assertEquals(13, ScriptRunner.stepType);
        assertEquals(30, SpriteBoard.sprites[3].cellX);
        assertEquals(5, SpriteBoard.sprites[3].body.motion.speed);
    }

    @Test
    public void aDialogueWaitsForAKeyPressedAndReleased() {
        play(new short[][] {{0x400, 270, 0, 0}, {0x400, 271, 0, 0}, {0xD01, 1}});
        Game.run(2000);
        assertEquals(4, ScriptRunner.stepType);
        // With the pointer held, press and release dismiss 270 but the script stays on a dialogue
        // step; a frame after the pointer is let go it reaches step 13, and the next key dismisses
        // 271.
        Input.pointer(true);
        Game.canvas.keyPressed(-5);
        Game.canvas.keyReleased(-5);
        Game.run(200);
        assertEquals(270, Input.lastMessage());
        assertEquals(4, ScriptRunner.stepType);
        Input.pointer(false);
        Game.run(40);
        assertEquals(13, ScriptRunner.stepType);
        Game.key(-5);
        assertEquals(271, Input.lastMessage());
    }

    @Test
    public void event41PairsTwoOppositeFacingSprites() {
        ScriptRunner.reset(true);
        // Primary sprite 1 gets partner 0 through script 67, which freezes sprite 2 during its run
        // and frees it at the end.
        ScriptRunner.setPrimarySprite(1);
        ScriptRunner.fireEvent(41, -1);
        assertEquals(67, ScriptRunner.getCurrentScript());
        assertTrue(SpriteBoard.sprites[2].body.frozen);
        Game.key(-5);
        Game.run(1100);
        assertEquals(1, SpriteBoard.sprites[0].partner);
        assertEquals(0, SpriteBoard.sprites[1].partner);
        Game.runScript(5000);
        assertFalse(ScriptRunner.isScriptRunning());
        assertEquals(12, SpriteBoard.sprites[0].cellX);
        assertFalse(SpriteBoard.sprites[2].body.frozen);
        assertTrue(ScriptRunner.isBitSet(19) && ScriptRunner.isBitSet(8));
    }

    @Test
    public void withoutAnOppositeFacingSpriteThePairingDoesNotStart() {
        ScriptRunner.reset(true);
        // Removing sprites 0, 2 and 4 leaves only sprite 3 beside sprite 1; no script starts, yet
        // sprite 3 ends frozen.
        SpriteBoard.setState(0, Sprite.GONE, false);
        SpriteBoard.setState(2, Sprite.GONE, false);
        SpriteBoard.setState(4, Sprite.GONE, false);
        ScriptRunner.setPrimarySprite(1);
        ScriptRunner.fireEvent(41, -1);
        assertFalse(ScriptRunner.isScriptRunning());
        assertTrue(SpriteBoard.sprites[3].body.frozen);
    }

    @Test
    public void event20PansToTheTargetSpriteThenArmsTheIdleTimer() {
        ScriptRunner.reset(true);
        ScriptRunner.targetSprite = 2;
        ScriptRunner.fireEvent(20, -1);
        assertEquals(64, ScriptRunner.getCurrentScript());
        Game.runScript(5000);
        assertFalse(ScriptRunner.isScriptRunning());
        // The pan ends with sprite 2's column centred, by the same sum as in
        // panWalkMoveAndSpeedSteps; bit 73 is set, and one frame later bit 74.
        assertEquals(SpriteBoard.sprites[2].cellX * 12 + 6 - Camera.viewW / 2, Camera.x);
        assertTrue(ScriptRunner.isBitSet(73));
        Game.run(40);
        assertTrue(ScriptRunner.isBitSet(74));
    }
}
