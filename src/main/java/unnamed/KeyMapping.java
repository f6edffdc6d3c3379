/*
 * Tracks key and action state fed by asynchronous key events. Events are queued from any thread
 * under a lock on keyQueue and applied in order by updateStates, which runs before the queries;
 * clearJustPressed drops latched presses. Indices 1 to 21 are keys and 30 to 36 are actions, as
 * named in keyNames, and 0 means none.
 */
package unnamed;

public final class KeyMapping {
    public static final String[] keyNames = new String[40];
    private static boolean[] pressed = new boolean[40];
    /**
     * Latches a press, so a tap released before the next query still reads as held until
     * clearJustPressed.
     */
    private static boolean[] justPressed = new boolean[40];
    /**
     * Set to 1 right after a press and to 2 by the first isRepeating query, then bumped on every
     * update; it returns to 0 once the key is released.
     */
    private static short[] pressCount = new short[40];
    private static int[] keyCodes;
    private static int[] actionKeys;
    private static boolean enabled = true;
    private static IntStack keyQueue = new IntStack(32);
    private static IntStack stateQueue = new IntStack(32);

    public static void setKeyMap(int[] codes, int[] actions) {
        keyCodes = codes;
        actionKeys = actions;
    }

    public static void setEnabled(boolean state) {
        enabled = state;
        resetStates();
    }

    public static void queueKeyEvent(int key, boolean pressedState) {
        synchronized(keyQueue) {
            keyQueue.add(key);
            stateQueue.add(pressedState ? 1 : 0);
        }
    }

    public static boolean isHeld(int keyIndex) {
        return enabled && (pressed[keyIndex] || justPressed[keyIndex]);
    }

    /**
     * True on the first query of a press, then every interval updates once past delay; e.g. delay
     * 10 and interval 3 fire at counts 13, 16 and 19.
     */
    public static boolean isRepeating(int keyIndex, int delay, int interval) {
        if (!enabled || (!pressed[keyIndex] && !justPressed[keyIndex]))
            return false;

        short count;
        if ((count = pressCount[keyIndex]) > delay && (count - delay) % interval == 0)
            return true;

        if (count == 1) {
            pressCount[keyIndex] = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns the lowest held index, or 0 when no key is held or checkJust is false.
     */
    public static int findPressedKey(boolean checkJust) {
        if (checkJust) {
            for (byte i = 0; i < pressed.length; i++) {
                if (pressed[i] || justPressed[i])
                    return i;
            }
        }
        return 0;
    }

    public static int getPressedKey() {
        return findPressedKey(enabled);
    }

    public static void resetStates() {
        for (int i = 0; i < pressed.length; i++) {
            pressed[i] = false;
            justPressed[i] = false;
            pressCount[i] = 0;
        }
    }

    public static void updateStates() {
        synchronized(keyQueue) {
            for (int i = 0; i < keyQueue.size; i++) {
                int key = keyQueue.data[i];
                boolean isPressed = stateQueue.data[i] == 1;
                pressed[key] = isPressed;
                if (isPressed) {
                    justPressed[key] = true;
                    pressCount[key] = 1;
                } else {
                    // A release while the count is still 1 keeps the latch, so a short tap is not
                    // lost.
                    if (pressCount[key] > 1)
                        justPressed[key] = false;
                    pressCount[key] = 0;
                }
            }
            keyQueue.size = 0;
            stateQueue.size = 0;
        }

        // Counters at 1 do not advance, so hold time is counted only once isRepeating has been
        // called.
        for (int i = 0; i < pressCount.length; i++) {
            if (pressCount[i] > 1)
                pressCount[i]++;
        }
    }

    public static void clearJustPressed() {
        for (int i = 0; i < justPressed.length; i++)
            justPressed[i] = false;
    }

    public static int keyCodeIndex(int keycode) {
        for (int i = 0; i < keyCodes.length; i++) {
            // The result is 1-based, so that 0 means not found.
            if (keycode == keyCodes[i])
                return i + 1;
        }
        return 0;
    }

    public static int actionForKeyCode(int keycode) {
        // Each action has two alternative key codes; e.g. a match at index 4 or 5 gives 32,
        // Act_Left.
        for (int i = 0; i < actionKeys.length; i += 2) {
            if (keycode == actionKeys[i] || keycode == actionKeys[i + 1])
                return 30 + (i >> 1);
        }
        return 0;
    }

    public static int findKeyByName(String name) {
        String[] names = keyNames;
        int hash = name.hashCode();
        // Compares hash codes only and skips the unused slot 0.
        for (int i = 1; i < names.length; i++) {
            String entry;
            if ((entry = names[i]) != null && entry.hashCode() == hash)
                return i;
        }
        return 0;
    }

    static {
        keyNames[1] = "Key_Up";
        keyNames[2] = "Key_Down";
        keyNames[3] = "Key_Left";
        keyNames[4] = "Key_Right";
        keyNames[5] = "Key_Center";
        keyNames[6] = "Key_SoftLeft";
        keyNames[7] = "Key_SoftRight";
        keyNames[8] = "Key_Delete";
        keyNames[10] = "Key_Num0";
        keyNames[11] = "Key_Num1";
        keyNames[12] = "Key_Num2";
        keyNames[13] = "Key_Num3";
        keyNames[14] = "Key_Num4";
        keyNames[15] = "Key_Num5";
        keyNames[16] = "Key_Num6";
        keyNames[17] = "Key_Num7";
        keyNames[18] = "Key_Num8";
        keyNames[19] = "Key_Num9";
        keyNames[20] = "Key_Star";
        keyNames[21] = "Key_Shap";
        keyNames[30] = "Act_Up";
        keyNames[31] = "Act_Down";
        keyNames[32] = "Act_Left";
        keyNames[33] = "Act_Right";
        keyNames[34] = "Act_Confirm";
        keyNames[35] = "Act_Cancel";
        keyNames[36] = "Act_Fire";
    }
}
