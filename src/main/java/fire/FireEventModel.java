package fire;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melsavio.gameassistant.convert.bean.KeyMappingInfo;
import com.melsavio.gameassistant.convert.core.ConvertCenter;
import com.melsavio.gameassistant.convert.core.EventModel;

import java.util.Random;

import util.DebugLog;
import util.KeyActions;

/**
 * 开火事件模型：准星移动、后坐力与连点。
 */
public class FireEventModel extends EventModel {

    public static final String TAG = "FireEventModel";
    public static final float JITTER_RADIUS = 8.0f;
    public static final int MSG_FLUSH_MOVE = 0;
    public static final int MSG_FIRE_START = 1;
    public static final int MSG_RECOIL = 2;

    public boolean sightDown = false;
    public boolean moveRequested = false;
    public int sightKeyCode;
    public Handler handler = null;
    public float accumX = 0.0f, accumY = 0.0f;
    public float sightX, sightY;
    public long lastMoveTime = 0L;
    public static int moveDelayMs = 20;
    public int recoilSpeed = 0;
    public int recoilIndex = 0;
    public boolean recoilEnabled = false;
    public boolean halfSpeed = false;
    public short[] recoilPattern;
    public final Random random = new Random();
    public boolean flushPending;
    public boolean recoilInverted = false;
    public FireTapSequence tapSequence;

    public FireEventModel(ConvertCenter center) {
        super(center);
        initHandler();
    }

    /** 按触摸事件的 x/y 移动准星 */
    public boolean moveSightByTouch(MotionEvent event) {
        return moveSightBead(event.getX(), event.getY(), false);
    }

    /** 准星未按下时按下准星 */
    public void refreshSight() {
        // Presses only when nothing is held. An active sight is left where it is.
        if (!sightDown) {
            updateSight();
        }
    }

    public final void initHandler() {
        // Calling again keeps the existing handler.
        if (handler != null) return;
        // Runs on the center handler's looper, so these messages share that thread with center's
        // own posts.
        handler = new Handler(center.getHandler().getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FLUSH_MOVE:
                        flushPending = false;
                        // Flushes accumulated movement. flushPending is cleared first so
                        // scheduleFlush can queue again. Within moveDelayMs of the last reset it
                        // waits out the rest, e.g. 5 ms elapsed with 20 ms delay waits 15 ms.
                        if (Float.compare(accumX, 0f) != 0 || Float.compare(accumY, 0f) != 0) {
                            long elapsed = SystemClock.uptimeMillis() - lastMoveTime;
                            if (elapsed < moveDelayMs) {
                                scheduleFlush(moveDelayMs - elapsed);
                                return;
                            }
                            updateSight();
                            scheduleFlush(center.getSightUpdateDelay());
                        }
                        break;
                    case MSG_FIRE_START:
                        if (sightDown) {
                            KeyMappingInfo info = center.getSightBeadMapping();
                            if (info == null) break;
                            moveRequested = true;
                            resetSightIfOutside(info, sightX, sightY);
                        }
                        if (DebugLog.isEnabled()) {
                            DebugLog.log("FireEventModel", "EventHandler what=1");
                        }
                        break;
                    case MSG_RECOIL:
                        final KeyMappingInfo infoRecoil = findFireMapping();
                        if (infoRecoil == null) break;
                        int scaledSpeed = recoilSpeed;
                        // If anything throws here, scaledSpeed keeps the plain recoilSpeed.
                        try {
                            if (recoilPattern != null && recoilPattern.length > 0) {
                                // 每 5 次取下一个后坐力值
                                int index2 = recoilIndex / 5;
                                // With recoilEnabled, running past the last entry releases the
                                // fire key and returns without rescheduling, which ends the loop.
                                // Otherwise the last entry is repeated.
                                if (recoilEnabled && index2 > recoilPattern.length - 1) {
                                    center.getHandler().post(() -> sendKeyUp(infoRecoil));
                                    return;
                                }
                                index2 = Math.min(index2, recoilPattern.length - 1);
                                scaledSpeed = recoilPattern[index2] - 50;
                            }
                        } catch (Exception ignored) {
                        }
                        // 速度换算为每次的纵向位移，-50 表示不移动
                        float recoilOffsetY = scaledSpeed * 0.0585f + 3.075f;
                        // Pattern value 70 gives speed 20 and 4.245 px per tick. Speed -50 would
                        // still give 0.15, hence the override.
                        if (scaledSpeed == -50) {
                            recoilOffsetY = 0;
                        }
                        if (recoilInverted) {
                            recoilOffsetY = -recoilOffsetY;
                        }
                        moveSightBead(0, recoilOffsetY, true);
                        if (DebugLog.isEnabled()) {
                            DebugLog.log("FireEventModel", "EventHandler message 2: scale=", recoilOffsetY, ", mRecoilSpeed=", recoilSpeed, ", mRecoilIndex=", recoilIndex, ", speed=", scaledSpeed);
                        }
                        recoilIndex++;
                        // Re-posts itself every 10 ms until MSG_RECOIL is removed or the pattern
                        // ends.
                        handler.sendEmptyMessageDelayed(MSG_RECOIL, 10);
                        break;
                }
            }

