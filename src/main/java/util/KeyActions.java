/*
 * Compares a key action with ACTION_DOWN or ACTION_UP. Any other action, such as ACTION_MULTIPLE,
 * matches neither.
 */
package util;

import android.view.KeyEvent;

/**
 * 按键事件动作的判断。
 */
public final class KeyActions {

    private KeyActions() {
    }

    public static boolean isDown(int action) {
        return action == KeyEvent.ACTION_DOWN;
    }

    public static boolean isUp(int action) {
        return action == KeyEvent.ACTION_UP;
    }
}
