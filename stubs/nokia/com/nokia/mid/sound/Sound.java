package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (not served by Maven Central), a device that plays tone
 * data. It keeps the state that play and stop set and makes no sound.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;

    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    /**
     * Stays playing until stop(), unlike Nokia's.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
