/*
 * Plays scripted sequences stored one step per row in the shared GameState.script table, and keeps
 * a set of one-shot event flags whose first firing moves sprites, queues messages, arms timers or
 * starts a script. A script starts at the table row whose index equals its id; setCurrentScript()
 * applies that first step at once, or defers it while a key is held or the camera is locked. Each
 * update() then asks isStepComplete() about the current step and, when it reports done, moves to
 * the next row or to a jump target and calls applyStep(). A step with mode 1, or the table's last
 * row, ends the script and runs that script's completion action. While no script runs, update()
 * counts down event timers that fire follow-up events, and a second group of methods drives two
 * end screens through the shared phase counter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all scripts, timers and screens share one set of state for the whole
 * program.
 */
final class ScriptRunner {

    // Runs the scripted sequences stored in GameState.script. Each step is a short[]
    // whose first entry holds the step type (high byte) and the step mode (low byte);
    // the remaining entries are the step's arguments.
    // Also keeps the completed-event bits and drives the intro and outro screens.

    // script ids
    private static final int SCRIPT_INTRO = 0;
    /**
     * Because a script id is also the row where the script begins, the briefing starts at row 61
     * and runs until a row with mode 1.
     */
    private static final int SCRIPT_BRIEFING = 61;

    // script step types
    private static final int STEP_PAN = 0;
    /**
     * A load step centres the view on a percentage point, snaps the camera to a packed cell, and
     * then waits for an event to set stepDone.
     */
    private static final int STEP_LOAD = 1;
    /**
     * A map step copies arg[1..4] into the public map fields; when the row has more than six
     * entries, arg[5] is a timer in seconds whose expiry jumps to row arg[6].
     */
    private static final int STEP_MAP = 2;
    /**
     * A place step with an arg[1] of -8 is rewritten into a pan step; any other place step waits
     * for arg[2] seconds or for stepDone.
     */
    private static final int STEP_PLACE = 3;
    /**
     * A dial step queues its message and also the messages of the dial steps that follow it, so a
     * whole run of dialogue is shown together.
     */
    private static final int STEP_DIAL = 4;
    /**
     * An anim step runs animation arg[1] on sprite arg[3], or on every sprite when arg[3] is -1; a
     * negative arg[2] makes it untimed.
     */
    private static final int STEP_ANIM = 5;
    /**
     * Move and speed steps act in applyStep() alone, and isStepComplete() reports them done on the
     * first check.
     */
    private static final int STEP_MOVE = 6;
    private static final int STEP_SPEED = 7;
    /**
     * A rect step draws a rectangle, or snaps the camera and stops the sound when its type is -6,
     * and it may hold for arg[3] seconds.
     */
    private static final int STEP_RECT = 8;
    /**
     * A scene step only has behaviour for the intro and for script 55; in any other script
     * isStepComplete() returns false for it.
     */
    private static final int STEP_SCENE = 9;
    /**
     * A sequence step sets a three-value frame sequence on sprite arg[1], or on every visible
     * sprite when arg[1] is -1, and holds for arg[5] seconds.
     */
    private static final int STEP_SEQUENCE = 10;
    /**
     * A walk step sends sprite arg[2] to a packed cell at speed arg[3]; an arg[2] of -1 means
     * every sprite and -2 means the secondary sprite.
     */
    private static final int STEP_WALK = 11;
    /**
     * A show step calls SpriteBoard.setState(arg[1], arg[2], true) and then waits for stepDone.
     */
    private static final int STEP_SHOW = 12;
    /**
     * A wait step holds for arg[1] seconds after it releases the camera focus.
     */
    private static final int STEP_WAIT = 13;
    /**
     * A choice step queues a choice message and finishes when an event sets stepDone.
     */
    private static final int STEP_CHOICE = 14;
    /**
     * A pause step sleeps the calling thread inside applyStep() and finishes on the next check.
     */
    private static final int STEP_PAUSE = 15;

    // Step execution
    public static short stepType;                     // high byte of the step's first entry
    private static short stepMode;                    // low byte; 1 ends the script after this step
    private static int stepIndex;                     // current step index within GameState.script
    private static boolean stepStarted;               // set once a pan step has started its pan
    /**
     * Events 1 to 7, 9, 11, 14, 15, 36, 37, 42, 43, 44 and 81 set this flag, and clearStepState()
     * clears it at the start of every step.
     */
    private static boolean stepDone;                  // set by events that finish the current step
    /**
     * applyStep() tests this flag after starting a step, and update() tests it again when the step
     * completes, so one step can flush the effects both on entry and on exit.
     */
    public static boolean refreshPending;             // effects are flushed when set
    public static int mapDirection;                   // STEP_MAP arg[3]
    public static int mapSpeed;                       // STEP_MAP arg[4]
    public static int mapX;                           // STEP_MAP arg[1]
    public static int mapY;                           // STEP_MAP arg[2]
    /**
     * A value of -1 means no timer is running. Counting steps clamp the value at 0, which is what
     * the completion checks look for; for example, 1000 ms ticked by 600 ms becomes 400 and then
     * 0, not -200.
     */
    private static long stepTimeLeft;                 // per-step timer in ms
    /**
     * A value of -1 means the map step has no timer; when the timer reaches 0, isStepComplete()
     * takes arg[6] as the jump target.
     */
    private static long waitTimer;                    // STEP_MAP timer in ms
    /**
     * Only a map step whose timer has run out sets this, and update() consumes it when it advances
     * to the next step.
     */
    private static int jumpTarget;                    // step index to jump to when the current step finishes

    // Script state
    private static int currentScript = -1;            // index into GameState.script
    /**
     * update() sets this before following a jump; the intro's rect steps skip ahead while
     * stepIndex is still below it.
     */
    private static int returnIndex;                   // step index saved before a jump
    private static int savedIndex;                    // step index to resume the intro at after suspend()
    /**
     * A pan step with arg[1] of -1 sets this to the world position under the view centre; in the
     * intro it can instead be set to the cell below a blocked sprite.
     */
    private static int targetX;                       // fallback pan target column
    private static int targetY;                       // fallback pan target row
    /**
     * A dial step sets this, and the dial completion check clears it when a key is held, so one
     * press is needed before the step can finish.
     */
    private static boolean awaitingChoice;            // a dialogue step waits for input
    private static boolean paused;                    // script start deferred until input and camera are free
    /**
     * This holds arg[4] of a load step, or the last argument of a map step, while that step runs;
     * event 24 sets it to 1, and it is -1 between steps.
     */
    public static int stepParam;

    // Completed-event registers; bits are set by fireEvent() and read by isBitSet().
    public static long completedBits0;
    public static long completedBits1;
    public static long completedBits2;

    // Event timers, run while no script is active
    private static long eventTimer;
    /**
     * Event 23 arms this timer for 1 s, and on expiry it fires event 13.
     */
    private static long hintTimer;
    /**
     * A load step in the intro sets this while event 7 has not completed; event 2 clears it.
     */
    public static boolean blockingWait = false;
    /**
     * Event 8 arms this timer for 50 s, and on expiry it fires event 63.
     */
    private static long lateTimer;
    /**
     * Event 73 sets this to 0, so the next tick that runs without a script fires event 74.
     */
    private static long idleTimer;
    /**
     * Event 75 arms this timer for 2 s, and on expiry it fires event 76.
     */
    private static long spawnTimer;
    /**
     * Event 77 arms this timer for 60 s, and on expiry it fires event 78.
     */
    private static long shutdownTimer;

    // Blink state
    private static boolean soundToggle = true;
    /**
     * This holds the last stepTimeLeft / 200 quotient, so a flip happens only when the quotient
     * changes.
     */
    private static int toggleCount;

    // Intro/outro screen state
    private static int phase;
    /**
     * This counts down the 1 s of phases 1 and 2.
     */
    private static long phaseTimer;
    /**
     * chooseSprites() sets this to a sprite facing away from the primary one; walk steps use it
     * for arg[2] of -2, and script 67 pairs it with the primary sprite.
     */
    private static int secondarySprite;

    /**
     * chooseSprites() keeps this when it still indexes an alive, not-dead sprite; otherwise it
     * searches for one.
     */
    public static int primarySprite;
    /**
     * chooseSprites() clears this, and so do both reset methods.
     */
    public static boolean spawnPending;
    /**
     * A load step sets this to true; clearStepState() clears it at the next step.
     */
    public static boolean panActive;
    /**
     * beginBriefing() and reset() clear this.
     */
    public static boolean choiceMade;
    /**
     * Event 20 clears this before it starts script 64.
     */
    public static boolean canAct;

    /**
     * Script 64's pan step moves towards this sprite's body when the step's arg[2] is -1.
     */
    public static int targetSprite;
    public static int focusSprite;                    // -1 uses the overlay instead of a sprite
    /**
     * A choice step stores the id returned by its first queueMessage() here; clearIndices() resets
     * it to -1.
     */
    public static int pendingResult;

    /**
     * Event 18 loads this image, renderOutro() draws it in phase 4, and handlePointer() drops it
     * when leaving for play.
     */
    private static Image titleImage;

    public ScriptRunner() {}

    /**
     * Clears the script state. When resetEvents is true, the completed-event registers are zeroed first.
     */
    public static void reset(boolean resetEvents) {
        if (resetEvents)
            setCompletedBits(false);
        clearIndices();
        // With savedIndex at -1, the intro's rect steps run normally instead of skipping ahead.
        savedIndex = -1;
        paused = false;
        // Setting both sprite slots to -1 makes the next chooseSprites() search for fresh sprites.
        primarySprite = -1;
        secondarySprite = -1;
        focusSprite = -1;
        spawnPending = false;
        canAct = false;
        choiceMade = false;
        targetSprite = -1;
        blockingWait = false;
    }

    /**
     * Zeros the completed-event registers and clears the script state.
     */
    public static void resetState() {
        // Unlike reset(true), this leaves focusSprite, targetSprite, canAct, choiceMade and
        // blockingWait unchanged.
        setCompletedBits(false);
        clearIndices();
        savedIndex = -1;
        paused = false;
        primarySprite = -1;
        secondarySprite = -1;
        spawnPending = false;
    }

