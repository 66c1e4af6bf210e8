/**
 * The board's set of sounds. While it is enabled it sounds its tone, and the HUD lights its lamp.
 */
final class SoundSet {

    private static final int NOTE = 72;

    boolean enabled = true;

    public void setEnabled(boolean on) {
        enabled = on;
        if (on)
            SoundPlayer.play(NOTE);
    }
}
