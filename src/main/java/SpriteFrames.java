/**
 * The frames the sprites show. frameBounds holds four values a slot (left, top, right, bottom,
 * in cells); the slots that the game reads are areas of the board where sprites are placed.
 */
final class SpriteFrames {

    public static final short[] frameBounds = new short[35 * 4];

    static {
        area(8, 3, 3, 14, 10);     // upper left, event 63
        area(24, 30, 16, 40, 22);  // right, event 64
        area(28, 6, 15, 16, 20);   // left, event 67
        area(29, 18, 8, 30, 14);   // centre, script 55
        area(34, 32, 3, 43, 10);   // upper right, event 63
    }

    private static void area(int slot, int left, int top, int right, int bottom) {
        frameBounds[slot << 2] = (short) left;
        frameBounds[(slot << 2) + 1] = (short) top;
        frameBounds[(slot << 2) + 2] = (short) right;
        frameBounds[(slot << 2) + 3] = (short) bottom;
    }

    // Picks the first frame of the animation that the sprite's setAnim(int) named.
    public static void setFrame(int sprite) {
        Sprite s = SpriteBoard.sprites[sprite];
        s.sequence = null;
        s.frame = s.nextAnim * Motion.FRAMES;
    }

    // The sprite cycles through the three frames instead of its animation.
    public static void setSequence(int sprite, short first, short second, short third) {
        SpriteBoard.sprites[sprite].sequence = new short[] {first, second, third};
        SpriteBoard.sprites[sprite].body.motion.loop = true;
    }
}
