/**
 * Where a sprite stands and how it is drawn. x and y are the sprite's cell; w and h are its size
 * in pixels. The shadow values place the briefing screen's spotlight and are set each time
 * Screen.drawBody() draws the body.
 */
final class Body {

    public short x;
    public short y;
    public short w = 10;
    public short h = 16;
    public short pendingX;         // columns still to walk, signed
    public short pendingY;         // rows still to walk, signed
    public short shadowStart;      // screen y the spotlight band reaches, less 3/4 of its size
    public short shadowHeight;     // height of the spotlight ellipse
    public short shadowSize;       // half width of the spotlight
    public final Motion motion = new Motion();
    int colour;
    boolean frozen;                // a frozen body neither animates nor walks

    public void setFrozen(boolean isFrozen) {
        frozen = isFrozen;
    }

    // Starts the body's frame sequence again from its first frame.
    public void rewind() {
        motion.step = 0;
    }
}
