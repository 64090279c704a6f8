/*
 * Reacts to knob on and off broadcasts. Off sends a kill broadcast for GQT; on launches the GQT
 * package and then calls ServerAssistService.loopBindClientDeamonService. register() builds a new
 * anonymous receiver on each call and keeps no reference to it, so every extra call adds another
 * receiver that handles each knob broadcast again.
 */
package com.ralrebex.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ralrebex.application.CoreApplication;
import com.ralrebex.service.ServerAssistService;

public class KnobStatusReciver {
    private static final String TAG = "KnobStatusReciver";
    private static final String ACTION_KILL_GQT = "com.ralrebex.action.KILL_GQT_BY_DAEMON";

    public static final String ACTION_KNOB_ON = "com.ralrebex.action.KNOB_ON";
    public static final String ACTION_KNOB_OFF = "com.ralrebex.action.KNOB_OFF";

    public static void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_KNOB_ON);
        filter.addAction(ACTION_KNOB_OFF);

        // No permission or scheduler is passed, so onReceive runs on the main thread for any
        // sender.
        CoreApplication.getDefault().registerReceiver(new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.e(TAG, "KnobStatusReciver#onReceive action ="+ action);
                if (ACTION_KNOB_OFF.equals(action)) {
                    Log.i(TAG, "airState Runnable");
                    // The kill is only requested by broadcast; nothing here waits for or checks
                    // the result.
                    killGQT();
                } else if (ACTION_KNOB_ON.equals(action)) {
                    // The launch comes before the bind call; a failed launch is logged inside
                    // startGQT and the bind still runs.
                    SystemService.startGQT();
                    ServerAssistService.loopBindClientDeamonService();
                }
            }
        }, filter);
    }

    /**
     * 杀gqt
     */
    private static void killGQT() {
        Log.i(TAG, "airState sendbrcast");
        // A plain, unordered broadcast with no permission, so every receiver registered for this
        // action gets it.
        Intent intent = new Intent(ACTION_KILL_GQT);
        CoreApplication.getDefault().sendBroadcast(intent);
    }
}
