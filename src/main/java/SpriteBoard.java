/**
 * The sprites on the board: 0 is the player, 1 to 4 take part in the intro, and the slots from
 * nextSpawn on are filled as sprites spawn. The board is COLS by ROWS cells.
 */
final class SpriteBoard {

    static final int COLS = 46;
    static final int ROWS = 30;
    private static final int FIRST_SPAWN = 5;
    private static final int GROUP_SIZE = 2;    // sprites spawnGroup() places

    public static Sprite[] sprites;
    public static Overlay[] overlays;
    public static SoundSet soundSet;
    public static int nextSpawn;
    public static int choiceIndex;
    static int[] order;                          // drawing order, top row first
    private static int flags;                    // board flags set by setFlag()

    // Builds the board: the player and the intro's four sprites in a row near the bottom, where
    // event 0 picks them up, and the spawn slots empty.
    static void load() {
        sprites = new Sprite[30];
        order = new int[30];
        for (int i = 0; i < 30; i++) {
            sprites[i] = new Sprite(i, i < FIRST_SPAWN ? Sprite.ALIVE : Sprite.GONE);
            sprites[i].setPosition(2 + i, ROWS - 2);
            order[i] = i;
        }
        overlays = new Overlay[] {new Overlay()};
        soundSet = new SoundSet();
        nextSpawn = FIRST_SPAWN;
        choiceIndex = 0;
        flags = 0;
        refreshLayout();
    }

    // Every sprite stops and rests on animation 0, free to move again.
    public static void resetSprites() {
        for (int i = 0; i < 30; i++) {
            sprites[i].clearMotion();
            sprites[i].setAnim(0, true);
            sprites[i].restFrame = -1;
            sprites[i].body.setFrozen(false);
            sprites[i].setLocked(false);
        }
    }

    public static void setFlag(int flag, boolean on) {
        if (on)
            flags |= 1 << flag;
        else
            flags &= ~(1 << flag);
    }

    static int flags() {
        return flags;
    }

    public static boolean isSpawned(int sprite) {
        return sprites[sprite] != null && sprites[sprite].isAlive();
    }

    // Gives the sprite a state (see Sprite); locked holds it where it stands.
    public static void setState(int sprite, int state, boolean locked) {
        sprites[sprite].state = state;
        sprites[sprite].setLocked(locked);
        spawnNext();
        refreshLayout();
    }

    /**
     * Accepts count slots from first when they all lie on the board and are in state from; they
     * then take state to.
     */
    public static boolean tryPlaceGroup(int count, int first, int from, int to) {
        if (first < 0 || first + count > sprites.length)
            return false;
        for (int i = first; i < first + count; i++) {
            if (sprites[i].state != from)
                return false;
        }
        for (int i = first; i < first + count; i++)
            sprites[i].state = to;
        return true;
    }

    // True when a cell of the n by n square from (x, y) is off the board or holds a sprite.
    public static boolean isBlocked(int x, int y, int n) {
        if (x < 0 || y < 0 || x + n > COLS || y + n > ROWS)
            return true;
        for (int i = 0; i < 30; i++) {
            Sprite s = sprites[i];
            if (s.isAlive() && s.cellX >= x && s.cellX < x + n && s.cellY >= y && s.cellY < y + n)
                return true;
        }
        return false;
    }

    // Moves nextSpawn on past the slots that are taken.
    public static void spawnNext() {
        while (nextSpawn < sprites.length && sprites[nextSpawn].isAlive())
            nextSpawn++;
    }

    // Sorts the drawing order by row, so lower sprites are drawn over higher ones.
    public static void refreshLayout() {
        for (int i = 1; i < order.length; i++) {
            int o = order[i];
            int j = i - 1;
            while (j >= 0 && sprites[order[j]].cellY > sprites[o].cellY) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = o;
        }
    }

    // Spawns a group of sprites on free random cells of the board area in frameBounds slot area.
    public static void spawnGroup(int area) {
        short[] b = SpriteFrames.frameBounds;
        int a = area << 2;
        for (int n = 0; n < GROUP_SIZE && tryPlaceGroup(1, nextSpawn, Sprite.GONE, Sprite.ALIVE); n++) {
            int x;
            int y;
            do {
                x = Screen.randomBetween(b[a], b[a + 2]);
                y = Screen.randomBetween(b[a + 1], b[a + 3]);
            } while (isBlocked(x, y, 1));
            sprites[nextSpawn].setPosition(x, y);
            sprites[nextSpawn].setAnim(0, true);
            spawnNext();
        }
        refreshLayout();
    }

    // True while a sprite stands still waiting to move, as spawned sprites do.
    public static boolean isBusy() {
        for (int i = 0; i < 30; i++) {
            if (sprites[i].isAlive() && sprites[i].body.motion.isStopped())
                return true;
        }
        return false;
    }

    // Queues a rect (kind, cell, size in pixels) to show at the next Effects.flushEffects().
    public static void drawSpriteRect(int kind, int x, int y, int w, int h, boolean filled) {
        Effects.queued.addElement(new int[] {kind, x, y, w, h, filled ? 1 : 0});
    }

    public static void setChoice(short choice) {
        choiceIndex = choice;
    }

    // The intro is over: the player's keys reach the game.
    public static void startGame() {
        Input.inputLocked = false;
    }

    // Empties the spawn slots.
    public static void clearSprites() {
        for (int i = FIRST_SPAWN; i < sprites.length; i++) {
            sprites[i].state = Sprite.GONE;
            sprites[i].clearMotion();
        }
        nextSpawn = FIRST_SPAWN;
    }
}
