/*
 * Receives synthetic key and touch events. ConvertCenter sends every touch it builds through
 * injectMotionEvent.
 */
package com.melsavio.gameassistant.convert.core;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 合成事件的去处：按键与触摸。
 */
public interface InputInjector {

    void injectKeyEvent(KeyEvent event);

    void injectMotionEvent(MotionEvent event);
}