    /**
     * This forgets the running script and its position, then clears the per-step state; callers
     * use it when a script ends or is suspended.
     */
    private static void clearIndices() {
        currentScript = -1;
        stepIndex = -1;
        stepType = -1;
        stepMode = -1;
        returnIndex = -1;
        targetX = -1;
        targetY = -1;
        pendingResult = -1;
        clearStepState();
    }

    /**
     * This runs before each new step. It also clears every event timer, so a timer armed while a
     * script runs is wiped when the next step begins.
     */
    private static void clearStepState() {
        refreshPending = false;
        stepStarted = false;
        panActive = false;
        mapDirection = -1;
        mapSpeed = -1;
        mapX = -1;
        mapY = -1;
        stepTimeLeft = -1;
        waitTimer = -1;
        jumpTarget = -1;
        stepDone = false;
        eventTimer = -1;
        hintTimer = -1;
        awaitingChoice = false;
        stepParam = -1;
        lateTimer = -1;
        idleTimer = -1;
        spawnTimer = -1;
        shutdownTimer = -1;
    }

    // Sets every event bit when true, clears them all when false.
    public static void setCompletedBits(boolean isComplete) {
        // -1L has all 64 bits set, so every event id reads as completed and fireEvent() ignores
        // all of them until they are cleared again.
        if (isComplete) {
            completedBits0 = -1L;
            completedBits1 = -1L;
            completedBits2 = -1L;
        } else {
            completedBits0 = 0L;
            completedBits1 = 0L;
            completedBits2 = 0L;
        }
    }

    /**
     * This picks the same register and offset that isBitSet() uses; for example, id 40 clears bit
     * 8 of completedBits1.
     */
    public static void clearBit(int bitIndex) {
        // Clears the event bit in the register it belongs to
        if (bitIndex >= 64) {
            completedBits2 &= ~(1 << (bitIndex - 64));
        } else if (bitIndex >= 32) {
            completedBits1 &= ~(1 << (bitIndex - 32));
        } else {
            completedBits0 &= ~(1 << bitIndex);
        }
    }

    /**
     * This fires an event with no parameter; param matters only to event 79.
     */
    public static void triggerEvent(int eventId) {
        fireEvent(eventId, -1);
    }

    /**
     * Because of the early return below, each event's action runs only the first time, until its
     * bit is cleared or the registers are zeroed; events can fire other events recursively from
     * their actions.
     */
    public static void fireEvent(int eventId, int param) {
        // Marks the event as completed, then runs the event's own action.
        // An event that is already completed does nothing.
        if (isBitSet(eventId))
            return;

        clearBit(eventId);

        // The completed bit is set before the action runs, so an action that fires its own id
        // again stops at the isBitSet() check.
        if (eventId >= 64) {
            completedBits2 |= 1 << (eventId - 64);
        } else if (eventId >= 32) {
            completedBits1 |= 1 << (eventId - 32);
        } else {
            completedBits0 |= 1 << eventId;
        }

        // event 6 never stays marked as completed
        switch (eventId) {
            case 6:
                completedBits0 &= ~(1 << eventId);
                break;
        }

        // Most cases return after their action; cases 63 (when placement fails) and 82 leave
        // through break, and ids not listed do nothing beyond being marked as completed.
        switch (eventId) {

            // Event 0 sets up the intro: it places sprites 0 to 4 on fixed cells, resets the
            // motion and animation of all 30 slots, and starts script 0; nothing happens when the
            // sprite array does not exist yet.
            case 0:
                if (SpriteBoard.sprites != null) {
                    SpriteBoard.sprites[0].setPosition(45, 6);
                    SpriteBoard.sprites[1].setPosition(23, 25);
                    SpriteBoard.sprites[2].setPosition(27, 25);
                    SpriteBoard.sprites[3].setPosition(25, 21);
                    SpriteBoard.sprites[4].setPosition(28, 23);

                    // Flag 9993 is set only on visible sprites, and every existing slot gets
                    // animation 0.
                    for (int ix = 0; ix < 30; ix++) {
                        if (SpriteBoard.sprites[ix] == null)
                            continue;
                        SpriteBoard.sprites[ix].clearMotion();
                        SpriteBoard.sprites[ix].restFrame = -1;
                        if (SpriteBoard.sprites[ix].isVisible())
                            SpriteBoard.sprites[ix].setFlag(9993, true);
                        SpriteBoard.sprites[ix].setAnim(0, true);
                    }

                    SpriteBoard.sprites[0].setAnim(8, true);
                    Camera.focusIndex = -1;

                    // This runs after the sprite setup, so the first intro step sees the reset
                    // positions and a released camera focus.
                    setCurrentScript(SCRIPT_INTRO);
                }
                return;
            // These events only end the step that is waiting on stepDone: the load, map, place,
            // rect, show and choice steps.
            case 1:
            case 3:
            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 42:
            case 81:
                stepDone = true;
                return;
            // Event 2 releases the blocking wait that an intro load step raised, and it also ends
            // the current step.
            case 2:
                blockingWait = false;
                stepDone = true;
                return;
            // Event 4 resets the sprites before it ends the waiting step.
            case 4:
                SpriteBoard.resetSprites();
                stepDone = true;
                return;
            // Starts the 50 s timer that later fires event 63.
            case 8:
                lateTimer = 50000L;
                return;
            case 9:
                SpriteBoard.sprites[1].clearMotion();
                SpriteBoard.sprites[1].setAnim(19, true);
                stepDone = true;
                return;
            // Event 10 queues a message and then marks 19, 38 and 47 as completed; event 47 arms
            // the 90 s event timer that leads to event 48.
            case 10:
                Input.queueMessage(282, 2, -1, 0, 0);
                fireEvent(19, -1);
                fireEvent(38, -1);
                fireEvent(47, -1);
                return;
            case 11:
                stepDone = true;
                return;
            // Event 12 arms the event timer for 5 s; because event 22 fires 12, the chain 22, then
            // 10 five seconds later, follows.
            case 12:
                eventTimer = 5000L;
                return;
            case 13:
                Input.queueMessage(284, 7, -1, 0, 0);
                return;
            case 16:
                Input.queueMessage(291, 2, -1, 0, 4);
                Input.queueMessage(262, 2, -1, 0, 0);
                return;
            // This sets SpriteBoard flag 8.
            case 17:
                SpriteBoard.setFlag(8, true);
                return;
            // Event 18 builds the outro screen: mode -666 is held while the image is loaded and
            // the scene is drawn, and then mode 15 is set.
            case 18: {
                GameState.mode = -666;
                Camera.reset();
                phase = 0;

                int[] titleTexts = new int[1];
                titleTexts[0] = 365;

                try {
                    // The resource name is "/vv" joined with 1, that is "/vv1"; an exception from
                    // createImage() is ignored.
                    titleImage = Image.createImage("/vv" + 1);
                } catch (Exception _ex) {
                }

                // The text is placed above the image with a 2 px gap and 18 px for the line; for
                // example, a screen 320 high and an image 100 high give 320 - 100 - 2 - 18 = 200.
                int textTop = Screen.height() - titleImage.getHeight() - 2 - 18;

                // The text top never goes above twice the margin, HUD height and HUD padding; with
                // margin 4, height 16 and padding 2 the floor is 8 + 32 + 4 = 44.
                if (textTop < 2 * Effects.margin + (GameState.hudHeight << 1) + (GameState.hudPad << 1)) {
                    textTop = 2 * Effects.margin + (GameState.hudHeight << 1) + (GameState.hudPad << 1);
                }

                // This passes the one-entry text list holding 365, using the same width and top
                // for both position pairs.
                GameState.drawScene(titleTexts, Screen.width() - 4, textTop, Screen.width() - 4, textTop, 1);

                // These flags tell updateOutro() and handlePointer() that play input is not to be
                // taken from this screen.
                GameState.introDone = true;
                Input.inputLocked = false;
                GameState.setSceneTarget(-1, -1);
                GameState.mode = 15;
                return;
            }
            // Event 20 clears canAct and starts script 64; when that script completes, event 73
            // fires.
            case 20:
                canAct = false;
                setCurrentScript(64);
                return;
            // Starts a 10 s event timer; because the intro's completion fires this event, event 22
            // follows 10 s after the intro ends.
            case 21:
                eventTimer = 10000L;
                return;
            // Event 22 queues a message and fires event 12, which re-arms the event timer for the
            // next link of the chain.
            case 22:
                Input.queueMessage(281, 2, -1, 0, 4);
                fireEvent(12, -1);
                return;
            // Starts the 1 s hint timer that fires event 13.
            case 23:
                hintTimer = 1000L;
                return;
            // This marks the current step's parameter with 1.
            case 24:
                stepParam = 1;
                return;
            case 25:
                Input.queueMessage(271, 7, -1, 0, 0);
                return;
            // Event 36 only ends the current step.
            case 36:
                stepDone = true;
                return;
            // Event 37 stops sprite 3, shows animation 503, commits its frame, and makes the
            // default frame its rest frame before it ends the step.
            case 37:
                SpriteBoard.sprites[3].clearMotion();
                SpriteBoard.sprites[3].setAnim(503);
                SpriteFrames.setFrame(3);
                SpriteBoard.sprites[3].commit();
                SpriteBoard.sprites[3].restFrame = SpriteBoard.sprites[3].defaultFrame;
                stepDone = true;
                return;
            case 39:
                Input.queueMessage(285, 7, -1, 0, 0);
                return;
            case 40:
                Input.queueMessage(287, 7, -1, 0, 0);
                return;
            // Event 41 picks and places the two sprites and starts script 67 when a secondary
            // sprite is found.
            case 41:
                chooseSprites();
                return;
            // Event 43 puts the primary sprite on (10, 26) and the secondary on (11, 26), with
            // animations 0 and 1, and ends the step; both indices are expected to be set by
            // chooseSprites().
            case 43:
                stepDone = true;
                SpriteBoard.sprites[primarySprite].clearMotion();
                SpriteBoard.sprites[primarySprite].setAnim(0, true);
                SpriteBoard.sprites[primarySprite].setPosition(10, 26);
                SpriteBoard.sprites[secondarySprite].clearMotion();
                SpriteBoard.sprites[secondarySprite].setAnim(1, true);
                SpriteBoard.sprites[secondarySprite].setPosition(11, 26);
                return;
            // Event 44 ends the step and makes sprite 3 alive only when it has not been spawned
            // already.
            case 44:
                stepDone = true;
                if (!SpriteBoard.isSpawned(3)) {
                    SpriteBoard.setState(3, Sprite.ALIVE, true);
                }
                return;
            case 46:
                Camera.focusDefault();
                return;
            // Starts a 90 s event timer, after which event 48 starts script 74.
            case 47:
                eventTimer = 90000L;
                return;
            // Event 48 starts script 74, whose completion fires event 49.
            case 48:
                setCurrentScript(74);
                return;
            // Starts a 60 s event timer, after which event 50 is the next candidate.
            case 49:
                eventTimer = 60000L;
                return;
            // Event 50 has no action; firing it only marks the event chain as finished.
            case 50:
                return;
            case 52:
                Input.queueMessage(297, 7, -1, 0, 0);
                return;
            case 53:
                Input.queueMessage(290, 7, -1, 0, 0);
                return;
            case 54:
                Input.queueMessage(289, 7, -1, 0, 0);
                return;
            // Events 55 to 58 all queue the same message, each once.
            case 55:
            case 56:
            case 57:
            case 58:
                Input.queueMessage(269, 7, -1, 0, 4);
                return;
            case 61:
                Input.queueMessage(298, 7, -1, 0, 0);
                return;
            case 62:
                Input.queueMessage(294, 7, -1, 0, 4);
                return;
            // Event 63 queues its message and then tries to place two more sprites from
            // SpriteBoard.nextSpawn.
            case 63:
                Input.queueMessage(288, 2, -1, 0, 4);
                // Only when tryPlaceGroup() accepts the next two spawn slots are the sprites
                // placed and nextSpawn advanced. Otherwise only the queued message remains.
                if (SpriteBoard.tryPlaceGroup(2, SpriteBoard.nextSpawn, Sprite.GONE, Sprite.ALIVE)) {
                    // places the next two sprites on free random cells of one of two areas
                    for (int ix = SpriteBoard.nextSpawn; ix <= SpriteBoard.nextSpawn + 1; ix++) {
                        // Each sprite picks one of the two frame-bound areas, 8 or 34, at random.
                        int slot = Screen.randomBetween(0, 1) == 0 ? 8 : 34;

                        int cellX;
                        int cellY;

                        do {
                            // frameBounds holds four values per area: left, top, right and bottom.
                            // The offset starts at 1, so after the minus one the cell runs from
                            // left to right; with left 5 and right 9 the offset is drawn from 1 to
                            // 5 and the cell falls between 5 and 9.
                            int offsetX = Screen.randomBetween(1, SpriteFrames.frameBounds[(slot << 2) + 2] - SpriteFrames.frameBounds[slot << 2] + 1);
                            int offsetY = Screen.randomBetween(1, SpriteFrames.frameBounds[(slot << 2) + 3] - SpriteFrames.frameBounds[(slot << 2) + 1] + 1);
                            cellX = SpriteFrames.frameBounds[slot << 2] + offsetX - 1;
                            cellY = SpriteFrames.frameBounds[(slot << 2) + 1] + offsetY - 1;
                        } while (SpriteBoard.isBlocked(cellX, cellY, 2));

                        // The cell is used only after isBlocked() reports it free; the delay is a
                        // random value between 18 and 35, and animation 761 follows.
                        SpriteBoard.sprites[ix].setPosition(cellX, cellY);
                        SpriteBoard.sprites[ix].setDelay((short) Screen.randomBetween(18, 35));
                        SpriteBoard.sprites[ix].setAnim(761);
                        SpriteFrames.setFrame(ix);
                        SpriteBoard.sprites[ix].commit();
                    }

                    // nextSpawn moves past the two placed sprites before spawnNext() and the
                    // layout refresh run.
                    SpriteBoard.nextSpawn += 2;
                    SpriteBoard.spawnNext();
                    SpriteBoard.refreshLayout();
                    return;
                }
                break;
            // Events 64 and 67 spawn groups 24 and 28.
            case 64:
                SpriteBoard.spawnGroup(24);
                return;
            case 65:
                Input.queueMessage(293, 2, -1, 0, 4);
                return;
            case 67:
                SpriteBoard.spawnGroup(28);
                return;
            case 72:
                Input.queueMessage(295, 7, -1, 0, 0);
                return;
            // Zero makes the idle timer expire on the first tick that runs without a script.
            case 73:
                idleTimer = 0L;
                return;
            case 74:
                Input.queueMessage(296, 2, -1, 0, 4);
                return;
            // Starts the 2 s timer that fires event 76.
            case 75:
                spawnTimer = 2000L;
                return;
            // Event 76 queues a message and switches every alive, not-dead, visible sprite to
            // animation 568.
            case 76:
                Input.queueMessage(280, 2, -1, 0, 4);
                for (int ix = 0; ix < 30; ix++) {
                    if (SpriteBoard.sprites[ix] != null
                            && SpriteBoard.sprites[ix].isAlive()
                            && !SpriteBoard.sprites[ix].isDead()
                            && SpriteBoard.sprites[ix].isVisible()) {
                        SpriteBoard.sprites[ix].clearMotion();
                        SpriteBoard.sprites[ix].setAnim(568);
                        SpriteFrames.setFrame(ix);
                        SpriteBoard.sprites[ix].commit();
                    }
                }
                return;
            // Starts the 60 s timer that fires event 78.
            case 77:
                shutdownTimer = 60000L;
                return;
            case 78:
                Input.queueMessage(299, 2, -1, 0, 4);
                return;
            // Event 79 is the only event that passes its param on, as the extra argument of the
            // message.
            case 79:
                Input.queueMessage(300, 2, -1, 0, 4, param);
                return;
            case 80:
                Input.queueMessage(292, 2, -1, 0, 4);
                return;
            // Event 82 advances the scene; the dial completion check fires it when message 260 is
            // dismissed.
            case 82:
                GameState.advanceScene();
                break;
            default:
                break;
        }
    }

