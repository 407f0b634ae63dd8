/*
 * Checks the rules the jobs rest on, either through MainActivity with keymaps of its own or by
 * driving ConvertCenter directly. Each test loads a keymap through HostRun, plays commands, and
 * checks counts, single lines or coordinate ranges rather than whole traces where randomness or
 * earlier state would differ.
 */
package com.melsavio.gameassistant;

import static com.melsavio.gameassistant.MainActivityTest.BOTH;
import static com.melsavio.gameassistant.MainActivityTest.FIRE;
import static com.melsavio.gameassistant.MainActivityTest.SIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.melsavio.gameassistant.convert.core.ConvertCenter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

/** The rules that the jobs rest on, through MainActivity with keymaps of their own. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final HostRun host = new HostRun();

    @Before
    public void start() {
        host.start();
    }

    @Test
    public void jitterStaysWithinEightPixels() throws JSONException {
        // No wait is played, so every line has the same time. More than two distinct lines
        // therefore means the coordinates vary between presses.
        host.play("{mappings:[" + FIRE + ",args2:4}]}");
        for (int i = 0; i < 100; i++) host.play(null, "key down 62", "key up 62");
        assertTrue(new HashSet<>(host.touches).size() > 2);
        // Ten seconds of rapid fire with args2 4 follow. Every recorded touch, including the
        // earlier 200 taps, must lie within 8 px of 1600,800 on each axis.
        host.play("{mappings:[" + FIRE + ",args:1,args2:4}]}", "key down 62", "wait 10000", "key up 62", "wait 100");
        for (String touch : host.touches) {
            // Adding 3 to the last space skips the " n:" prefix of the final pointer, which
            // assumes a single-digit pointer id.
            String[] xy = touch.substring(touch.lastIndexOf(' ') + 3).split(",");
            assertTrue(touch, Math.abs(Float.parseFloat(xy[0]) - 1600) <= 8 && Math.abs(Float.parseFloat(xy[1]) - 800) <= 8);
        }
    }

    @Test
    public void rapidFireRunsWhenArgsBitZeroDisagreesWithTheMode() throws JSONException {
        // With the mode on and args 0, 100 ms yields three touches (down, up, down), so taps
        // repeat. With args 1, only the press appears.
        assertEquals(3, host.play("{rapidFireMode:true,mappings:[" + FIRE + "}]}", "key down 62", "wait 100").size());
        // Releasing and clearing makes the next count start from zero.
        host.play(null, "key up 62", "wait 100").clear();
        assertEquals(1, host.play("{rapidFireMode:true,mappings:[" + FIRE + ",args:1}]}", "key down 62", "wait 100").size());
    }

    @Test
    public void halfSpeedHalvesAndEdgeSlowdownSlowsX() throws JSONException {
        // With both options on, a move of 960 shifts x by 480 to 1440. A later move of 60 adds
        // only 10, reaching 1450.
        assertEquals(List.of("ACTION_DOWN t=130 0:960.0,540.0", "ACTION_MOVE t=130 0:1440.0,540.0",
                        "ACTION_MOVE t=150 0:1450.0,540.0"),
                host.play("{halfSpeed:true,edgeSlowdown:true,mappings:[" + SIGHT + "}]}",
                        "capture on", "move 0 0", "move 960 0", "wait 20", "move 60 0"));
    }

    @Test
    public void directModeWaitsMoveDelayAfterALift() throws JSONException {
        // After the 900 px move lifts the sight at 130, the move at 150 does not re-press it. The
        // one at 151 does.
        assertEquals(List.of("ACTION_DOWN t=130 0:960.0,540.0", "ACTION_UP t=130 0:960.0,540.0",
                        "ACTION_DOWN t=151 0:960.0,540.0"),
                host.play("{directMove:true,mappings:[" + SIGHT + "}]}",
                        "capture on", "move 900 0", "move 5 0", "wait 20", "move 5 0", "wait 1", "move 5 0"));
    }

    @Test
    public void leavingTheBoundsLiftsTheSight() throws JSONException {
        // Reaching x 1820 does not lift at once. The next move lifts at 150, and a move 20 ms
        // later re-presses at the center.
        assertEquals(List.of("ACTION_DOWN t=130 0:960.0,540.0", "ACTION_MOVE t=130 0:1820.0,540.0",
                        "ACTION_UP t=150 0:1820.0,540.0", "ACTION_DOWN t=170 0:960.0,540.0"),
                host.play(null, "capture on", "move 860 0", "wait 20", "move 1 0", "wait 20", "move 1 0"));
        host.play(null, "capture off").clear();
        // With bounds 900,500 to 1000,600, a move of 61 takes y from 540 to 601, past the bottom,
        // and lifts the sight immediately.
        assertEquals("ACTION_UP t=170 0:960.0,540.0", host.play("{sightBeadBounds:[900,500,1000,600],mappings:["
                + SIGHT + "}]}", "capture on", "move 0 61").get(1));
        host.play(null, "capture off").clear();
        // With freeLook, x reaches 1860 and the sight is still held 20 ms later.
        assertEquals("ACTION_MOVE t=190 0:1860.0,540.0", host.play("{freeLook:true,mappings:["
                + SIGHT + "}]}", "capture on", "move 900 0", "wait 20").get(1));
    }

    @Test
    public void recoilPatternStepsRepeatTheLastEntryAndFlip() throws JSONException {
        List<String> touches = host.play("{recoil:{pattern:[70,0],flip:true},mappings:[" + BOTH + "}]}",
                "capture on", "key down 62", "wait 300");
        // With flip, the pattern pushes the sight up instead, to y 518.775, which is 21.225 above
        // 540.
        assertEquals("ACTION_MOVE t=182 0:960.0,518.775 1:1600.0,800.0", touches.get(touches.size() - 1));
    }

    @Test
    public void onlyTheFireKeyIsConsumedAndRepeatsDoNothing() throws JSONException {
        // Unmapped key 315 is not consumed. A repeat of key 62 is consumed yet adds no touch.
        assertFalse(host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 315)));
        assertTrue(host.activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 62, 1)));
        // With altFireKey on, key 315 also presses the fire mapping.
        assertEquals(List.of("ACTION_DOWN t=130 0:1600.0,800.0"),
                host.play("{altFireKey:true,mappings:[" + FIRE + "}]}", "key down 315"));
    }

    @Test
    public void pointersTakeTheLowestFreeIdAndLiftWhereTheyLastWere() {
        ConvertCenter center = host.activity.center;
        // Trace: id 1 gets pointer 0 and id 2 gets pointer 1. Lifting id 1 frees pointer 0.
        // Unknown id 7 is ignored. Id 3 takes pointer 0 ahead of pointer 1. A second down for id 2
        // becomes a move, and each up lifts at the last stored position, ignoring the 0,0 passed
        // in.
        center.touchDown(1, 10, 20);
        center.touchDown(2, 30, 40);
        center.touchUp(1, 0, 0);
        center.touchMove(7, 1, 1);
        center.touchUp(7, 1, 1);
        center.touchDown(3, 50, 60);
        center.touchDown(2, 35, 45);
        center.touchUp(2, 0, 0);
        center.touchUp(3, 0, 0);
        assertEquals(List.of("ACTION_DOWN t=130 0:10.0,20.0",
                "ACTION_POINTER_DOWN(1) t=130 0:10.0,20.0 1:30.0,40.0",
                "ACTION_POINTER_UP(0) t=130 0:10.0,20.0 1:30.0,40.0",
                "ACTION_POINTER_DOWN(0) t=130 0:50.0,60.0 1:30.0,40.0",
                "ACTION_MOVE t=130 0:50.0,60.0 1:35.0,45.0",
                "ACTION_POINTER_UP(1) t=130 0:50.0,60.0 1:35.0,45.0",
                "ACTION_UP t=130 0:50.0,60.0"), host.touches);
    }

    @Test
    public void absentKeymapKeysTakeTheirDefaults() throws JSONException {
        ConvertCenter center = host.activity.center;
        center.load(new JSONObject("{sensitivityY:3,sightUpdateDelay:5,sightBeadBounds:[1,2,3,4],directMove:true}"));
        // The empty object must reset every value set by the first load and clear the mappings.
        center.load(new JSONObject("{}"));
        assertEquals(1f, center.getSensitivityY(), 0f);
        assertEquals(16, center.getSightUpdateDelay());
        assertTrue(center.getSightBeadBounds().isEmpty());
        assertFalse(center.isDirectMove());
        assertNull(center.getSightBeadMapping());
    }
}
