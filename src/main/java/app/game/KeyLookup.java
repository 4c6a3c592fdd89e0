/*
 * Turns key codes into characters through keyMap, which starts as a KeyCodeMap.
 */
package app.game;

public final class KeyLookup {
    public static KeyMapper keyMap;
    
    public static char lookupChar(final int n) {
        return KeyLookup.keyMap.mapKeyCode(n);
    }
    
    static {
        KeyLookup.keyMap = new KeyCodeMap();
    }
}
