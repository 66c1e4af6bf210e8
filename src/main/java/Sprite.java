import java.util.Hashtable;

/**
 * One sprite on the board. cellX and cellY are the cell it stands on, which its body shares.
 * setAnim(int) only names the next animation: SpriteFrames.setFrame() then picks its first frame
 * and commit() starts it.
 */
final class Sprite {

    // states, see SpriteBoard.setState()
    static final int GONE = 0;
    static final int ALIVE = 1;
    static final int HIDDEN = 2;
    static final int DEAD = 3;

    public final Body body = new Body();
    public int cellX;
    public int cellY;
    public int restFrame = -1;     // frame shown once an animation that does not loop ends, -1 none
    public int defaultFrame;       // first frame of the animation last committed
    public int partner = -1;

    int state;
    int frame;                     // frame picked by SpriteFrames.setFrame()
    int nextAnim;
    short[] sequence;              // frames set by SpriteFrames.setSequence(), or null
    private int facing;
    private boolean locked;
    private int walkSpeed = 2;     // ticks a cell takes
    private int walkCount;
    private final Hashtable flags = new Hashtable();

    Sprite(int index, int state) {
        this.state = state;
        facing = index & 1;
        body.colour = 0x402000 + index * 0x0B1F3D;
    }

    public void setPosition(int col, int row) {
        cellX = col;
        cellY = row;
        body.x = (short) col;
        body.y = (short) row;
        body.pendingX = 0;
        body.pendingY = 0;
    }

    // Ends any walk and the animation under way, so the sprite rests.
    public void clearMotion() {
        body.pendingX = 0;
        body.pendingY = 0;
        body.motion.held = 0;
        body.motion.loop = false;
        body.motion.step = Motion.FRAMES - 1;
        sequence = null;
    }

    public boolean isVisible() {
        return state == ALIVE || state == DEAD;
    }

    public void setFlag(int flag, boolean on) {
        if (on)
            flags.put(new Integer(flag), Boolean.TRUE);
        else
            flags.remove(new Integer(flag));
    }

    // Starts the animation at once; loop false plays it once.
    public void setAnim(int anim, boolean loop) {
        sequence = null;
        body.motion.play(anim, loop);
    }

    public void setAnim(int anim) {
        nextAnim = anim;
    }

    // Starts the animation named by setAnim(int) on the frame SpriteFrames.setFrame() picked.
    public void commit() {
        body.motion.play(nextAnim, false);
        defaultFrame = frame;
    }

    public boolean isAlive() {
        return state != GONE;
    }

    public boolean isDead() {
        return state == DEAD;
    }

    public boolean isHidden() {
        return state == HIDDEN;
    }

    // The sprite stands still for the given ticks before its motion goes on.
    public void setDelay(short ticks) {
        body.motion.held = ticks;
    }

    // Moves one tick along the walk set by walkTo(), columns first.
    public void stepWalk() {
        if (locked || body.frozen || (body.pendingX == 0 && body.pendingY == 0) || ++walkCount < walkSpeed)
            return;
        walkCount = 0;
        if (body.pendingX != 0) {
            int dx = body.pendingX > 0 ? 1 : -1;
            facing = dx > 0 ? 1 : 0;
            cellX += dx;
            body.pendingX -= dx;
        } else {
            int dy = body.pendingY > 0 ? 1 : -1;
            cellY += dy;
            body.pendingY -= dy;
        }
        body.x = (short) cellX;
        body.y = (short) cellY;
    }

    public void setSpeed(int ticks) {
        body.motion.speed = Math.max(1, ticks);
    }

    // 0 faces left, 1 faces right.
    public int getFacing() {
        return facing;
    }

    public void setWalkSpeed(short ticks) {
        walkSpeed = Math.max(1, ticks);
    }

    public void walkTo(int col, int row) {
        body.pendingX = (short) (col - cellX);
        body.pendingY = (short) (row - cellY);
    }

    // A locked sprite does not walk.
    public void setLocked(boolean isLocked) {
        locked = isLocked;
    }

    // The frame to draw now.
    int currentFrame() {
        Motion m = body.motion;
        if (sequence != null)
            return sequence[m.step % sequence.length];
        if (m.isFinished() && restFrame != -1)
            return restFrame;
        return m.anim * Motion.FRAMES + m.step % Motion.FRAMES;
    }

    // One game tick of the sprite's animation.
    void tick() {
        if (!body.frozen)
            body.motion.tick();
    }
}
