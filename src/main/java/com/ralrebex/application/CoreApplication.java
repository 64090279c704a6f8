/*
 * Application subclass that stores itself in a static field for code without a Context. It passes
 * the base context to ServerManagerThread before attaching it. In onCreate it registers the
 * key-event and knob receivers and starts the repeating bind loop.
 */
package com.ralrebex.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ralrebex.service.ServerAssistService;
import com.ralrebex.sipua.common.core.ServerManagerThread;
import com.ralrebex.system.KeyEventBroadcastHandler;
import com.ralrebex.system.KnobStatusReciver;

public class CoreApplication extends Application {

	private static final String tag = "AssistApplication";
	
	private static Context mContext = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		Log.i(tag, tag + " onCreate");
		KeyEventBroadcastHandler.getDefault().register();
		KnobStatusReciver.register();
		ServerAssistService.loopBindClientDeamonService();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		ServerManagerThread.attachSystem(base);
		super.attachBaseContext(base);
	}
	
	/**
	 * Returns null until onCreate has run, so the static bind helpers that use it must not run
	 * earlier.
	 */
	public static Context getDefault() {
		return mContext;
	}
}
