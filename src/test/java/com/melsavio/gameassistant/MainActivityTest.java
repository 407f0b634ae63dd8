/*
 * Each test starts the activity through HostRun, optionally loads a keymap, plays commands and
 * compares the exact touch lines. The JSON fragments are left open so that tests can append fields
 * and close them. FIRE is a type 9 mapping on key 62 at 1600,800, and SIGHT a type 10 mapping at
 * 960,540. The t values are absolute clock readings, so waits show up as differences between them.
 */
package com.melsavio.gameassistant;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** One test a job, driven as HostRun drives the start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Left unclosed on purpose; for example, FIRE + ",args:1}" gives a complete object.
     */
    static final String FIRE = "{type:9,keyCode:62,x:1600,y:800,totalTime:100";
    static final String SIGHT = "{type:10,x:960,y:540";
    /**
     * Closes FIRE and leaves SIGHT open for the caller to finish.
     */
    static final String BOTH = FIRE + "}," + SIGHT;
    final HostRun host = new HostRun();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void fireKeyPressesAndLifts() throws JSONException {
        // With the asset keymap, the fire key presses at 1600,800 and lifts at the same place and
        // time.
        assertEquals(List.of("ACTION_DOWN t=130 0:1600.0,800.0", "ACTION_UP t=130 0:1600.0,800.0"),
                host.play(null, "key down 62", "key up 62"));
    }

    @Test
    public void rapidFireTapsUntilRelease() throws JSONException {
        // With args 1, taps alternate every 50 ms (down 130, up 180, down 230, up 280) and stop
        // after key up.
        assertEquals(List.of("ACTION_DOWN t=130 0:1600.0,800.0", "ACTION_UP t=180 0:1600.0,800.0",
                        "ACTION_DOWN t=230 0:1600.0,800.0", "ACTION_UP t=280 0:1600.0,800.0"),
                host.play("{mappings:[" + FIRE + ",args:1}]}", "key down 62", "wait 100", "key up 62", "wait 200"));
    }

    @Test
    public void mouseMotionMovesTheSight() throws JSONException {
        // Gaining capture presses the sight at 960,540. Moves add their offsets: 10,5 reaches
        // 970,545, and 3,0 twenty ms later reaches 973,545.
        assertEquals(List.of("ACTION_DOWN t=130 0:960.0,540.0", "ACTION_MOVE t=130 0:970.0,545.0",
                        "ACTION_MOVE t=150 0:973.0,545.0"),
                host.play(null, "capture on", "move 10 5", "wait 20", "move 3 0"));
    }

    @Test
    public void captureOffLiftsTheSightAndDropsPendingMoves() throws JSONException {
        // The move of 5 queued before capture is lost never appears, and the sight lifts at
        // 970,540.
        assertEquals(List.of("ACTION_DOWN t=130 0:960.0,540.0", "ACTION_MOVE t=130 0:970.0,540.0",
                        "ACTION_UP t=130 0:970.0,540.0"),
                host.play(null, "capture on", "move 10 0", "move 5 0", "capture off", "wait 50"));
    }

    @Test
    public void sightIsRepressedAfterItsDelayAndOnFire() throws JSONException {
        // With args2 1, the idle sight lifts at 280, 150 ms after its press. A move re-presses it
        // 20 ms later. The fire key then adds pointer 1 and lifts the sight pointer 0 at the same
        // time.
        assertEquals(List.of("ACTION_DOWN t=130 0:960.0,540.0", "ACTION_UP t=280 0:960.0,540.0",
                        "ACTION_DOWN t=300 0:960.0,540.0",
                        "ACTION_POINTER_DOWN(1) t=300 0:960.0,540.0 1:1600.0,800.0",
                        "ACTION_POINTER_UP(0) t=300 0:960.0,540.0 1:1600.0,800.0"),
                host.play("{mappings:[" + BOTH + ",args2:1}]}",
                        "capture on", "wait 150", "move 10 0", "wait 20", "key down 62"));
    }

    @Test
    public void recoilPullsTheSightDownThenReleasesFire() throws JSONException {
        List<String> touches = host.play("{recoil:{pattern:[70,30],enabled:true},mappings:[" + BOTH + "}]}",
                "capture on", "key down 62", "wait 200");
        // With pattern [70,30] enabled, the sight ends 30.75006 px below 540 by the time the fire
        // pointer lifts.
        assertEquals("ACTION_POINTER_UP(1) t=230 0:960.0,570.75006 1:1600.0,800.0", touches.get(touches.size() - 1));
    }
}
