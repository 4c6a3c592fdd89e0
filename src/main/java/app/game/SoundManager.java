/*
 * Manages twelve sound slots, each holding a Sound (type 1) or a media Player (type 2), filled in
 * order by load and addressed by the slot index it returns. play stops the slot recorded in
 * playingIndex and starts the requested one. stop, stopAll and checkPlaying put playingIndex back
 * to -1 when nothing is known to play. The slot arrays are static but allocated by the
 * constructor, so getInstance must run before load.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private boolean enabled;
    public static int volume = 100;
    private static Player[] players;
    private static Sound[] sounds;
    private static int[] soundTypes;
    private static int loadedCount;
    /**
     * Slot last started, or -1; any stop call clears it, whichever slot is stopped.
     */
    private static int playingIndex = -1;
    private static SoundManager instance;

    static {
        // Overrides the 100 above, so playback starts at 40 percent: Player levels take it
        // directly, and Sound gain scales it to 40 * 255 / 100 = 102.
        SoundManager.volume = 40;
    }
    
    private SoundManager() {
        this.enabled = true;
        SoundManager.players = new Player[12];
        SoundManager.sounds = new Sound[12];
        SoundManager.soundTypes = new int[12];
        SoundManager.loadedCount = -1;
    }
    
    public static SoundManager getInstance() {
        if (SoundManager.instance == null) {
            SoundManager.instance = new SoundManager();
        }
        return SoundManager.instance;
    }
    
    /**
     * Indexes 12 and up and -1 are ignored, as is every request while disabled. With keepHigher, a
     * sound still playing in a higher slot wins: with slot 5 playing, a request for 3 is dropped
     * and a request for 7 stops 5 first.
     */
    public final void play(int playingIndex, final boolean loop, final boolean keepHigher) {
        if (playingIndex >= 12 || playingIndex == -1) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        if (keepHigher) {
            checkPlaying();
            if (SoundManager.playingIndex > playingIndex) {
                return;
            }
        }
        // Stopping the current slot also covers replaying the same slot, which restarts it.
        stop(SoundManager.playingIndex);
        switch (SoundManager.soundTypes[playingIndex]) {
            case 1: {
                SoundManager.playingIndex = playingIndex;
                SoundManager.sounds[playingIndex].setGain(SoundManager.volume * 255 / 100);
                SoundManager.sounds[playingIndex].play((!loop) ? 1 : 0);
                break;
            }
            case 2: {
                final VolumeControl volumeControl = (VolumeControl) SoundManager.players[playingIndex].getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(SoundManager.volume);
                }
                // A loop request plays until stopped (-1), otherwise once, as for a Sound above.
                SoundManager.players[playingIndex].setLoopCount(loop ? -1 : 1);
                // Up to five attempts to start the player
                boolean started = false;
                // If all five starts throw, playingIndex stays -1 from the stop above.
                int n = 0;
                while (!started && n < 5) {
                    try {
                        SoundManager.players[playingIndex].start();
                        SoundManager.playingIndex = playingIndex;
                        started = true;
                    }
                    catch (MediaException ex) {
                        ex.printStackTrace();
                        ++n;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Type 2 stops are retried until one returns without throwing; slots never loaded only clear
     * playingIndex.
     */
    public static void stop(final int n) {
        if (n >= 12 || n == -1) {
            return;
        }
        switch (SoundManager.soundTypes[n]) {
            case 1: {
                SoundManager.sounds[n].stop();
                break;
            }
            case 2: {
                boolean stopped = false;
                while (!stopped) {
                    try {
                        SoundManager.players[n].stop();
                        stopped = true;
                    }
                    catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                break;
            }
        }
        SoundManager.playingIndex = -1;
    }
    
    public static int load(final String s) {
        // The slot number is taken before any check, so a failed or null load still uses up a
        // slot: if the first load fails, the next success gets slot 1.
        int loadedCount = ++SoundManager.loadedCount;
        if (s == null) {
            return -1;
        }
        if (loadedCount >= 12) {
            return -1;
        }
        // The extension runs from the last dot and is lower-cased, so .WAV matches; wav and amr
        // map to audio/wav and audio/amr.
        final String lowerCase = s.substring(s.lastIndexOf('.')).toLowerCase();
        byte[] data;
        if ((lowerCase.equals(".wav") || lowerCase.equals(".amr") || lowerCase.equals(".mid")) && (data = ResourceLoader.getInstance().loadBytes(s)) != null) {
            Player player = null;
            try {
                ByteArrayInputStream source = new ByteArrayInputStream(data);
                String type = null;
                if (lowerCase.equals(".mid")) {
                    type = "audio/midi";
                }
                else {
                    type = "audio/" + lowerCase.substring(1);
                }
                player = Manager.createPlayer(source, type);
                player.realize();
                SoundManager.players[loadedCount] = player;
                SoundManager.soundTypes[loadedCount] = 2;
                return loadedCount;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A player that could not be realized is released.
                if (player != null) {
                    player.close();
                }
            }
        }
        // A .wav, .amr or .mid file whose player failed falls through here and, not being .ott,
        // returns -1.
        byte[] toneData;
        if (lowerCase.equals(".ott") && (toneData = ResourceLoader.getInstance().loadBytes(s)) != null) {
            final Sound sound = new Sound(toneData, 1);
            SoundManager.sounds[loadedCount] = sound;
            SoundManager.soundTypes[loadedCount] = 1;
            return loadedCount;
        }
        return -1;
    }
    
    /**
     * Clears playingIndex when the recorded sound is no longer playing or started, then returns
     * the refreshed value.
     */
    private static int checkPlaying() {
        if (SoundManager.playingIndex != -1) {
            switch (SoundManager.soundTypes[SoundManager.playingIndex]) {
                case 1: {
                    if (SoundManager.sounds[SoundManager.playingIndex].getState() != Sound.SOUND_PLAYING) {
                        SoundManager.playingIndex = -1;
                        break;
                    }
                    break;
                }
                case 2: {
                    if (SoundManager.players[SoundManager.playingIndex].getState() != Player.STARTED) {
                        SoundManager.playingIndex = -1;
                        break;
                    }
                    break;
                }
            }
        }
        return SoundManager.playingIndex;
    }
    
    /**
     * Covers slots 0 to loadedCount; loadedCount can pass 11 after extra load calls, and stop
     * ignores those indexes.
     */
    public final void stopAll() {
        for (int i = 0; i <= SoundManager.loadedCount; ++i) {
            stop(i);
        }
    }
}
