// Stand-in for Mojang's InputConstants (not served here): GLFW key codes by name, and key lookup by name for the host.
package com.mojang.blaze3d.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public final class InputConstants {
    public static final int UNKNOWN = -1;
    public static final int KEY_SPACE = 32, KEY_APOSTROPHE = 39, KEY_COMMA = 44, KEY_MINUS = 45, KEY_PERIOD = 46;
    public static final int KEY_SLASH = 47, KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53;
    public static final int KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, KEY_SEMICOLON = 59, KEY_EQUALS = 61;
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_F = 70, KEY_G = 71;
    public static final int KEY_H = 72, KEY_I = 73, KEY_J = 74, KEY_K = 75, KEY_L = 76, KEY_M = 77, KEY_N = 78;
    public static final int KEY_O = 79, KEY_P = 80, KEY_Q = 81, KEY_R = 82, KEY_S = 83, KEY_T = 84, KEY_U = 85;
    public static final int KEY_V = 86, KEY_W = 87, KEY_X = 88, KEY_Y = 89, KEY_Z = 90;
    public static final int KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259, KEY_INSERT = 260;
    public static final int KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265;
    public static final int KEY_PAGEUP = 266, KEY_PAGEDOWN = 267, KEY_HOME = 268, KEY_END = 269;
    public static final int KEY_F1 = 290, KEY_F2 = 291, KEY_F3 = 292, KEY_F5 = 294, KEY_NUMPADENTER = 335;
    public static final int KEY_LSHIFT = 340, KEY_LCONTROL = 341, KEY_LALT = 342, KEY_RSHIFT = 344;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;
    public static final int MOD_SHIFT = 1, MOD_CONTROL = 2, MOD_ALT = 4;

    private static final Map<String, Integer> NAMES = new LinkedHashMap<>();
    static {
        for (var f : InputConstants.class.getFields())
            if (f.getName().startsWith("KEY_")) {
                try {
                    NAMES.put(f.getName().substring(4).toLowerCase(), f.getInt(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        NAMES.put("enter", KEY_RETURN);
    }

    private InputConstants() {}

    /** The key code for a name such as "escape", "enter", "a" or "f3"; UNKNOWN when there is none. */
    public static int keyByName(String name) {
        return NAMES.getOrDefault(name.toLowerCase(), UNKNOWN);
    }

    /**
     * Always false here; Mojang's asks GLFW whether the key is held.
     */
    public static boolean isKeyDown(Window window, int key) { return false; }
}
