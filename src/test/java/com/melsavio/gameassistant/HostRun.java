/*
 * Runs MainActivity under Robolectric with window focus and records every touch that reaches the
 * content view as a text line. It then plays a script of key, capture, wait and move commands
 * against the activity. After each command the main looper is idled so that work due now runs, and
 * only wait advances the clock. The tests reuse start and play; main reads the file named by the
 * events property and prints the touches.
 */
package com.melsavio.gameassistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: starts MainActivity with window focus and plays an events file
 * (mvn -q test -Dtest=HostRun -Devents=FILE), printing each touch that reaches the content view.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    MainActivity activity;
    final List<String> touches = new ArrayList<>();

    void start() {
        // setup drives create, start and resume. The focus change then makes the activity request
        // pointer capture.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The listener returns add's result, true, so the view consumes each touch. Lines
        // accumulate across plays until a caller clears the list.
        activity.screen.setOnTouchListener((view, event) -> touches.add(describe(event)));
    }

    static String describe(MotionEvent event) {
        // Produces lines such as "ACTION_POINTER_DOWN(1) t=300 0:960.0,540.0 1:1600.0,800.0": the
        // action name with its pointer index, the event time, then id:x,y for each pointer.
        StringBuilder line = new StringBuilder(MotionEvent.actionToString(event.getAction()))
                .append(" t=").append(event.getEventTime());
        for (int i = 0; i < event.getPointerCount(); i++) {
            line.append(' ').append(event.getPointerId(i)).append(':').append(event.getX(i)).append(',').append(event.getY(i));
        }
        return line.toString();
    }

    void run(String line) {
        String[] word = line.trim().split("\\s+");
        // Blank lines and lines starting with # are skipped.
        if (word[0].isEmpty() || word[0].startsWith("#")) return;
        switch (word[0]) {
            // Format is "key down|up CODE". Any word other than down counts as up.
            case "key" -> activity.dispatchKeyEvent(new KeyEvent(
                    word[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, Integer.parseInt(word[2])));
            // Calls the hidden ViewRootImpl method by reflection so onPointerCaptureChanged runs
            // as if the system had changed capture. Only "on" grants capture.
            case "capture" -> ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                    "handlePointerCaptureChanged", ClassParameter.from(boolean.class, word[1].equals("on")));
            // Advances the clock by the given milliseconds and runs every task due by then.
            case "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(word[1])));
            case "move" -> {
                long now = SystemClock.uptimeMillis();
                MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE,
                        Float.parseFloat(word[1]), Float.parseFloat(word[2]), 0);
                // The relative-mouse source is what routes the event to the captured-pointer
                // listener.
                move.setSource(InputDevice.SOURCE_MOUSE_RELATIVE);
                activity.getWindow().getDecorView().dispatchCapturedPointerEvent(move);
            }
            // An unknown command stops the run and reports the offending line.
            default -> throw new IllegalArgumentException(line);
        }
        // Runs tasks that are already due without advancing time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For the tests: loads a keymap (null keeps keymap.json), plays the lines, returns the touches. */
    List<String> play(String keymap, String... lines) throws JSONException {
        // Passing null keeps the keymap loaded from the asset at startup.
        if (keymap != null) activity.load(new JSONObject(keymap));
        for (String line : lines) run(line);
        return touches;
    }

    @Test
    public void main() throws IOException {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            run(line);
        }
        touches.forEach(touch -> System.out.println("touch " + touch));
    }
}
