/*
 * Builds one focusable view that stands for the game screen. It creates a ConvertCenter sized to
 * the display and a FireEventModel over it, then loads the keymap asset into both. Keys are
 * checked against the fire mapping: the fire key is consumed and drives firing and recoil in the
 * model, and every other key goes to normal dispatch. Captured mouse motion goes to the model to
 * move the sight. Pointer capture is requested whenever the window gains focus, and losing it
 * releases the sight. Touches made by the center come back through injectMotionEvent onto the
 * view.
 */
package com.melsavio.gameassistant;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.melsavio.gameassistant.convert.bean.KeyMappingInfo;
import com.melsavio.gameassistant.convert.core.ConvertCenter;
import com.melsavio.gameassistant.convert.core.InputInjector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import fire.FireEventModel;
import util.KeyActions;

/**
 * 入口：按键与捕获的鼠标移动交给 FireEventModel，合成的触摸落在代表游戏画面的视图上。
 */
public class MainActivity extends Activity implements InputInjector {

    View screen;
    ConvertCenter center;
    FireEventModel model;
    boolean recoilFlip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new View(this);
        screen.setFocusable(true);
        screen.setFocusableInTouchMode(true);
        // The lambda reads model only when an event arrives, so assigning it a few lines later
        // works. Capture is requested only from onWindowFocusChanged, which runs after onCreate.
        screen.setOnCapturedPointerListener((view, event) -> model.moveSightByTouch(event));
        setContentView(screen);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The screen rect covers the whole display in pixels, starting at the origin.
        center = new ConvertCenter(this, new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));
        model = new FireEventModel(center);
        try (InputStream in = getAssets().open("keymap.json")) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token. An empty
            // asset makes next() throw NoSuchElementException, which the catch below does not
            // handle.
            load(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (IOException | JSONException e) {
            // A missing or malformed asset aborts activity creation.
            throw new IllegalStateException("keymap.json", e);
        }
    }

    /** 读取键位：映射与选项交给 center，后坐力与半速交给 model */
    void load(JSONObject keymap) throws JSONException {
        center.load(keymap);
        JSONObject recoil = keymap.optJSONObject("recoil");
        // An absent recoil object becomes empty, so the opt calls below give speed -50, an empty
        // pattern, disabled, and no flip.
        if (recoil == null) recoil = new JSONObject();
        JSONArray values = recoil.optJSONArray("pattern");
        short[] pattern = new short[values == null ? 0 : values.length()];
        for (int i = 0; i < pattern.length; i++) {
            // Each entry is narrowed to short, so a value outside that range wraps; for example,
            // 70000 becomes 4464.
            pattern[i] = (short) values.getInt(i);
        }
        model.setRecoil(recoil.optInt("speed", -50), pattern, recoil.optBoolean("enabled"));
        // Flip is not given to the model at load time. It is kept here and passed to startRecoil
        // on every fire press.
        recoilFlip = recoil.optBoolean("flip");
        // halfSpeed is read from the top level of the keymap, not from the recoil object.
        model.setHalfSpeed(keymap.optBoolean("halfSpeed"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The lookup runs on every event, so a reloaded keymap takes effect at once. With no type
        // 9 mapping, every key falls through to normal dispatch and returns its result.
        KeyMappingInfo fire = model.findFireMapping();
        if (fire == null || !model.matchesKey(fire, event.getKeyCode())) {
            return super.dispatchKeyEvent(event);
        }
        // Auto-repeats of the fire key are consumed but ignored, so holding the key never restarts
        // firing.
        if (event.getRepeatCount() > 0) return true;
        // handleFireKey sees every action, including ones that are neither down nor up, before the
        // start and stop calls below.
        model.handleFireKey(event.getAction());
        if (KeyActions.isDown(event.getAction())) {
            model.startFiring();
            model.startRecoil(recoilFlip);
        } else if (KeyActions.isUp(event.getAction())) {
            // A key up stops only the recoil here. Any other effect of the release comes from
            // handleFireKey above.
            model.stopRecoil();
        }
        return true;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        if (hasCapture) {
            model.refreshSight();
        } else {
            model.releaseSight();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The view needs focus before it can request pointer capture.
            screen.requestFocus();
            screen.requestPointerCapture();
        }
    }

    @Override
    public void injectKeyEvent(KeyEvent event) {
        // Injected keys take the same fire-key check as real ones.
        dispatchKeyEvent(event);
    }

    @Override
    public void injectMotionEvent(MotionEvent event) {
        // Touches go straight to the view rather than through the window, so only screen and its
        // listeners see them.
        screen.dispatchTouchEvent(event);
    }
}
