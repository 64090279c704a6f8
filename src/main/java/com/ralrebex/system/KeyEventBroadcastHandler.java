/*
 * Turns press and release broadcasts for hardware keys into click or long-press broadcasts.
 * register() subscribes one receiver to nine actions, guarded by a permission. Each press action
 * installs a click and long-click listener pair for its key and schedules CheckForLongPress on
 * mHandler 3000 ms later. If that runnable fires before the release, the long listener sends a
 * LONG_CLICK broadcast and the release only calls onKeyLongUp. Otherwise the release cancels the
 * runnable and the click listener sends a CLICK broadcast. Every release clears the listeners and
 * the stored event-button key, so only one press is tracked at a time.
 */
package com.ralrebex.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import com.ralrebex.application.CoreApplication;

/**
 * 
 * 创建一个单例
 * 检测多少秒之内没有弹起事件，则检测为长按事件
 * 
 */
public class KeyEventBroadcastHandler {
    private static final String TAG = "KeyEventReceiver";
    /**
     * Release actions only finish the press in progress; they do not check which key started it,
     * so any UP action ends whatever press is pending.
     */
    private static final String ACTION_KEYEVENT_ALARM_EMERGENCY_DOWN = "com.ralrebex.action.ALARM_EMERGENCY_DOWN";
    private static final String ACTION_KEYEVENT_ALARM_EMERGENCY_UP = "com.ralrebex.action.ALARM_EMERGENCY_UP";
    private static final String ACTION_KEYEVENT_SWITCH_GROUP_UP_U = "com.ralrebex.action.SWITCH_GROUP_UUP";
    private static final String ACTION_KEYEVENT_SWITCH_GROUP_UP_D = "com.ralrebex.action.SWITCH_GROUP_DUP";
    private static final String ACTION_KEYEVENT_SWITCH_GROUP_DOWN_U = "com.ralrebex.action.SWITCH_GROUP_UDOWN";
    private static final String ACTION_KEYEVENT_SWITCH_GROUP_DOWN_D= "com.ralrebex.action.SWITCH_GROUP_DDOWN";

    /**
     * This pair is handled like the U and D pairs, with its own key code.
     */
    private static final String ACTION_KEYEVENT_SWITCH_GROUP_UP = "com.ralrebex.action.SWITCH_GROUP_UP";
    private static final String ACTION_KEYEVENT_SWITCH_GROUP_DOWN= "com.ralrebex.action.SWITCH_GROUP_DOWN";
    /**
     * Unlike the fixed actions, this one carries a KeyEvent extra, and press or release is read
     * from that event's action.
     */
    private static final String ACTION_KEYEVENT_EVENT_BUTTON= "com.ralrebex.action.EVENT_BUTTON";

    //事件按键的名称
    private static final String KEYEVENT_BUTTON_EXTRA= "com.ralrebex.extra.KEY_EVENT";

    // 长按事件默认时长（3s）
    private static final long LONG_CLICK_TIME = 3000;

    /**
     * Used twice: it limits which senders can reach mReceiver, and which receivers get the ordered
     * broadcasts sent by sendBroadcast.
     */
    public static final String LONG_CLICK_RECEIVE_PERMISSION = "com.ralrebex.permission.COREAPP_LONG_CLICK_RECEIVE_PERMISSION";
    //保存事件
    private static KeyEvent sCurrentHandleEventButton;

    /**
     * The no-argument Handler binds to the Looper of the thread that first builds the singleton,
     * so CheckForLongPress runs there; that thread must have a Looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Kept in a field so unregister() can pass the same instance that register() added.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHandleIntent(intent);
        }

    };

    private static KeyEventBroadcastHandler sKeyEventReceiver;
    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static KeyEventBroadcastHandler getDefault() {
        if (sKeyEventReceiver == null) {
            sKeyEventReceiver = new KeyEventBroadcastHandler();
        }
        return sKeyEventReceiver;
    }

    /**
     * 注册监听广播
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_KEYEVENT_ALARM_EMERGENCY_DOWN);
        filter.addAction(ACTION_KEYEVENT_ALARM_EMERGENCY_UP);
        filter.addAction(ACTION_KEYEVENT_SWITCH_GROUP_DOWN_U);
        filter.addAction(ACTION_KEYEVENT_SWITCH_GROUP_UP_U);
        filter.addAction(ACTION_KEYEVENT_SWITCH_GROUP_DOWN_D);
        filter.addAction(ACTION_KEYEVENT_SWITCH_GROUP_UP_D);
        filter.addAction(ACTION_KEYEVENT_SWITCH_GROUP_DOWN);
        filter.addAction(ACTION_KEYEVENT_SWITCH_GROUP_UP);
        filter.addAction(ACTION_KEYEVENT_EVENT_BUTTON);
        // With a null scheduler, onReceive runs on the main thread; only senders holding the
        // permission are delivered.
        CoreApplication.getDefault().registerReceiver(mReceiver, filter, LONG_CLICK_RECEIVE_PERMISSION, null);
    }

    /**
     * 反注册广播
     */
    public void unregister() {
        // Must follow register(); Android throws IllegalArgumentException when unregistering a
        // receiver that is not registered.
        CoreApplication.getDefault().unregisterReceiver(mReceiver);
    }