    /**
     * For example, id 74 tests bit 10 of completedBits2 and id 5 tests bit 5 of completedBits0.
     */
    public static boolean isBitSet(int bitIndex) {
        // Returns whether the given event bit is set
        if (bitIndex >= 64) {
            if (((completedBits2 >> (bitIndex - 64)) & 1) == 1) {
                return true;
            }
            return false;
        }
        if (bitIndex >= 32) {
            if (((completedBits1 >> (bitIndex - 32)) & 1) == 1) {
                return true;
            }
            return false;
        }
        if (((completedBits0 >> bitIndex) & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the id of the running script, or -1.
     */
    public static int getCurrentScript() {
        return currentScript;
    }

    /**
     * An id outside the table is ignored, leaving any running script untouched. Otherwise the id
     * becomes both the script id and the first step index.
     */
    private static void setCurrentScript(int index) {
        if (index < 0 || index >= GameState.script.length)
            return;

        currentScript = index;
        stepIndex = index;

        // The first step is deferred while a key is held or the camera is locked; update() applies
        // it once both are free.
        if (Input.keyHeld || Camera.lockCount != 0) {
            paused = true;
        } else {
            loadStepType();
            applyStep();
        }
    }

    /**
     * Main tick: advances the running script, or runs the event timers while no script is active.
     */
    public static void update(long elapsed) {
        // While a start is deferred, nothing else runs here, neither the event timers nor the
        // steps.
        if (paused) {
            if (!Input.keyHeld && Camera.lockCount == 0) {
                paused = false;
                loadStepType();
                applyStep();
            }
            return;
        }

        // Without a script, only the event timers run; each one fires its event at most once,
        // guarded by isBitSet().
        if (currentScript == -1 || stepIndex == -1) {
            // No active script - run event timers
            if (eventTimer != -1 && !Input.keyHeld && !SpriteBoard.isBusy()) {
                if ((eventTimer -= elapsed) <= 0) {
                    if (Camera.lockCount == 0) {
                        eventTimer = -1;
                        // fires the first of these events that has not completed yet
                        if (!isBitSet(22)) {
                            fireEvent(22, -1);
                        } else if (!isBitSet(10)) {
                            fireEvent(10, -1);
                        } else if (!isBitSet(48)) {
                            fireEvent(48, -1);
                        } else if (!isBitSet(50)) {
                            fireEvent(50, -1);
                        }
                    } else {
                        // When the camera is locked at expiry, the timer is parked at 0, so the
                        // next unlocked tick fires at once.
                        eventTimer = 0;
                    }
                }
            }
            // The other timers keep counting below zero while the camera is locked, and they fire
            // on the first unlocked tick.
            if (hintTimer != -1) {
                if ((hintTimer -= elapsed) <= 0 && Camera.lockCount == 0) {
                    hintTimer = -1;
                    if (!isBitSet(13)) {
                        fireEvent(13, -1);
                    }
                }
            }
            if (lateTimer != -1) {
                if ((lateTimer -= elapsed) <= 0 && Camera.lockCount == 0) {
                    lateTimer = -1;
                    if (!isBitSet(63)) {
                        fireEvent(63, -1);
                    }
                }
            }
            if (idleTimer != -1) {
                if ((idleTimer -= elapsed) <= 0 && Camera.lockCount == 0) {
                    idleTimer = -1;
                    if (!isBitSet(74)) {
                        fireEvent(74, -1);
                    }
                }
            }
            if (spawnTimer != -1) {
                if ((spawnTimer -= elapsed) <= 0 && Camera.lockCount == 0) {
                    spawnTimer = -1;
                    if (!isBitSet(76)) {
                        fireEvent(76, -1);
                    }
                }
            }
            if (shutdownTimer != -1) {
                if ((shutdownTimer -= elapsed) <= 0 && Camera.lockCount == 0) {
                    shutdownTimer = -1;
                    if (!isBitSet(78)) {
                        fireEvent(78, -1);
                    }
                }
            }
            return;
        }

        // isStepComplete() can also act on completion, by snapping the camera, setting animations,
        // taking the jump target or forcing mode 1, so it is called once per tick.
        if (isStepComplete()) {
            if (refreshPending)
                Effects.flushEffects();

            // A script ends on a step with mode 1 or on the last row of the table, even when a
            // jump target is set.
            if (stepMode != 1 && stepIndex < GameState.script.length - 1) {
                if (jumpTarget != -1) {
                    // returnIndex records where the jump came from. Intro rect steps before it are
                    // skipped.
                    returnIndex = stepIndex;
                    stepIndex = jumpTarget;
                } else {
                    stepIndex++;
                }
                // The per-step state is cleared before the next row is loaded, so the old timers
                // and flags cannot finish the new step.
                clearStepState();
                loadStepType();
                applyStep();
            } else {
                int finishedScript = currentScript;
                // clearIndices() runs before the completion actions, so the timers and scripts
                // those actions start are not wiped.
                clearIndices();
                // Script-complete actions
                switch (finishedScript) {
                    // When the intro ends, it fires event 21 (the 10 s event timer), focuses the
                    // player, gives sprite 0 animation 30, and starts the game.
                    case SCRIPT_INTRO:
                        fireEvent(21, -1);
                        Camera.focusPlayer();
                        SpriteBoard.sprites[0].setAnim(30);
                        SpriteFrames.setFrame(0);
                        SpriteBoard.sprites[0].commit();
                        SpriteBoard.sprites[0].restFrame = SpriteBoard.sprites[0].defaultFrame;
                        SpriteBoard.startGame();
                        break;
                    case 51: // resumes the intro at the saved step
                        currentScript = SCRIPT_INTRO;
                        // savedIndex is set by suspend(). The intro's rect steps skip ahead while
                        // it is still set.
                        stepIndex = savedIndex;
                        savedIndex = -1;
                        loadStepType();
                        applyStep();
                        break;
                    // After script 53, the event timer is re-armed for 60 s.
                    case 53:
                        eventTimer = 60000L;
                        break;
                    // Script 55 stops every alive, not-dead sprite and then fires event 18, which
                    // builds the outro screen.
                    case 55:
                        for (int ix = 0; ix < 30; ix++) {
                            if (SpriteBoard.sprites[ix] == null
                                    || !SpriteBoard.sprites[ix].isAlive()
                                    || SpriteBoard.sprites[ix].isDead())
                                continue;
                            SpriteBoard.sprites[ix].clearMotion();
                            SpriteBoard.sprites[ix].restFrame = -1;
                        }
                        fireEvent(18, -1);
                        break;
                    // When the briefing ends, mode 14 is set and the phase is reset to 0, so
                    // updateIntro() and renderScene() start from the camera pan.
                    case SCRIPT_BRIEFING:
                        GameState.mode = 14;
                        Camera.reset();
                        phase = 0;
                        GameState.setSceneTarget(-1, -1);
                        break;
                    // After script 64, event 73 makes the idle timer fire event 74 on the next
                    // free tick.
                    case 64:
                        fireEvent(73, -1);
                        break;
                    // Script 67 unfreezes every alive, unhidden sprite that chooseSprites() froze,
                    // then fires 19 and 8, which arms the 50 s timer for event 63.
                    case 67:
                        for (int ix = 0; ix < 30; ix++) {
                            if (SpriteBoard.sprites[ix] != null
                                    && SpriteBoard.sprites[ix].isAlive()
                                    && !SpriteBoard.sprites[ix].isHidden()) {
                                SpriteBoard.sprites[ix].body.setFrozen(false);
                            }
                        }
                        fireEvent(19, -1);
                        fireEvent(8, -1);
                        break;
                    // After script 74, event 49 arms a 60 s event timer.
                    case 74:
                        fireEvent(49, -1);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Process ongoing animation/timer steps
            switch (stepType) {
                // The pan starts on the first tick and lasts arg[3] seconds; for example, arg[3]
                // of 2 pans over 2000 ms.
                case STEP_PAN:
                    if (!stepStarted) {
                        // The briefing re-centres the view and pans to the focus sprite, so it
                        // needs focusSprite set.
                        if (getCurrentScript() == SCRIPT_BRIEFING) {
                            Camera.centerOn(Camera.viewW / 2, Camera.viewH / 2);
                            Camera.panTo(SpriteBoard.sprites[focusSprite].body, GameState.script[stepIndex][3] * 1000);
                        } else if (getCurrentScript() == 64) {
                            if (GameState.script[stepIndex][2] == -1) {
                                Camera.panTo(SpriteBoard.sprites[targetSprite].body, GameState.script[stepIndex][3] * 1000);
                            } else {
                                Camera.panTo(targetX, targetY, GameState.script[stepIndex][3] * 1000);
                            }
                        } else {
                            // arg[2] packs the column in the high byte and the row in the low
                            // byte; 0x0A05 gives column 10 and row 5, and an arg[2] of -1 gives
                            // column -1, which selects the fallback cell.
                            int targetColumn = GameState.script[stepIndex][2] >> 8;
                            int targetRow = GameState.script[stepIndex][2] & 255;

                            if (targetColumn == -1 || targetRow == -1) {
                                targetColumn = targetX;
                                targetRow = targetY;
                            }

                            Camera.panTo(targetColumn, targetRow, GameState.script[stepIndex][3] * 1000);
                        }

                        stepStarted = true;
                    }

                    // Start the hold timeout once the pan finishes.
                    if (stepStarted && Effects.timeLeft() < 0 && stepTimeLeft == -1) {
                        // The hold lasts arg[4] seconds when the row has a fifth entry, and
                        // otherwise 0, which lets the step end on the next check.
                        if (GameState.script[stepIndex].length > 4) {
                            stepTimeLeft = GameState.script[stepIndex][4] * 1000;
                        } else {
                            stepTimeLeft = 0;
                        }
                    }

                    // Hold the view until the timer expires.
                    if (stepTimeLeft >= 0) {
                        stepTimeLeft -= elapsed;

                        if (stepTimeLeft < 0) {
                            stepTimeLeft = 0;
                        }
                    }
                    break;

                case STEP_LOAD:
                    break;

                // Without a timer, waitTimer stays -1 and only stepDone can end a map step.
                case STEP_MAP:
                    if (waitTimer != -1) {
                        waitTimer -= elapsed;
                        if (waitTimer < 0)
                            waitTimer = 0;
                    }
                    break;

                // A place step with no arg[2] keeps -1 here and finishes only through stepDone.
                case STEP_PLACE:
                    if (stepTimeLeft != -1) {
                        stepTimeLeft -= elapsed;

                        if (stepTimeLeft < 0) {
                            stepTimeLeft = 0;
                        }
                    }
                    break;

                case STEP_ANIM:
                    // "> -1" rather than "!= -1", because an untimed anim step holds a negative
                    // multiple of 1000 (arg -1 gives -1000) and must not count down.
                    if (stepTimeLeft > -1) {
                        stepTimeLeft -= elapsed;

                        if (stepTimeLeft < 0) {
                            stepTimeLeft = 0;
                        }
                    }
                    break;

                case STEP_MOVE:
                    break;

                case STEP_SPEED:
                    break;

                // The countdown stops at 0, and isStepComplete() accepts 0, or stepDone, as done.
                case STEP_RECT:
                    if (stepTimeLeft != -1) {
                        stepTimeLeft -= elapsed;

                        if (stepTimeLeft < 0) {
                            stepTimeLeft = 0;
                        }
                    }
                    break;

                // In the intro, the camera is stepped each tick along with the hold timer.
                case STEP_SCENE:
                    switch (currentScript) {
                        case SCRIPT_INTRO:
                            // There is no -1 test here, because onSceneStep() always arms the
                            // timer in the intro.
                            stepTimeLeft -= elapsed;

                            if (stepTimeLeft < 0) {
                                stepTimeLeft = 0;
                            }
                            Camera.step(elapsed);
                            break;
                        case 55:
                            // The timer starts at 3000, so toggleCount starts at 15; at 2950 ms
                            // the quotient is 14, so the sound flips, and about 15 flips follow
                            // over the 3 s.
                            if (stepTimeLeft != -1) {
                                // flips the sound set every 200 ms
                                if (toggleCount != (int) stepTimeLeft / 200) {
                                    toggleCount = (int) stepTimeLeft / 200;
                                    soundToggle = !soundToggle;
                                    if (soundToggle) {
                                        SpriteBoard.soundSet.setEnabled(false);
                                    } else {
                                        SpriteBoard.soundSet.setEnabled(true);
                                    }
                                }
                                stepTimeLeft -= elapsed;

                                if (stepTimeLeft < 0) {
                                    stepTimeLeft = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                // A sequence step with a zero or negative arg[5] is accepted on the first check,
                // since the completion test is <= 0.
                case STEP_SEQUENCE:
                    if (stepTimeLeft != -1) {
                        stepTimeLeft -= elapsed;

                        if (stepTimeLeft < 0) {
                            stepTimeLeft = 0;
                        }
                    }
                    break;

                // The same target rule as in applyStep() applies: -2 means the secondary sprite
                // and any other non-negative value is a slot index.
                case STEP_WALK: {
                    // moves the walking sprites one tick further
                    int sprite = GameState.script[stepIndex][2];
                    if (sprite != -1) {
                        if (sprite == -2) {
                            sprite = secondarySprite;
                        }
                        SpriteBoard.sprites[sprite].stepWalk();
                        break;
                    }
                    // An arg[2] of -1 advances every existing slot.
                    for (int ix = 0; ix < 30; ix++) {
                        if (SpriteBoard.sprites[ix] != null) {
                            SpriteBoard.sprites[ix].stepWalk();
                        }
                    }
                    break;
                }

                case STEP_SHOW:
                    break;

                // A wait step of 0 seconds finishes on the first check.
                case STEP_WAIT:
                    if (stepTimeLeft != -1) {
                        stepTimeLeft -= elapsed;

                        if (stepTimeLeft < 0) {
                            stepTimeLeft = 0;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Each case reads its arguments from the current row, and a case may change stepType,
     * stepIndex or the table row itself, so update() and isStepComplete() see the result.
     */
    private static void applyStep() {
        // Called once when a new step starts executing.
        int targetColumn = 0;
        int targetRow = 0;

        switch (stepType) {
            case STEP_PAN:
                // arg[1] of -2 keeps the camera where it is; -1 saves the view-centre cell as the
                // fallback target; any other value snaps the camera to the packed cell at once.
                if (GameState.script[stepIndex][1] != -2) {
                    if (GameState.script[stepIndex][1] == -1) {
                        targetX = Screen.worldX(Camera.viewW / 2);
                        targetY = Screen.worldY(Camera.viewH / 2);
                    } else {
                        Camera.panTo(GameState.script[stepIndex][1] >> 8, GameState.script[stepIndex][1] & 255, 0L);
                    }
                }
                refreshPending = true;
                // When the camera is following a sprite, outside the briefing, the follow is
                // released and that sprite is set to animation 1.
                if (Camera.followMode != 0 && currentScript != SCRIPT_BRIEFING) {
                    int sprite = Camera.focusIndex;
                    Camera.clearFocus();
                    SpriteBoard.sprites[sprite].setAnim(1, true);
                    // In the intro, when the cell below the followed sprite is blocked, it plays
                    // animation 759, and that lower cell becomes the fallback pan target.
                    if (currentScript == SCRIPT_INTRO && SpriteBoard.isBlocked(SpriteBoard.sprites[sprite].body.x, SpriteBoard.sprites[sprite].body.y + 1, 1)) {
                        SpriteBoard.sprites[sprite].setAnim(759);
                        SpriteFrames.setFrame(sprite);
                        SpriteBoard.sprites[sprite].commit();
                        targetX = SpriteBoard.sprites[sprite].cellX;
                        targetY = SpriteBoard.sprites[sprite].cellY + 1;
                    }
                }
                break;

            case STEP_LOAD: {
                // arg[1] is a packed column and row; arg[2] and arg[3] are percentages of the view
                // size.
                int col = GameState.script[stepIndex][1] >> 8;
                int row = GameState.script[stepIndex][1] & 255;
                short pctX = GameState.script[stepIndex][2];
                short pctY = GameState.script[stepIndex][3];
                int viewCenterX = Camera.viewW / 2;
                int viewCenterY = Camera.viewH / 2;

                // Both percentages must be set, or the view centre is used; with viewW 240 and
                // pctX 25 the centre x becomes 240 * 25 / 100 = 60.
                if (pctX != -1 && pctY != -1) {
                    viewCenterX = (Camera.viewW * pctX) / 100;
                    viewCenterY = (Camera.viewH * pctY) / 100;
                }

                Camera.centerOn(viewCenterX, viewCenterY);
                Camera.panTo(col, row, 0L);
                // panActive marks that a load step placed the camera; the step itself waits for
                // stepDone.
                stepParam = GameState.script[stepIndex][4];

                panActive = true;

                // The intro raises blockingWait only until event 7 has completed.
                if (currentScript == SCRIPT_INTRO && !isBitSet(7)) {
                    blockingWait = true;
                }

                break;
            }

            case STEP_MAP:
                // Only the first four arguments are published; the map fields stay set until the
                // next step clears them to -1.
                mapX = GameState.script[stepIndex][1];
                mapY = GameState.script[stepIndex][2];
                mapDirection = GameState.script[stepIndex][3];
                mapSpeed = GameState.script[stepIndex][4];
                // Rows longer than six entries carry a timer in arg[5] and a jump row in arg[6];
                // shorter rows put the parameter in arg[5].
                if (GameState.script[stepIndex].length > 6) {
                    waitTimer = GameState.script[stepIndex][5] * 1000;
                    stepParam = GameState.script[stepIndex][6];
                } else {
                    stepParam = GameState.script[stepIndex][5];
                }
                break;

            case STEP_PLACE: {
                refreshPending = true;
                short firstArg;
                // an argument of -8 turns this step into a pan step
                if (GameState.script[stepIndex].length > 1 && (firstArg = GameState.script[stepIndex][1]) < 0 && firstArg == -8) {
                    refreshPending = true;
                    stepType = STEP_PAN;
                    // The new five-entry row replaces the original in GameState.script, so this
                    // step runs as a pan each later time it is reached, with arg[3] of 8 seconds
                    // and arg[4] of 1 second of hold.
                    GameState.script[stepIndex] = new short[5];
                    GameState.script[stepIndex][0] = stepType;
                    GameState.script[stepIndex][1] = -1;
                    GameState.script[stepIndex][2] = 11526;
                    GameState.script[stepIndex][3] = 8;
                    GameState.script[stepIndex][4] = 1;
                    // This returns before the flush at the end of applyStep(); update() starts the
                    // pan on its next tick because stepType is now STEP_PAN.
                    return;
                }
                // Without arg[2] the timer stays at -1, and only stepDone ends the step.
                if (GameState.script[stepIndex].length > 2) {
                    stepTimeLeft = GameState.script[stepIndex][2] * 1000;
                }
                break;
            }

            case STEP_DIAL: {
                // The message is tagged with Camera.focusIndex as its speaker, and arg[3] is
                // passed as the message's fourth argument.
                short text = GameState.script[stepIndex][1];

                // Script 61 replaces the message with one picked by SpriteBoard.choiceIndex 1 to 3.
                // Other values keep arg[1].
                if (currentScript == SCRIPT_BRIEFING) {
                    if (SpriteBoard.choiceIndex == 1) {
                        text = 268;
                    } else if (SpriteBoard.choiceIndex == 2) {
                        text = 261;
                    } else if (SpriteBoard.choiceIndex == 3) {
                        text = 258;
                    }
                } else if (currentScript == 67) {
                    Camera.setMode(-1);
                }
                Input.queueMessage(text, 0, -1, 0, GameState.script[stepIndex][3], Camera.focusIndex);

                // queue the following dialogue steps too, until the mode ends the chain
                int lookAhead = stepIndex;
                short nextType = stepType;
                short nextMode = stepMode;
                // For example, dial rows 5 and 6 with mode 0, then row 7 with mode 1, queue all
                // three messages and leave stepIndex at 7; a non-dial row stops the scan without
                // being queued.
                while (nextMode != 1 && nextType == STEP_DIAL) {
                    lookAhead++;
                    nextType = (short) (GameState.script[lookAhead][0] >> 8);
                    nextMode = (short) (GameState.script[lookAhead][0] & 255);
                    if (nextType == STEP_DIAL) {
                        Input.queueMessage(GameState.script[lookAhead][1], 0, -1, 0, GameState.script[lookAhead][3], Camera.focusIndex);
                        stepIndex = lookAhead;
                    }
                }

                // The step cannot finish until a key press clears this, even when the messages are
                // already visible.
                awaitingChoice = true;

                // This tests the last queued dial row, since stepIndex was moved to it.
                if (GameState.script[stepIndex][1] == 279) {
                    triggerEvent(45);
                }
                break;
            }

            case STEP_ANIM: {
                // Starts an animation, then begins the hold timer.
                refreshPending = true;
                // arg[2] of 3 gives 3000 ms; arg[2] of -1 gives -1000, which marks the step as
                // untimed.
                stepTimeLeft = GameState.script[stepIndex][2] * 1000;
                boolean timed = true;

                if (stepTimeLeft < 0) {
                    timed = false;
                }

                // In the briefing the animation goes to focusSprite rather than to arg[3].
                if (GameState.script[stepIndex][3] != -1) {
                    int sprite;
                    if (getCurrentScript() == SCRIPT_BRIEFING)
                        sprite = focusSprite;
                    else
                        sprite = GameState.script[stepIndex][3];
                    SpriteBoard.sprites[sprite].setAnim(GameState.script[stepIndex][1], timed);

                    if (!timed) {
                        // An untimed animation has its body motion stopped at once.
                        SpriteBoard.sprites[sprite].body.motion.stop();
                    }
                } else {
                    // With arg[3] of -1, every existing slot gets the animation, whether alive or
                    // not.
                    for (int ix = 0; ix < 30; ix++) {
                        if (SpriteBoard.sprites[ix] != null)
                            SpriteBoard.sprites[ix].setAnim(GameState.script[stepIndex][1], timed);
                    }
                }
                break;
            }

            case STEP_MOVE: {
                refreshPending = true;
                // The packed cell uses the same high byte for the column and low byte for the row
                // as the pan targets.
                int col = GameState.script[stepIndex][1] >> 8;
                int row = GameState.script[stepIndex][1] & 255;

                // A row with arg[2] moves only that sprite.
                if (GameState.script[stepIndex].length > 2) {
                    short sprite = GameState.script[stepIndex][2];
                    SpriteBoard.sprites[sprite].setPosition(col, row);
                } else {
                    // Without arg[2], the sprites are placed in index order, skipping empty,
                    // not-alive and dead slots and the camera's focus sprite, up to 30, or up to
                    // 10 in script 55.
                    int totalSprites = 30;

                    if (getCurrentScript() == 55)
                        totalSprites = 10;

                    for (int ix = 0; ix < 30; ix++) {
                        if (SpriteBoard.sprites[ix] == null
                                || !SpriteBoard.sprites[ix].isAlive()
                                || SpriteBoard.sprites[ix].isDead()
                                || ix == Camera.focusIndex)
                            continue;
                        SpriteBoard.sprites[ix].setPosition(col, row);
                        totalSprites--;
                        if (totalSprites == 0)
                            break;
                    }
                }
                break;
            }

            case STEP_SPEED:
                refreshPending = true;
                // Both branches read arg[3], so a speed row carries at least four entries.
                if (GameState.script[stepIndex].length > 2 && GameState.script[stepIndex][2] != -1) {
                    short sprite = GameState.script[stepIndex][2];
                    SpriteBoard.sprites[sprite].clearMotion();
                    SpriteBoard.sprites[sprite].setSpeed(GameState.script[stepIndex][1]);
                    SpriteFrames.setFrame(sprite);
                    SpriteBoard.sprites[sprite].commit();
                    // Any arg[3] other than -1 makes the default frame the sprite's rest frame
                    // after the speed change.
                    if (GameState.script[stepIndex][3] != -1) {
                        SpriteBoard.sprites[sprite].restFrame = SpriteBoard.sprites[sprite].defaultFrame;
                    }
                } else {
                    // The same selection and the 30 or 10 limit apply as in the move step.
                    int totalSprites = 30;
                    if (getCurrentScript() == 55)
                        totalSprites = 10;
                    for (int ix = 0; ix < 30; ix++) {
                        if (SpriteBoard.sprites[ix] == null
                                || !SpriteBoard.sprites[ix].isAlive()
                                || SpriteBoard.sprites[ix].isDead()
                                || ix == Camera.focusIndex)
                            continue;
                        SpriteBoard.sprites[ix].clearMotion();
                        SpriteBoard.sprites[ix].setSpeed(GameState.script[stepIndex][1]);
                        SpriteFrames.setFrame(ix);
                        SpriteBoard.sprites[ix].commit();
                        if (GameState.script[stepIndex][3] != -1) {
                            SpriteBoard.sprites[ix].restFrame = SpriteBoard.sprites[ix].defaultFrame;
                        }
                        totalSprites--;
                        if (totalSprites == 0)
                            break;
                    }
                }
                break;

            case STEP_RECT: {
                // while the intro is resumed, steps before the saved position are skipped
                if (currentScript == SCRIPT_INTRO && (savedIndex != -1 || stepIndex < returnIndex)) {
                    // Skipping applies the next row recursively, so a run of skipped rect steps
                    // nests one applyStep() call per row, and each call can flush on its own.
                    stepIndex++;
                    loadStepType();
                    applyStep();
                    // savedIndex is cleared after the recursion, so only the first resumed rect
                    // step sees it set.
                    savedIndex = -1;
                    break;
                }
                // With arg[1] of -1 the target stays at column 0 and row 0.
                if (GameState.script[stepIndex][1] != -1) {
                    targetColumn = GameState.script[stepIndex][1] >> 8;
                    targetRow = GameState.script[stepIndex][1] & 255;
                }
                short rectType = GameState.script[stepIndex][2];
                // Type -6 snaps the camera to the target cell and stops the sound player.
                if (rectType == -6) {
                    Camera.panTo(targetColumn, targetRow, 0L);
                    SoundPlayer.stop();
                    refreshPending = true;
                } else if (rectType == -13) {
                    SpriteBoard.drawSpriteRect(-13, SpriteBoard.sprites[primarySprite].body.x, SpriteBoard.sprites[primarySprite].body.y + 2, SpriteBoard.sprites[primarySprite].body.w, SpriteBoard.sprites[primarySprite].body.h - 2, false);
                    SpriteBoard.drawSpriteRect(-13, SpriteBoard.sprites[secondarySprite].body.x, SpriteBoard.sprites[secondarySprite].body.y + 2, SpriteBoard.sprites[secondarySprite].body.w, SpriteBoard.sprites[secondarySprite].body.h - 2, false);
                } else {
                    // Any other type draws a 12 by 12 rectangle at the target cell.
                    SpriteBoard.drawSpriteRect(rectType, targetColumn, targetRow, 12, 12, true);
                }

                // Only rows with arg[3] get a timer; the others finish on the first check.
                if (GameState.script[stepIndex].length > 3) {
                    stepTimeLeft = GameState.script[stepIndex][3] * 1000;
                    refreshPending = true;
                }
                break;
            }

            case STEP_SCENE:
                // Intro and script 55 rows set their own timers; in any other script nothing is
                // set here.
                onSceneStep();
                break;

            case STEP_SEQUENCE: {
                refreshPending = true;
                // arg[2], arg[3] and arg[4] are the three sequence values, and the body is rewound
                // so the sequence starts from its beginning.
                short sprite = GameState.script[stepIndex][1];
                short first = GameState.script[stepIndex][2];
                short second = GameState.script[stepIndex][3];
                short third = GameState.script[stepIndex][4];
                // arg[5] is required even when its hold is 0.
                stepTimeLeft = GameState.script[stepIndex][5] * 1000;
                if (sprite != -1) {
                    SpriteFrames.setSequence(sprite, first, second, third);
                    SpriteBoard.sprites[sprite].body.rewind();
                    break;
                }
                // With arg[1] of -1, only visible sprites get the sequence.
                for (int ix = 0; ix < 30; ix++) {
                    if (SpriteBoard.sprites[ix] != null && SpriteBoard.sprites[ix].isVisible()) {
                        SpriteFrames.setSequence(ix, first, second, third);
                        SpriteBoard.sprites[ix].body.rewind();
                    }
                }
                break;
            }

            case STEP_WALK: {
                // sends sprites walking to a cell
                refreshPending = true;
                int col = GameState.script[stepIndex][1] >> 8;
                int row = GameState.script[stepIndex][1] & 255;
                // The walk speed is set before walkTo(), so the new path uses it.
                short walkSpeed = GameState.script[stepIndex][3];
                int sprite = GameState.script[stepIndex][2];
                if (sprite != -1) {
                    if (sprite == -2) {
                        sprite = secondarySprite;
                    }
                    SpriteBoard.sprites[sprite].setWalkSpeed(walkSpeed);
                    SpriteBoard.sprites[sprite].walkTo(col, row);
                    // An optional arg[4] of 1 makes the camera follow the walking sprite.
                    if (GameState.script[stepIndex].length > 4 && GameState.script[stepIndex][4] == 1) {
                        Camera.setFollowMode((short) 1);
                        Camera.focusIndex = sprite;
                    }
                    break;
                }
                // With arg[2] of -1, every existing sprite walks to the same cell at the same
                // speed.
                for (int ix = 0; ix < 30; ix++) {
                    if (SpriteBoard.sprites[ix] != null) {
                        SpriteBoard.sprites[ix].setWalkSpeed(walkSpeed);
                        SpriteBoard.sprites[ix].walkTo(col, row);
                    }
                }
                break;
            }

            case STEP_SHOW:
                // The step then waits for an event to set stepDone.
                SpriteBoard.setState(GameState.script[stepIndex][1], GameState.script[stepIndex][2], true);
                break;

            case STEP_WAIT:
                stepTimeLeft = GameState.script[stepIndex][1] * 1000;
                // A wait step never flushes effects, whether on entry or on completion.
                refreshPending = false;
                Camera.clearFocus();
                Camera.lockX = -1;
                break;

            case STEP_CHOICE:
                // Only an arg[1] of 1 is passed on to setChoice().
                if (GameState.script[stepIndex][1] == 1) {
                    SpriteBoard.setChoice(GameState.script[stepIndex][1]);
                }
                // The id returned by the first queueMessage() is kept in pendingResult and passed to
                // the second call.
                pendingResult = Input.queueMessage(0xA3, 0, -1, 2, 0);
                Input.queueMessage(pendingResult, GameState.script[stepIndex][2]);
                break;

            case STEP_PAUSE:
                // blocks the thread for the given seconds while the clock is suspended
                stepTimeLeft = GameState.script[stepIndex][1] * 1000;
                // The game clock is suspended around the sleep, so the paused seconds do not count
                // as elapsed time; the whole caller, whether update() or setCurrentScript(),
                // blocks for arg[1] seconds.
                GameState.suspendClock();
                try {
                    Thread.sleep(stepTimeLeft);
                } catch (Exception _ex) {
                }
                GameState.resumeClock();
                refreshPending = true;
                // After an intro pause, sprite 1 becomes the focus at (12, 23), the camera snaps
                // to it, and it plays animation 656.
                if (currentScript == SCRIPT_INTRO) {
                    Camera.focusIndex = 1;
                    SpriteBoard.sprites[1].setPosition(12, 23);
                    Camera.panTo(SpriteBoard.sprites[1].body, 0L);
                    SpriteBoard.sprites[1].setAnim(656);
                    SpriteFrames.setFrame(1);
                    SpriteBoard.sprites[1].commit();
                }
                break;
        }

        // Effects are flushed once the step has been applied, unless the step cleared the flag or
        // returned early.
        if (refreshPending)
            Effects.flushEffects();
    }

    /**
     * Returns true if the current step has completed and the next should begin.
     */
    private static boolean isStepComplete() {

        // Cases that break instead of returning fall through to the final false.
        switch (stepType) {
            case STEP_PAN:
                int targetRow = 0;

                // A pan is complete only after it has started, its effect time has run out and its
                // hold has counted down to exactly 0.
                if (stepStarted && Effects.timeLeft() < 0 && stepTimeLeft == 0) {
                    if (currentScript != SCRIPT_BRIEFING && currentScript != 64) {
                        int targetColumn = GameState.script[stepIndex][2] >> 8;
                        targetRow = GameState.script[stepIndex][2] & 255;

                        if (targetColumn == -1 || targetRow == -1) {
                            targetColumn = targetX;
                            targetRow = targetY;
                        }
                        // Outside the briefing and script 64, the camera is re-centred and snapped
                        // to the final target, so the next step starts from an exact cell.
                        Camera.centerOn(Camera.viewW / 2, Camera.viewH / 2);
                        Camera.panTo(targetColumn, targetRow, 0L);
                    }
                    return true;
                }
                break;
            case STEP_LOAD:
                return stepDone;
            case STEP_MAP:
                // An expired map timer takes arg[6] as the next row; otherwise only an event can
                // end the map step.
                if (waitTimer == 0) {
                    jumpTarget = GameState.script[stepIndex][6];
                    return true;
                }
                return stepDone;
            case STEP_PLACE: {
                // Finish when the hold timer expires or an event sets stepDone.
                boolean done;
                if (stepTimeLeft == 0) {
                    done = true;
                } else {
                    done = stepDone;
                }

                if (done) {
                    // On completion the view is re-centred and snapped to the focus sprite, when
                    // there is one.
                    Camera.centerOn(Camera.viewW / 2, Camera.viewH / 2);
                    if (Camera.focusIndex != -1)
                        Camera.panTo(SpriteBoard.sprites[Camera.focusIndex].body, 0L);
                }
                return done;
            }
            case STEP_DIAL:
                // Wait until no key or pointer is held and no choice is pending.
                if (Input.keyHeld || awaitingChoice || Input.isPointerDown()) {
                    if (Input.keyHeld && awaitingChoice) {
                        awaitingChoice = false;

                        // Dismissing message 260 also fires event 82, which advances the scene.
                        if (Input.lastMessage() == 260) {
                            fireEvent(82, -1);
                        }
                    }
                    break;
                }

                // In the briefing with no focus sprite, the overlay is in use, and forcing mode 1
                // ends the script after this dialogue.
                if (currentScript == SCRIPT_BRIEFING && focusSprite == -1) {
                    stepMode = 1;
                }

                // The sequence is: a key press clears awaitingChoice, and on a later tick with no
                // key or pointer held the step completes.
                return true;
            case STEP_ANIM:
                // A finished timed animation has its sprite's motion cleared when arg[4] is 0, so
                // arg[4] of 1 keeps the sprite moving.
                if (stepTimeLeft == 0) {
                    if (GameState.script[stepIndex][3] != -1) {
                        int sprite = GameState.script[stepIndex][3];
                        if (currentScript == SCRIPT_BRIEFING)
                            sprite = focusSprite;
                        if (GameState.script[stepIndex][4] == 0)
                            SpriteBoard.sprites[sprite].clearMotion();
                    } else {
                        for (int ix = 0; ix < 30; ix++) {
                            if (SpriteBoard.sprites[ix] != null) {
                                if (GameState.script[stepIndex][4] == 0) {
                                    SpriteBoard.sprites[ix].clearMotion();
                                }
                            }
                        }
                    }
                    return true;
                }
                // An untimed animation is judged by the body's motion state rather than by the
                // timer.
                if (stepTimeLeft < 0) {
                    if (GameState.script[stepIndex][3] != -1) {
                        int sprite;
                        if (currentScript == SCRIPT_BRIEFING)
                            sprite = focusSprite;
                        else
                            sprite = GameState.script[stepIndex][3];
                        if (!SpriteBoard.sprites[sprite].body.motion.isStopped())
                            return true;
                        return false;
                    } else {
                        // only the first existing sprite is checked
                        for (int ix = 0; ix < 30; ix++) {
                            if (SpriteBoard.sprites[ix] != null) {
                                if (!SpriteBoard.sprites[ix].body.motion.isStopped())
                                    return true;
                                return false;
                            }
                        }
                    }
                }
                break;
            case STEP_MOVE:
                return true;
            case STEP_SPEED:
                return true;
            case STEP_RECT:
                // A rect step without a timer holds -1 here, so it finishes on the first check.
                if (stepTimeLeft > 0 && !stepDone)
                    return false;
                // For script 67, the two sprites become each other's partner and get animations
                // 915 and 926, assigned by the secondary sprite's facing.
                if (currentScript == 67) {
                    SpriteBoard.sprites[secondarySprite].partner = primarySprite;
                    SpriteBoard.sprites[primarySprite].partner = secondarySprite;
                    if (SpriteBoard.sprites[secondarySprite].getFacing() == 1) {
                        SpriteBoard.sprites[secondarySprite].setAnim(915);
                        SpriteBoard.sprites[primarySprite].setAnim(926);
                    } else {
                        SpriteBoard.sprites[secondarySprite].setAnim(926);
                        SpriteBoard.sprites[primarySprite].setAnim(915);
                    }
                    SpriteFrames.setFrame(secondarySprite);
                    SpriteFrames.setFrame(primarySprite);
                    SpriteBoard.sprites[secondarySprite].commit();
                    SpriteBoard.sprites[primarySprite].commit();
                }
                return true;
            case STEP_SCENE:
                switch (currentScript) {
                    case SCRIPT_INTRO:
                        // The intro scene ends when its hold reaches 0: the start focus is
                        // restored and sprite 0 rests on animation 30.
                        if (stepTimeLeft == 0) {
                            Camera.focusStart();
                            SpriteBoard.sprites[0].clearMotion();
                            SpriteBoard.sprites[0].setAnim(30);
                            SpriteFrames.setFrame(0);
                            SpriteBoard.sprites[0].commit();
                            SpriteBoard.sprites[0].restFrame = SpriteBoard.sprites[0].defaultFrame;
                            return true;
                        }
                        break;
                    case 55:
                        // The end of script 55's scene re-enables the sound, spawns group 29, and
                        // gives living visible sprites animation 27.
                        if (stepTimeLeft == 0) {
                            soundToggle = false;
                            SpriteBoard.soundSet.setEnabled(true);
                            SpriteBoard.spawnGroup(29);
                            for (int ix = 0; ix < 30; ix++) {
                                if (SpriteBoard.sprites[ix] == null
                                        || !SpriteBoard.sprites[ix].isAlive()
                                        || SpriteBoard.sprites[ix].isDead()
                                        || !SpriteBoard.sprites[ix].isVisible()) {
                                    continue;
                                }
                                SpriteBoard.sprites[ix].setAnim(27, true);
                            }
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            case STEP_SEQUENCE:
                // A sequence step is done once the timer reaches 0 or goes below it.
                if (stepTimeLeft <= 0) {
                    return true;
                }
                return false;
            case STEP_WALK: {
                // done once the walking sprites have no distance left
                int sprite = GameState.script[stepIndex][2];
                if (sprite != -1) {
                    if (sprite == -2) {
                        sprite = secondarySprite;
                    }
                    // A single walker is done once its body has no pending x or y distance, and it
                    // then switches to animation 1.
                    if (SpriteBoard.sprites[sprite].body.pendingX == 0 && SpriteBoard.sprites[sprite].body.pendingY == 0) {
                        SpriteBoard.sprites[sprite].setAnim(1, true);
                        return true;
                    }
                    break;
                }
                // With every sprite walking, the step ends as soon as any one existing sprite has
                // no pending distance; animation 1 is set on all of them on each check.
                boolean arrived = false;
                for (int ix = 0; ix < 30; ix++) {
                    if (SpriteBoard.sprites[ix] != null) {
                        SpriteBoard.sprites[ix].setAnim(1, true);
                        if (SpriteBoard.sprites[ix].body.pendingX == 0 && SpriteBoard.sprites[ix].body.pendingY == 0) {
                            arrived = true;
                        }
                    }
                }
                if (arrived) {
                    for (int ix = 0; ix < 30; ix++) {
                        if (SpriteBoard.sprites[ix] != null) {
                            SpriteBoard.sprites[ix].setAnim(1, true);
                        }
                    }
                }
                return arrived;
            }
            case STEP_SHOW:
                return stepDone;
            case STEP_WAIT:
                // A wait step is done at 0 or below, so a timer of 0 finishes at once.
                if (stepTimeLeft <= 0) {
                    return true;
                }
                return false;
            case STEP_CHOICE:
                // At the end of an intro choice step, sprites 0 and 1 are moved to fixed cells.
                if (stepDone && currentScript == SCRIPT_INTRO) {
                    SpriteBoard.sprites[1].setPosition(20, 23);
                    SpriteBoard.sprites[1].setAnim(0, true);
                    SpriteBoard.sprites[0].clearMotion();
                    SpriteBoard.sprites[0].restFrame = -1;
                    SpriteBoard.sprites[0].setPosition(4, 14);
                }

                // A choice step has no timer, so only an event can end it.
                return stepDone;
            case STEP_PAUSE:
                // The pause already happened inside applyStep(), so the step is done on its first
                // check.
                return true;
        }

        return false;
    }

    // Loads the step type and mode from the current step's first entry
    private static void loadStepType() {
        // For example, a first entry of 0x0B01 gives type 11 (walk) and mode 1.
        stepType = (short) (GameState.script[stepIndex][0] >> 8);
        stepMode = (short) (GameState.script[stepIndex][0] & 255);
    }

    /**
     * The return value is true from the time a script is set until it ends, including while its
     * start is deferred.
     */
    public static boolean isScriptRunning() {
        return currentScript != -1;
    }

    /**
     * This interrupts the running script and runs script 51, whose completion resumes the intro at
     * the saved row.
     */
    public static void suspend() {
        // A running map timer means the saved position is the map step's jump row arg[6], not the
        // map step itself.
        if (waitTimer != -1) {
            savedIndex = GameState.script[stepIndex][6];
        } else {
            savedIndex = stepIndex;
        }

        // The indices are cleared before script 51 is set, so the previous script's step state
        // cannot carry over.
        clearIndices();
        setCurrentScript(51);
    }

    /**
     * Bit 19 (0x80000) is cleared so that event 19 can be marked again, and script 55 then begins.
     */
    public static void beginEncounter() {
        completedBits0 &= ~0x80000L;
        setCurrentScript(55);
    }

    /**
     * Without a focus sprite, overlay 0 is started on frame 11 and used in its place by the
     * briefing and the renders.
     */
    public static void beginBriefing() {
        choiceMade = false;
        if (focusSprite == -1) {
            SpriteBoard.overlays[0].setFrame(11);
            SpriteBoard.overlays[0].start();
            SpriteBoard.overlays[0].resetOverlay();
        }
        setCurrentScript(SCRIPT_BRIEFING);
    }

    /* Picks a primary and a facing-opposite secondary sprite, places them and starts script 67. */
    private static void chooseSprites() {
        // The camera focus is released first, so the camera does not follow the sprites while they
        // are repositioned.
        if (Camera.focusIndex != -1) {
            Camera.clearFocus();
        }

        spawnPending = false;
        completedBits0 &= ~0x80000L;

        // The current primary sprite is kept when it is still alive and not dead; otherwise the
        // first alive, not-dead, visible slot is taken, and the primary is put on (10, 26) either
        // way.
        if (primarySprite == -1 || SpriteBoard.sprites[primarySprite] == null || SpriteBoard.sprites[primarySprite].isDead() || !SpriteBoard.sprites[primarySprite].isAlive()) {
            for (int ix = 0; ix < 30; ix++) {
                if (SpriteBoard.sprites[ix] == null
                        || SpriteBoard.sprites[ix].isDead()
                        || !SpriteBoard.sprites[ix].isAlive()
                        || !SpriteBoard.sprites[ix].isVisible()) {
                    continue;
                }
                primarySprite = ix;
                SpriteBoard.sprites[primarySprite].clearMotion();
                SpriteBoard.sprites[primarySprite].setLocked(false);
                SpriteBoard.sprites[primarySprite].setPosition(10, 26);
                SpriteBoard.sprites[primarySprite].setAnim(0, true);
                SpriteBoard.sprites[primarySprite].setFlag(9992, false);
                SpriteBoard.sprites[primarySprite].setFlag(9993, false);
                SpriteBoard.sprites[primarySprite].restFrame = -1;
                break;
            }
        } else {
            SpriteBoard.sprites[primarySprite].clearMotion();
            SpriteBoard.sprites[primarySprite].setPosition(10, 26);
            SpriteBoard.sprites[primarySprite].setAnim(0, true);
            SpriteBoard.sprites[primarySprite].setFlag(9992, false);
            SpriteBoard.sprites[primarySprite].setFlag(9993, false);
            SpriteBoard.sprites[primarySprite].restFrame = -1;
        }

        // Facing 0 selects facing 1; any other facing selects 0.
        int oppositeFacing = SpriteBoard.sprites[primarySprite].getFacing() == 0 ? 1 : 0;

        // Takes the first sprite facing the other way as secondary and freezes the rest.
        for (int i = 0; i < 30; i++) {
            if (SpriteBoard.sprites[i] == null
                    || !SpriteBoard.sprites[i].isAlive()
                    || SpriteBoard.sprites[i].isHidden())
                continue;
            // A secondary is picked only while secondarySprite is still -1, so reset() or
            // resetState() must run before a fresh pick.
            if (SpriteBoard.sprites[i].getFacing() == oppositeFacing
                    && SpriteBoard.sprites[i].isVisible()
                    && !SpriteBoard.sprites[i].isDead()
                    && secondarySprite == -1) {
                secondarySprite = i;
            } else if (i != primarySprite) {
                SpriteBoard.sprites[i].body.setFrozen(true);
            }
        }

        // When no secondary sprite is found, nothing is placed and script 67 does not start.
        if (secondarySprite != -1) {
            SpriteBoard.sprites[secondarySprite].clearMotion();
            SpriteBoard.sprites[secondarySprite].setPosition(17, 27);
            SpriteBoard.sprites[secondarySprite].setAnim(1, true);
            SpriteBoard.sprites[secondarySprite].setFlag(9992, false);
            SpriteBoard.sprites[secondarySprite].setFlag(9993, false);
            SpriteBoard.sprites[secondarySprite].restFrame = -1;

            SpriteBoard.sprites[secondarySprite].setLocked(false);
            // The camera snaps near the pair before script 67 starts.
            Camera.panTo(11, 29, 0L);
            setCurrentScript(67);
        }
    }

    /**
     * While script 67 runs, the primary sprite is kept fixed and this call has no effect.
     */
    public static void setPrimarySprite(int nextPlayer) {
        if (currentScript != 67) {
            primarySprite = nextPlayer;
        }
    }

    /**
     * This sets the timer for a scene step; only the intro and script 55 have one.
     */
    private static void onSceneStep() {
        switch (currentScript) {
            case SCRIPT_INTRO:
                // The intro uses arg[1] seconds, releases the camera focus, and starts animation 8
                // on sprites 1 to 4.
                stepTimeLeft = GameState.script[stepIndex][1] * 1000;
                Camera.focusRelease();

                for (int ix = 1; ix < 5; ix++) {
                    SpriteBoard.sprites[ix].setAnim(8, true);
                }
                break;
            case 55:
                // Script 55 always uses 3 s and starts the sound toggling from a known state.
                stepTimeLeft = 3 * 1000;
                refreshPending = true;
                soundToggle = true;
                toggleCount = (int) stepTimeLeft / 200;
                break;
            default:
                break;
        }
    }

    /**
     * Phase 0 waits for the camera pan. Phases 1 and 2 each last 1 s. Phase 4 waits for input in
     * handleKey() or handlePointer().
     */
    public static void updateIntro(long elapsed) {
        // The overlay animates only when it is standing in for a focus sprite.
        if (focusSprite == -1) {
            SpriteBoard.overlays[0].update(elapsed);
        }

        switch (phase) {
            // With 40 ms ticks, phases 1 and 2 each last about 25 ticks.
            case 0:
                Camera.tick(elapsed);
                if (Camera.isPanning() == false) {
                    phase = 1;
                    phaseTimer = 1000;
                    // The end of the pan sets SpriteBoard flag 15 and starts the 1 s timer.
                    SpriteBoard.setFlag(15, true);
                }
                break;
            case 1:
                if ((phaseTimer -= elapsed) <= 0) {
                    phase = 2;
                    phaseTimer = 1000;
                }
                break;
            case 2:
                if ((phaseTimer -= elapsed) <= 0) {
                    phase = 4;
                }
                break;
            case 3:
                if ((phaseTimer -= elapsed) <= 0) {
                    phase = 4;
                }
                break;
            case 4:
                // Phase 4 keeps setting scene target 21 on every tick until a key handler leaves
                // the screen.
                GameState.setSceneTarget(21, -1);
                break;
            default:
                break;
        }

        // The scene advances on every call, whatever the phase.
        GameState.tickScene();
    }

    /**
     * Only key codes 4, 5 and 14 in phase 4 are acted on; they request a skip and finish the
     * outro.
     */
    public static void handleKey(int keyCode) {
        if (phase == 4) {
            switch (keyCode) {
                case 4:
                case 5:
                case 14:
                    GameState.skipRequested = true;
                    GameState.finishOutro();
                    break;
                default:
                    break;
            }
        }
    }

    public static void renderScene(Graphics g) {
        short start = 0;
        short height = 0;
        short size = 0;
        // The shadow size comes from the focus sprite's body, or from entries 1 to 3 of the
        // overlay's bounds.
        if (focusSprite != -1) {
            start = SpriteBoard.sprites[focusSprite].body.shadowStart;
            height = SpriteBoard.sprites[focusSprite].body.shadowHeight;
            size = SpriteBoard.sprites[focusSprite].body.shadowSize;
        } else {
            start = SpriteBoard.overlays[0].getBounds()[1];
            height = SpriteBoard.overlays[0].getBounds()[2];
            size = SpriteBoard.overlays[0].getBounds()[3];
        }

        // Phases 2 to 4 draw the shadow under the scene, and phase 4 adds text 0x10B at the
        // horizontal centre, a quarter of the way down, then image 21 and the outro.
        switch (phase) {
            case 0:
                if (Camera.visible || focusSprite == -1) {
                    GameState.drawScene(g);
                }
                Camera.draw(g);
                break;
            case 1:
                GameState.drawScene(g);
                break;
            case 2:
                GameState.drawScene(g);
                drawShadow(g, start, height, size);
                break;
            case 3:
                GameState.drawScene(g);
                drawShadow(g, start, height, size);
                break;

            case 4:
                GameState.drawScene(g);
                drawShadow(g, start, height, size);
                Effects.drawText(g, 0x10B, Screen.width() / 2, Screen.height() / 4, 3);
                g.setClip(0, 0, Screen.width(), Screen.height());
                g.drawImage(GameState.images[21], GameState.outroX, GameState.outroEnd - GameState.outroX, 3);
                GameState.drawOutro(g, GameState.outroEnd - GameState.outroX);
                break;
            default:
                break;
        }

        // The focus sprite or the overlay is drawn last, over everything else.
        if (focusSprite != -1) {
            Screen.drawBody(g, SpriteBoard.sprites[focusSprite].body);
        } else {
            SpriteBoard.overlays[0].render(g, Screen.width() / 2, Screen.height() / 2);
        }
    }

    /**
     * Fills a band 2 * size wide from the top of the screen down to start + 3/4 of size, then an
     * ellipse of that height centred on that edge. Size 20, start 50 and height 10 give a band 40
     * wide and 65 tall, and an ellipse from 60 to 70.
     */
    private static void drawShadow(Graphics g, short start, short height, short size) {
        g.setColor(10296);
        Screen.fillBand(g, Screen.width() / 2 - size, 0, size * 2, start + (size * 3 / 4));
        g.setColor(98976);
        g.fillArc(Screen.width() / 2 - size, start + (size * 3 / 4) - (height / 2), size * 2, height, 0, 360);
    }

    /**
     * The result is also true after the briefing script has finished, while mode 14 is still set.
     */
    public static boolean isBriefing() {
        return currentScript == SCRIPT_BRIEFING || GameState.mode == 14;
    }

    /**
     * The outro skips phases 1 to 3 and goes from the pan straight to phase 4, setting SpriteBoard
     * flag 11 when the pan ends.
     */
    public static void updateOutro(long elapsed) {
        switch (phase) {
            case 0:
                Camera.tick(elapsed);
                if (Camera.isPanning() == false) {
                    phase = 4;
                    SpriteBoard.setFlag(11, true);
                }
                break;
            case 4:
                if (GameState.introDone == false) {
                    GameState.setSceneTarget(21, -1);
                }

                GameState.tickScene();
                break;
            default:
                break;
        }

        // The game keeps ticking under the outro in every phase.
        GameState.tickGame(elapsed, 0);
    }

    /**
     * Pointer input counts only in phase 4, and the frame is ended for each pointer event in that
     * phase.
     */
    public static void handlePointer(int x, int y, int key) {
        if (phase == 4) {
            GameState.setPointer(x, y);

            switch (key) {
                case 4:
                case 5:
                case 14:
                    // Leaving for play needs introDone to be false; the title image and screen
                    // cache are dropped, event 19 is marked, the sprites are cleared, and the
                    // scene target becomes 13, 22.
                    if (GameState.introDone == false) {
                        GameState.mode = GameState.MODE_PLAY;
                        titleImage = null;
                        Screen.clearCache();
                        fireEvent(19, -1);
                        SpriteBoard.clearSprites();
                        GameState.setSceneTarget(13, 22);
                    }
                    break;
                default:
                    break;
            }

            GameState.endFrame();
        }
    }

    /**
     * Phase 0 draws the scene only while the camera is visible; phase 4 draws the title image that
     * event 18 loaded, and then the outro.
     */
    public static void renderOutro(Graphics g) {
        switch (phase) {
            case 0:
                if (Camera.visible) {
                    GameState.drawScene(g);
                }
                Camera.draw(g);
                break;
            case 4:
                GameState.drawTitleImage(g, titleImage);
                GameState.drawOutro(g, GameState.outroEnd - GameState.outroX);
                break;
            default:
                break;
        }
    }

}
