/*
 * Plain mapping record filled by ConvertCenter.load. Its keyCode also serves as the touch id in
 * EventModel.injectTouch.
 */
package com.melsavio.gameassistant.convert.bean;

/**
 * 一个按键映射：按键、触点位置与参数。type 9 为开火，10 为准星。
 */
public class KeyMappingInfo {

    public int type;
    public int keyCode;
    public int args;
    public int args2;
    public int totalTime;
    public float x;
    public float y;
}
