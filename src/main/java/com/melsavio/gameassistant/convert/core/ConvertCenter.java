/*
 * Holds the loaded mappings and options, and turns per-mapping touch ids into one consistent
 * multi-touch stream. Three parallel lists, kept in ascending pointer id order, store the caller's
 * id, the pointer properties and the last coordinates. touchDown, touchMove and touchUp update
 * these lists and emit DOWN or POINTER_DOWN, MOVE, and UP or POINTER_UP through inject to the
 * InputInjector. downTime is set when the first pointer goes down and is shared by every event of
 * that gesture. Each load replaces all mappings and options.
 */
package com.melsavio.gameassistant.convert.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.melsavio.gameassistant.convert.bean.KeyMappingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换中心：按键映射与选项，以及多点触摸的注入。
 */
public class ConvertCenter {

    /**
     * Bound to the main looper, so posted work runs on the same thread as the input callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InputInjector inputInjector;
    private final Rect screenRect;
    private final List<KeyMappingInfo> mappings = new ArrayList<>();
    /**
     * An empty rect means no bounds were loaded.
     */
    private final Rect sightBeadBounds = new Rect();
    private float sensitivityX = 1f, sensitivityY = 1f;
    private boolean edgeSlowdown, freeLook, directMove, rapidFireMode, altFireKeyEnabled;
    /**
     * The 16 ms default matches the default that load uses.
     */
    private int sightUpdateDelay = 16;
    /** 按下的触点，按 pointer id 升序：映射的 keyCode、pointer 与坐标 */
    private final List<Integer> touchIds = new ArrayList<>();
    /**
     * The same index refers to the same touch in touchIds, pointers and coords, so all three must
     * always change together.
     */
    private final List<PointerProperties> pointers = new ArrayList<>();
    private final List<PointerCoords> coords = new ArrayList<>();
    /**
     * Uptime of the gesture's first down. Every later event reuses it until the last pointer
     * lifts.
     */
    private long downTime;

    public ConvertCenter(InputInjector inputInjector, Rect screenRect) {
        this.inputInjector = inputInjector;
        this.screenRect = screenRect;
    }

    /** 从键位 JSON 读取映射与选项，缺少的键取默认值 */
    public void load(JSONObject keymap) throws JSONException {
        // Defaults apply whenever a key is absent, so loading "{}" resets values left over from an
        // earlier load.
        sensitivityX = (float) keymap.optDouble("sensitivityX", 1);
        sensitivityY = (float) keymap.optDouble("sensitivityY", 1);
        edgeSlowdown = keymap.optBoolean("edgeSlowdown");
        freeLook = keymap.optBoolean("freeLook");
        directMove = keymap.optBoolean("directMove");
        rapidFireMode = keymap.optBoolean("rapidFireMode");
        altFireKeyEnabled = keymap.optBoolean("altFireKey");
        sightUpdateDelay = keymap.optInt("sightUpdateDelay", 16);
        // The array must hold at least four ints, in Rect.set order: left, top, right, bottom.
        // Fewer makes getInt throw JSONException.
        JSONArray bounds = keymap.optJSONArray("sightBeadBounds");
        if (bounds == null) {
            sightBeadBounds.setEmpty();
        } else {
            sightBeadBounds.set(bounds.getInt(0), bounds.getInt(1), bounds.getInt(2), bounds.getInt(3));
        }
        // Mappings are replaced, not merged. A keymap without "mappings" leaves the list empty, so
        // the lookups return null.
        mappings.clear();
        JSONArray list = keymap.optJSONArray("mappings");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            KeyMappingInfo info = new KeyMappingInfo();
            // Only type is required, because getInt throws when it is absent. Every other field
            // defaults to 0.
            info.type = item.getInt("type");
            info.keyCode = item.optInt("keyCode");
            info.x = (float) item.optDouble("x", 0);
            info.y = (float) item.optDouble("y", 0);
            info.args = item.optInt("args");
            info.args2 = item.optInt("args2");
            info.totalTime = item.optInt("totalTime");
            mappings.add(info);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public InputInjector getInputInjector() {
        return inputInjector;
    }

    public KeyMappingInfo findMapping(int type) {
        // The first mapping of a type in file order wins, so later duplicates are never returned.
        for (KeyMappingInfo info : mappings) {
            if (info.type == type) return info;
        }
        return null;
    }

    public KeyMappingInfo getSightBeadMapping() {
        return findMapping(10);
    }

    public float getSensitivityX() {
        return sensitivityX;
    }

    public float getSensitivityY() {
        return sensitivityY;
    }

    public boolean isEdgeSlowdown() {
        return edgeSlowdown;
    }

    public boolean isFreeLook() {
        return freeLook;
    }

    public boolean isDirectMove() {
        return directMove;
    }

    public boolean isRapidFireMode() {
        return rapidFireMode;
    }

    public boolean isAltFireKeyEnabled() {
        return altFireKeyEnabled;
    }

    public int getSightUpdateDelay() {
        return sightUpdateDelay;
    }

    /**
     * Returns the live field, so changes made by a caller change this center's bounds.
     */
    public Rect getSightBeadBounds() {
        return sightBeadBounds;
    }

    public Rect getScreenRect() {
        return screenRect;
    }

    /** 按下 id 的触点，取最小的空闲 pointer id；已按下时移动它 */
    public void touchDown(int id, float x, float y) {
        // A second down for an id already held becomes a move, not a new pointer.
        if (touchIds.contains(id)) {
            touchMove(id, x, y);
            return;
        }
        int index = 0;
        while (index < pointers.size() && pointers.get(index).id == index) index++;
        PointerProperties pointer = new PointerProperties();
        pointer.id = index;
        pointer.toolType = MotionEvent.TOOL_TYPE_FINGER;
        PointerCoords point = new PointerCoords();
        point.x = x;
        point.y = y;
        // Inserting at that index keeps all three lists sorted by pointer id and aligned with each
        // other.
        touchIds.add(index, id);
        pointers.add(index, pointer);
        coords.add(index, point);
        // The first pointer starts a new gesture with a fresh downTime. Later pointers send
        // POINTER_DOWN carrying their slot index.
        if (touchIds.size() == 1) {
            downTime = SystemClock.uptimeMillis();
            inject(MotionEvent.ACTION_DOWN, 0);
        } else {
            inject(MotionEvent.ACTION_POINTER_DOWN, index);
        }
    }

    public void touchMove(int id, float x, float y) {
        int index = touchIds.indexOf(id);
        // An unknown id is ignored, and no event is sent.
        if (index < 0) return;
        coords.get(index).x = x;
        coords.get(index).y = y;
        // A MOVE carries every pointer's coordinates and no pointer index.
        inject(MotionEvent.ACTION_MOVE, 0);
    }

    /** 在触点最后的位置抬起它；x/y 不用 */
    public void touchUp(int id, float x, float y) {
        int index = touchIds.indexOf(id);
        if (index < 0) return;
        // The event is built before removal, so it still includes the lifting pointer at its last
        // stored position. The x and y arguments are never used.
        inject(touchIds.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, index);
        touchIds.remove(index);
        pointers.remove(index);
        coords.remove(index);
    }

    private void inject(int action, int index) {
        // The slot index is shifted into the pointer-index bits. For example, POINTER_DOWN (5) at
        // index 1 gives 5 | (1 << 8) = 261. The pointer count comes from the current list size.
        inputInjector.injectMotionEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), touchIds.size(),
                pointers.toArray(new PointerProperties[0]), coords.toArray(new PointerCoords[0]),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
