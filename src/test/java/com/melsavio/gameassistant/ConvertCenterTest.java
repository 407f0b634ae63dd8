package com.melsavio.gameassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsavio.gameassistant.convert.core.ConvertCenter;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** ConvertCenter's rules, with MainActivity as its injector. */
@RunWith(RobolectricTestRunner.class)
public class ConvertCenterTest {

    final HostRun host = new HostRun();
    ConvertCenter center;

    @Before
    public void start() {
        host.start();
        center = host.activity.center;
    }

    @Test
    public void pointersTakeTheLowestFreeIdAndLiftWhereTheyLastWere() {
        center.touchDown(1, 10, 20);
        center.touchDown(2, 30, 40);
        center.touchUp(1, 0, 0);
        center.touchMove(7, 1, 1);
        center.touchUp(7, 1, 1);
        center.touchDown(3, 50, 60);
        center.touchDown(2, 35, 45);
        center.touchUp(2, 0, 0);
        center.touchUp(3, 0, 0);
        assertEquals(List.of("touch ACTION_DOWN t=130 0:10.0,20.0",
                "touch ACTION_POINTER_DOWN(1) t=130 0:10.0,20.0 1:30.0,40.0",
                "touch ACTION_POINTER_UP(0) t=130 0:10.0,20.0 1:30.0,40.0",
                "touch ACTION_POINTER_DOWN(0) t=130 0:50.0,60.0 1:30.0,40.0",
                "touch ACTION_MOVE t=130 0:50.0,60.0 1:35.0,45.0",
                "touch ACTION_POINTER_UP(1) t=130 0:50.0,60.0 1:35.0,45.0",
                "touch ACTION_UP t=130 0:50.0,60.0"), host.touches);
    }

    @Test
    public void absentKeymapKeysTakeTheirDefaults() throws JSONException {
        center.load(new JSONObject("{sensitivityY:3,sightUpdateDelay:5,sightBeadBounds:[1,2,3,4],directMove:true}"));
        center.load(new JSONObject("{}"));
        assertEquals(1f, center.getSensitivityY(), 0f);
        assertEquals(16, center.getSightUpdateDelay());
        assertTrue(center.getSightBeadBounds().isEmpty());
        assertFalse(center.isDirectMove());
        assertNull(center.getSightBeadMapping());
    }
}
