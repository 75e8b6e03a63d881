// A small stand-in for the Nokia UI API (com.nokia.mid.sound), which no package registry serves.
// It holds only what this MIDlet calls and is written from what the callers need.
package com.nokia.mid.sound;

/**
 * The phone's tone player. This stand-in makes no sound: it keeps the data, the gain and whether
 * it was last told to play or to stop.
 */
public class Sound {
    /** The type of data given as a Nokia ring tone. */
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private int loops;
    private boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
        this.type = type;
    }

    /** Gain 0 (silent) to 255 (loudest); values outside are clamped. */
    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    /** loops is the play count; 0 means until stopped. */
    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
