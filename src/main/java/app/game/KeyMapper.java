package app.game;

/**
 * Maps a device key code to the character the key queue hands on; '\b' means no key.
 */
public abstract class KeyMapper {
    /**
     * Codes it does not map come back as '\b'.
     */
    public abstract char mapKeyCode(int n);
}
