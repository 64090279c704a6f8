/*
 * On any broadcast delivered to it, without checking the action, it calls SystemService.startGQT,
 * as binderDied does.
 */
package com.ralrebex.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BootCompletedReceiver", "assist BootCompletedReceiver receive");
		SystemService.startGQT();
	}

}
