/**
 * The animation that a body plays: an animation id and the step it has reached. stop() holds
 * the motion for a few frames, and setDelay() holds it for a given number of frames, so a
 * sprite can stand still before it moves on.
 */
final class Motion {

    // Frames an animation has and frames stop() holds the motion
    static final int FRAMES = 4;
    private static final int HOLD = 8;

    int anim;                      // animation id
    int step;                      // frames played since the animation started
    boolean loop = true;           // false plays the animation once and ends on its last frame
    int speed = 3;                 // ticks each frame is shown
    int held;                      // ticks the motion still stands still
    private int count;

    void play(int id, boolean looped) {
        anim = id;
        loop = looped;
        step = 0;
        count = 0;
    }

    public void stop() {
        held = HOLD;
    }

    public boolean isStopped() {
        return held > 0;
    }

    // True once an animation that does not loop has shown its last frame.
    boolean isFinished() {
        return !loop && step >= FRAMES - 1;
    }

    // One game tick: a held motion counts its hold down, otherwise the next frame comes after
    // speed ticks.
    void tick() {
        if (held > 0) {
            held--;
        } else if (++count >= speed) {
            count = 0;
            if (!isFinished())
                step++;
        }
    }
}