    /**
     * Routes each action to the press or release step. Example: ALARM_EMERGENCY_DOWN at 0 s and
     * ALARM_EMERGENCY_UP at 1 s give one CLICK. If the UP comes at 4 s instead, a LONG_CLICK is
     * sent at 3 s and the UP only calls onKeyLongUp.
     */
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Log.i(TAG, "onHandleIntent action = " + action);
        if (ACTION_KEYEVENT_ALARM_EMERGENCY_DOWN.equals(action)) {
            // Listeners must be set before onKeyDown, because the runnable and onKeyUp read
            // whatever is current when they run.
            setCurrentOnKeyClickListener(mOnAlarmKeyClickListener);
            setCurrentOnKeyLongClickListener(mOnAlarmKeyLongClickListener);
            onKeyDown();
        } else if (ACTION_KEYEVENT_ALARM_EMERGENCY_UP.equals(action)) {
            onKeyUp();
        } else if (ACTION_KEYEVENT_SWITCH_GROUP_DOWN_U.equals(action)){
            setCurrentOnKeyClickListener(mOnUSwitchGroupKeyClickListener);
            setCurrentOnKeyLongClickListener(mOnUSwitchGroupKeyLongClickListener);
            onKeyDown();
        } else if (ACTION_KEYEVENT_SWITCH_GROUP_UP_U.equals(action)){
            onKeyUp();
        } else if (ACTION_KEYEVENT_SWITCH_GROUP_DOWN_D.equals(action)){
            setCurrentOnKeyClickListener(mOnDSwitchGroupKeyClickListener);
            setCurrentOnKeyLongClickListener(mOnDSwitchGroupKeyLongClickListener);
            onKeyDown();
        } else if (ACTION_KEYEVENT_SWITCH_GROUP_UP_D.equals(action)){
            onKeyUp();
        } else if (ACTION_KEYEVENT_SWITCH_GROUP_DOWN.equals(action)){
            setCurrentOnKeyClickListener(mOnSwitchGroupKeyClickListener);
            setCurrentOnKeyLongClickListener(mOnSwitchGroupKeyLongClickListener);
            onKeyDown();
        } else if (ACTION_KEYEVENT_SWITCH_GROUP_UP.equals(action)){
            onKeyUp();
        } else if (ACTION_KEYEVENT_EVENT_BUTTON.equals(action)) {
            // Expects the extras to hold a KeyEvent under this key; missing extras or another type
            // throw here.
            KeyEvent event = (KeyEvent) intent.getExtras().get(KEYEVENT_BUTTON_EXTRA);
            Log.i(TAG, "onHandleIntent&&ACTION_KEYEVENT_EVENT_BUTTON event = "+event+" ,\n sCurrentHandleEventButton = "+sCurrentHandleEventButton);
            // With no tracked press, only ACTION_DOWN starts one, and a stray ACTION_UP is
            // ignored.
            if(sCurrentHandleEventButton == null){
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    sCurrentHandleEventButton = event;
                    setCurrentOnKeyClickListener(mOnKeyEventButtonClickListener);
                    setCurrentOnKeyLongClickListener(mOnKeyEventButtonLongClickListener);
                    onKeyDown();
                }
            } else {
                // While a press is tracked, only an ACTION_UP with the same key code ends it;
                // repeated downs and other keys' events are dropped.
                if(event.getKeyCode() == sCurrentHandleEventButton.getKeyCode()){
                   if(event.getAction() == KeyEvent.ACTION_UP){
                       onKeyUp();
                   }
                }
            }
        }
    }



    private OnKeyClickListener mCurrentOnKeyClickListener;

    private void setCurrentOnKeyClickListener(OnKeyClickListener lis){
        mCurrentOnKeyClickListener = lis;
    };

    /**
     * Ordered delivery hands the intent to permitted receivers one at a time, in priority order.
     */
    protected void sendBroadcast(Intent intent) {
        CoreApplication.getDefault().sendOrderedBroadcast(intent, LONG_CLICK_RECEIVE_PERMISSION);
    }

    private OnKeyLongClickListener mCurrentOnKeyLongClickListener;
    private void setCurrentOnKeyLongClickListener(OnKeyLongClickListener lis){
        mCurrentOnKeyLongClickListener = lis;
    };
    /**
     * Sends a CLICK carrying a newly built ACTION_DOWN KeyEvent with key code 267; receivers tell
     * the keys apart by this code.
     */
    private OnKeyClickListener mOnAlarmKeyClickListener = new OnKeyClickListener() {
        @Override
        public void onKeyClick() {
            Log.i(TAG, "mOnAlarmKeyLongClickListener onKeyClick() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 267);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };
    /**
     * The release after a long press only logs; the LONG_CLICK is sent on onKeyLongDown, with the
     * same code as the click.
     */
    private OnKeyLongClickListener mOnAlarmKeyLongClickListener = new OnKeyLongClickListener() {
        @Override
        public void onKeyLongUp() {
            Log.i(TAG, "mOnAlarmKeyLongClickListener onKeyLongUp() ");
        }

        @Override
        public void onKeyLongDown() {
            Log.i(TAG, "mOnAlarmKeyLongClickListener onKeyLongDown() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.LONG_CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 267);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };


    /**
     * Same shape as the alarm pair, with key code 271.
     */
    private OnKeyClickListener mOnUSwitchGroupKeyClickListener = new OnKeyClickListener() {
        @Override
        public void onKeyClick() {
            Log.i(TAG, "mOnUSwitchGroupKeyClickListener onKeyClick() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 271);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };
    private OnKeyLongClickListener mOnUSwitchGroupKeyLongClickListener = new OnKeyLongClickListener() {
        @Override
        public void onKeyLongUp() {
            Log.i(TAG, "mOnUSwitchGroupKeyLongClickListener onKeyLongUp() ");
        }

        @Override
        public void onKeyLongDown() {
            Log.i(TAG, "mOnUSwitchGroupKeyLongClickListener onKeyLongDown() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.LONG_CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 271);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };


    /**
     * Same shape as the alarm pair, with key code 270.
     */
    private OnKeyClickListener mOnDSwitchGroupKeyClickListener = new OnKeyClickListener() {
        @Override
        public void onKeyClick() {
            Log.i(TAG, "mOnDSwitchGroupKeyClickListener onKeyClick() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 270);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };
    private OnKeyLongClickListener mOnDSwitchGroupKeyLongClickListener = new OnKeyLongClickListener() {
        @Override
        public void onKeyLongUp() {
            Log.i(TAG, "mOnDSwitchGroupKeyLongClickListener onKeyLongUp() ");
        }

        @Override
        public void onKeyLongDown() {
            Log.i(TAG, "mOnDSwitchGroupKeyLongClickListener onKeyLongDown() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.LONG_CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 270);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };

    /**
     * Same shape as the alarm pair, with key code 217.
     */
    private OnKeyClickListener mOnSwitchGroupKeyClickListener = new OnKeyClickListener() {
        @Override
        public void onKeyClick() {
            Log.i(TAG, "mOnSwitchGroupKeyClickListener onKeyClick() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 217);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };
    private OnKeyLongClickListener mOnSwitchGroupKeyLongClickListener = new OnKeyLongClickListener() {
        @Override
        public void onKeyLongUp() {
            Log.i(TAG, "mOnSwitchGroupKeyLongClickListener onKeyLongUp() ");
        }

        @Override
        public void onKeyLongDown() {
            Log.i(TAG, "mOnSwitchGroupKeyLongClickListener onKeyLongDown() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.LONG_CLICK");
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, 217);
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", keyEvent);
            sendBroadcast(intent);
        }
    };


    /**
     * Forwards the original stored event instead of building one, so the key code comes from the
     * sender. The reset here is repeated by the finally block in onKeyUp.
     */
    private OnKeyClickListener mOnKeyEventButtonClickListener = new OnKeyClickListener() {
        @Override
        public void onKeyClick() {
            Log.i(TAG, "mOnKeyEventButtonClickListener onKeyClick() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.CLICK");
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", sCurrentHandleEventButton);
            sendBroadcast(intent);
            sCurrentHandleEventButton = null;
        }
    };
    private OnKeyLongClickListener mOnKeyEventButtonLongClickListener = new OnKeyLongClickListener() {
        @Override
        public void onKeyLongUp() {
            Log.i(TAG, "mOnKeyEventButtonLongClickListener onKeyLongUp() ");
            sCurrentHandleEventButton = null;
        }

        // The stored event stays set here, because the release that ends this press has not
        // arrived yet.
        @Override
        public void onKeyLongDown() {
            Log.i(TAG, "mOnKeyEventButtonLongClickListener onKeyLongDown() ");
            Intent intent = new Intent("com.ralrebex.sipua.common.LONG_CLICK");
            intent.putExtra("com.ralrebex.sipua.common.KEYEVENT_EXTRAS", sCurrentHandleEventButton);
            sendBroadcast(intent);
        }
    };

    public interface OnKeyClickListener {
        void onKeyClick();
    }

    /**
     * onKeyLongDown fires when the hold time elapses, and onKeyLongUp fires on the release that
     * follows it.
     */
    public interface OnKeyLongClickListener {
        void onKeyLongUp();
        void onKeyLongDown();
    }

    /**
     * Built on the first press and reused, so removeCallbacks can find every posting by object
     * identity.
     */
    private CheckForLongPress mPendingCheckForLongPress;

    class CheckForLongPress implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "CheckForLongPress run() ");
            // performKeyLongDown always returns true, so the flag is set whenever the runnable
            // runs, even with no listener installed.
            if (performKeyLongDown()) {
                mHasPerformedLongPress = true;
            }
        }
    };

    private boolean performKeyLongDown() {
        if (mCurrentOnKeyLongClickListener != null) {
            mCurrentOnKeyLongClickListener.onKeyLongDown();
        }
        return true;
    }

    private boolean performKeyLongUp() {
        if (mCurrentOnKeyLongClickListener != null) {
            mCurrentOnKeyLongClickListener.onKeyLongUp();
        }
        return true;
    }

    private void performClick() {
        if (mCurrentOnKeyClickListener != null) {
            mCurrentOnKeyClickListener.onKeyClick();
        }
    }

    /**
     * Decides on release whether the press was long (true) or a click (false).
     */
    private boolean mHasPerformedLongPress = false;

    /**
     * Removes every pending posting of the shared runnable from mHandler's queue.
     */
    private void removeLongClickCallback() {
        mHandler.removeCallbacks(mPendingCheckForLongPress);
    }

    /**
     * Resets the flag before posting, so a long press left over from an earlier key does not turn
     * this press's release into a long-up.
     */
    private void checkForLongClick(long delay) {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mHandler.postDelayed(mPendingCheckForLongPress, delay);
    }

    /**
     * A delay of 0 falls back to 3000 ms; any other value is passed to postDelayed as given.
     */
    private void onKeyDown(long timeCheck) {
        mHasPerformedLongPress = false;
        long time = timeCheck;
        if (time == 0) {
            time = LONG_CLICK_TIME;
        }
        checkForLongClick(time);
    }
    private void onKeyDown() {
        Log.i(TAG, "KeyEventBroadcastHandler&onKeyDown() ");
        mHasPerformedLongPress = false;
        checkForLongClick(LONG_CLICK_TIME);
    }

    private void onKeyUp() {
        try {
            Log.i(TAG, "KeyEventBroadcastHandler&onKeyUp() ");
            // When the runnable has already run, it is no longer queued, so there is nothing to
            // cancel and no click is sent.
            if (mHasPerformedLongPress) {
                performKeyLongUp();
            } else {
                // Cancelling before performClick stops a click from being followed by a late
                // LONG_CLICK.
                removeLongClickCallback();
                performClick();
            }
        } finally {
            // Runs even if a listener throws, so the next press always starts with no listeners
            // and no stored event.
            sCurrentHandleEventButton = null;
            removeCurrentListeners();
        }
    }
    private void removeCurrentListeners() {
        Log.i(TAG, "KeyEventBroadcastHandler&removeCurrentListeners() ");
        setCurrentOnKeyClickListener(null);
        setCurrentOnKeyLongClickListener(null);
    }

}