            public final void sendKeyUp(KeyMappingInfo info) {
                center.getInputInjector().injectKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, info.keyCode));
            }
        };
    }

    @Override
    public void releaseSight() {
        if (sightDown) {
            if (handler != null) {
                // Pending flush and recoil messages are dropped before the touch is lifted, so
                // neither moves a released sight.
                handler.removeMessages(MSG_FLUSH_MOVE);
                flushPending = false;
                handler.removeMessages(MSG_RECOIL);
            }
            sightDown = false;
            center.touchUp(sightKeyCode, 0f, 0f);
        }
    }

    public final void scheduleFlush(long delayMs) {
        // Keeps at most one MSG_FLUSH_MOVE queued. A failed send leaves flushPending false.
        if (!flushPending) {
            flushPending = handler.sendEmptyMessageDelayed(MSG_FLUSH_MOVE, delayMs);
        }
    }

    public void setHalfSpeed(boolean halfSpeed) {
        this.halfSpeed = halfSpeed;
    }

    public void startFiring() {
        if (handler == null) return;
        handler.removeMessages(MSG_FIRE_START);
        handler.sendEmptyMessage(MSG_FIRE_START);
    }

    public void stopRecoil() {
        if (handler == null) return;
        handler.removeMessages(MSG_RECOIL);
    }

    public final void updateSight() {
        KeyMappingInfo info = center.getSightBeadMapping();
        if (info == null) return;
        if (sightDown) {
            float newX = sightX + accumX;
            float newY = sightY + accumY;
            // 0x10000 置位时由 0x20000 决定是否跳过边界检查
            boolean skipBoundsCheck = (info.args2 & 65536) != 0 ? (info.args2 & 131072) != 0 : (center.isEdgeSlowdown() || center.isFreeLook());
            // && binds tighter than ||, so when the flag is set and the bead bounds are empty,
            // resetSightIfOutside is skipped and the sight moves with no edge check. Otherwise the
            // sight only moves if it stayed inside the bounds.
            if (skipBoundsCheck && center.getSightBeadBounds().isEmpty() || !resetSightIfOutside(info, newX, newY)) {
                sightX = newX;
                sightY = newY;
                center.touchMove(info.keyCode, sightX, sightY);
            }
            accumX = 0;
            accumY = 0;
        } else {
            // The first call only presses at the mapping's centre. accumX/accumY are kept and
            // applied on the next call.
            sightDown = true;
            sightX = info.x;
            sightY = info.y;
            sightKeyCode = info.keyCode;
            center.touchDown(info.keyCode, sightX, sightY);
        }
        // Bit 0 of args2 turns on a periodic re-press. MSG_FIRE_START sets moveRequested, so the
        // sight is lifted wherever it is.
        if ((info.args2 & 1) == 0) return;
        handler.removeMessages(MSG_FIRE_START);
        if (sightDown) {
            // 第 5~15 位为延时，0 时默认 150ms
            int delay = (info.args2 & 65504) >> 5;
            handler.sendEmptyMessageDelayed(MSG_FIRE_START, delay == 0 ? 150 : delay);
        }
    }

    /** 按开火映射执行连点，或按下/抬起 */
    public boolean handleFireKey(int keyCode) {
        KeyMappingInfo info = findFireMapping();
        if (info == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.log(TAG, " not find fire keymapping");
            }
            return false;
        }
        // The tap sequence runs when bit 0 of args disagrees with rapid-fire mode. In that branch
        // a key-up only cancels it.
        if ((((info.args & 1) != 0 && !center.isRapidFireMode()) || ((info.args & 1) == 0 && center.isRapidFireMode()))) {
            if (tapSequence != null && tapSequence.isActive()) {
                tapSequence.cancel();
            }
            if (!KeyActions.isUp(keyCode)) {
                tapSequence = new FireTapSequence(center.getHandler(), info);
                tapSequence.start();
            }
        } else if (KeyActions.isUp(keyCode)) {
            center.touchUp(info.keyCode, info.x, info.y);
        } else if (KeyActions.isDown(keyCode)) {
            float jitterX = info.x;
            float jitterY = info.y;
            if ((info.args2 & 4) != 0) {
                // nextInt(17) yields 0 to 16, so the offset is -8 to +8 px inclusive.
                jitterX += -JITTER_RADIUS + random.nextInt((int) (JITTER_RADIUS * 2 + 1));
                jitterY += -JITTER_RADIUS + random.nextInt((int) (JITTER_RADIUS * 2 + 1));
            }
            center.touchDown(info.keyCode, jitterX, jitterY);
        }
        return true;
    }

    public class FireTapSequence {

        public final Handler handler;
        public final KeyMappingInfo info;
        public final int interval;
        public final boolean jitter;
        public int remainingShots;

        public Runnable tapRunnable = new Runnable() {
            @Override
            public void run() {
                if (remainingShots <= 0) return;
                remainingShots--;
                final float x;
                final float y;
                if (jitter) {
                    x = info.x - JITTER_RADIUS + random.nextInt((int) (JITTER_RADIUS * 2 + 1));
                    y = info.y - JITTER_RADIUS + random.nextInt((int) (JITTER_RADIUS * 2 + 1));
                } else {
                    x = info.x;
                    y = info.y;
                }
                handler.post(() -> injectTouch(KeyEvent.ACTION_DOWN, info, x, y));
                // With totalTime 100, down is at 0, up at 50 and the next tap at 100. Down and up
                // use the same jittered point.
                handler.postDelayed(() -> injectTouch(KeyEvent.ACTION_UP, info, x, y),
                        interval / 2);
                handler.postDelayed(this, interval);
            }
        };

        public FireTapSequence(Handler handler, KeyMappingInfo info) {
            this.handler = handler;
            this.info = info;
            this.interval = info.totalTime;
            this.jitter = (info.args2 & 4) != 0;
        }

        public void start() {
            // 100000 is the shot limit. cancel zeroes it, so a tapRunnable that already ran stops
            // re-posting.
            remainingShots = 100000;
            handler.post(tapRunnable);
        }

        public void cancel() {
            // Only tapRunnable is removed. An already-posted ACTION_UP still runs, so a touch is
            // not left down.
            handler.removeCallbacks(tapRunnable);
            remainingShots = 0;
        }

        public boolean isActive() {
            return remainingShots > 0;
        }
    }

    /** 查找开火映射 */
    public KeyMappingInfo findFireMapping() {
        return center.findMapping(9);
    }

    public final boolean moveSightBead(float moveX, float moveY, boolean ignoreSpeed) {
        KeyMappingInfo info = center.getSightBeadMapping();
        if (info == null) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("FireEventModel", " not find sightbead keymapping");
            }
            return false;
        }
        // A zero move changes no state and still counts as handled.
        if (Float.compare(moveX, 0f) == 0 && Float.compare(moveY, 0f) == 0) {
            return true;
        }
        float scaleX = center.getSensitivityX();
        float scaleY = center.getSensitivityY();
        if (center.isEdgeSlowdown()) {
            Rect display = center.getScreenRect();
            // Horizontal sensitivity drops with distance from the mapping's centre, e.g. 480 px
            // off on a 1920 px screen gives ratio 0.25 and factor 1/3.
            float ratio = Math.abs(sightX - info.x) / display.width();
            scaleX = scaleX * (1f / (ratio * JITTER_RADIUS + 1f));
        }
        float offsetX = moveX * scaleX;
        float offsetY = moveY * scaleY;
        if (!ignoreSpeed && halfSpeed) {
            offsetX /= 2f;
            offsetY /= 2f;
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log("FireEventModel", "moveSightBead: offsetX:", offsetX, ", offsetY:", offsetY, ", AllOffsetX:", accumX, ", AllOssetY:", accumY);
        }
        accumX += offsetX;
        accumY += offsetY;
        if (center.isDirectMove()) {
            if (Float.compare(accumX, 0f) == 0 && Float.compare(accumY, 0f) == 0) return true;
            // Direct mode applies movement only once moveDelayMs has passed since the last reset.
            // Until then it just accumulates.
            if (SystemClock.uptimeMillis() - lastMoveTime > moveDelayMs) {
                updateSight();
            }
        } else {
            scheduleFlush(0);
        }
        return true;
    }

    /**
     * Returns true when it lifted the touch. Limits are the screen inset by 100 px unless bead
     * bounds are set. After a lift sightDown is false, so the next updateSight presses again at the
     * centre.
     */
    public final boolean resetSightIfOutside(KeyMappingInfo info, float moveX, float moveY) {
        Rect display = center.getScreenRect();
        int left = display.left + 100;
        int right = display.right - 100;
        int top = display.top + 100;
        int bottom = display.bottom - 100;
        if (!center.getSightBeadBounds().isEmpty()) {
            left = center.getSightBeadBounds().left;
            right = center.getSightBeadBounds().right;
            top = center.getSightBeadBounds().top;
            bottom = center.getSightBeadBounds().bottom;
        }
        if (moveX < left || moveX > right || moveY < top || moveY > bottom || moveRequested) {
            if (DebugLog.isEnabled()) {
                DebugLog.log("FireEventModel", "todoDownUp2 rect:", display, " mSightBeadMoveX:", moveX, " mSightBeadMoveY:", moveY);
            }
            center.touchUp(info.keyCode, sightX, sightY);
            sightX = info.x;
            sightY = info.y;
            sightDown = false;
            moveRequested = false;
            lastMoveTime = SystemClock.uptimeMillis();
            return true;
        }
        return false;
    }

    public void startRecoil(boolean shootWithRecoilFlip) {
        recoilInverted = shootWithRecoilFlip;
        recoilIndex = 0;
        if (handler == null) return;
        handler.removeMessages(MSG_RECOIL);
        handler.sendEmptyMessage(MSG_RECOIL);
    }

    public boolean matchesKey(KeyMappingInfo info, int keyCode) {
        if (center.isAltFireKeyEnabled() && keyCode == 315) return true;
        return info.keyCode == keyCode;
    }

    public void setRecoil(int speed, short[] pattern, boolean enabled) {
        recoilSpeed = speed;
        recoilPattern = pattern;
        recoilEnabled = enabled;
    }

}
