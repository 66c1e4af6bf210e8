import javax.microedition.media.Manager;

/**
 * Plays the game's tones through the MIDP media API. A tone lasts 150 ms; stop() ends the game's
 * record of it, so the HUD shows no sound, and the next tone plays only when asked.
 */
final class SoundPlayer {

    private static final int LENGTH = 150;      // ms a tone lasts

    private static long playingUntil;

    static void play(int note) {
        playingUntil = System.currentTimeMillis() + LENGTH;
        try {
            Manager.playTone(note, LENGTH, 60);
        } catch (Exception _ex) {
            playingUntil = 0;
        }
    }

    static boolean isPlaying() {
        return System.currentTimeMillis() < playingUntil;
    }

    public static void stop() {
        playingUntil = 0;
    }
}
