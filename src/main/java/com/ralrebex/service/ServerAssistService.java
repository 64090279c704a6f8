/*
 * Keeps this app bound to a daemon service in another package and reacts when that process dies.
 * While started, a handler retries the bind every three seconds. The first connection links a
 * death recipient and stops the loop. On death the app unbinds, calls SystemService.startGQT and
 * restarts the loop. One ServerLinkedDeathBinder acts as the connection, the death recipient and
 * this service's binder.
 */
package com.ralrebex.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.ralrebex.application.CoreApplication;
import com.ralrebex.system.SystemService;

/**
 * <p>
 * 辅助服务：定时绑定 com.ralrebex.sipua 的守护服务，并监听其死亡
 */

@SuppressWarnings("unused")
public class ServerAssistService extends Service {
	
	static final String LOG_TAG = ServerAssistService.class.getSimpleName();
	
	private static final String ACTION_CLIENT_DAEMON_SERVICE = "com.ralrebex.action.DAEMON_SERVICE_CLIENT";
	private static final String PACKAGE_NAME_LINK_TO = "com.ralrebex.sipua";
	
	public ServerAssistService() {}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(LOG_TAG, LOG_TAG + "#onCreate() enter");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, LOG_TAG + "#onBind() enter");
		
		// Every client gets the same singleton that also serves as this app's outgoing connection.
		return ServerLinkedDeathBinder.getDefault();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public static void bindClientDeamonService() {
		Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#bindServerService() enter");
		
		 Intent intent = new Intent();
		 intent.setAction(ACTION_CLIENT_DAEMON_SERVICE);
		 // Setting the package makes the intent explicit, targeting only com.ralrebex.sipua.
		 intent.setPackage(PACKAGE_NAME_LINK_TO);
		 
		 //ServerLinkedDeathBinder 用于监听对方应用的死亡
		 CoreApplication.getDefault().bindService(intent, ServerLinkedDeathBinder.getDefault(), BIND_AUTO_CREATE);
		 
		 Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#bindServerService() exit");
	}
	
	//解绑服务
	public static void unbindClientDaemonService() {
		Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#unbindClientDeamonService() enter");
		
		try {
			// Must run before recycle, because getDefault here still returns the registered
			// instance. After recycle it would build a new one, and unbindService on an unknown
			// connection throws, which the catch only prints.
			CoreApplication.getDefault().unbindService(ServerLinkedDeathBinder.getDefault());
			ServerLinkedDeathBinder.getDefault().recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#unbindClientDeamonService() exit");
	}
	
	public static void loopBindClientDeamonService() {
		Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#loopBindClientDeamonService() enter");
		
		BindServiceHandler.getDefault().startBind();
		
		Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#loopBindClientDeamonService() exit");
	}
	
	/**
	 * bind辅助服务的handler
	 *
	 */
	static final class BindServiceHandler extends Handler {
		
		/**
		 * Created at class load with the no-argument Handler constructor, so it runs on the looper
		 * of the thread that first touches the class: the onCreate thread in the shown flow.
		 */
		private static BindServiceHandler sDefalt = new BindServiceHandler();
		
		/**
		 * 定时绑定任务
		 */
		final Runnable mBindServiceRunner = new Runnable() {

			@Override
			public void run() {
				if (mIsStart) {
					Log.e(LOG_TAG, ServerAssistService.LOG_TAG + "#onServiceConnected() post bind task");
					bindClientDeamonService();
					// Re-posts itself, so binds run at 0, 3000, 6000 ms and so on (about twenty a
					// minute) until stopBind clears the flag and removes the pending run.
					BindServiceHandler.this.postDelayed(mBindServiceRunner, 3000);
				}
			}
		};
	
		/**
		 * 用于status判断 启动或停止 与定时bind逻辑挂钩.默认状态停止
		 */
		boolean mIsStart = false;
		
		private BindServiceHandler() {
			
		}
		
		public static BindServiceHandler getDefault() {
			return sDefalt;
		}
		
		public boolean isStarted() {
			return mIsStart;
		}
		
		public void startBind() {
			// The guard stops a second call from posting a second runner, which would double the
			// bind rate.
			if (!mIsStart) {
				Log.e(LOG_TAG, LOG_TAG + "#startBind() enter");
				
				mIsStart = true;
				post(mBindServiceRunner);
			}
		}
		
		public void stopBind() {
			Log.e(LOG_TAG, LOG_TAG + "#stopBind() enter");
			
			mIsStart = false;
			removeCallbacks(mBindServiceRunner);
		}
	}
	
	private static final class ServerLinkedDeathBinder extends Binder implements IInterface, IBinder.DeathRecipient,
			ServiceConnection {
		
		private static ServerLinkedDeathBinder sDefault = null;
		
		public ServerLinkedDeathBinder() {
			Log.i(LOG_TAG, "ServerLinkedDeathBinder#con() enter");
		}
		
		public static ServerLinkedDeathBinder getDefault() {
			if (sDefault == null) {
				sDefault = new ServerLinkedDeathBinder();
			}
			
			return sDefault;
		}
		
		public void recycle() {
			if (sDefault != null) {
				sDefault = null;
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public void binderDied() {
			Log.i(LOG_TAG, LOG_TAG + "#binderDied() enter " + BindServiceHandler.getDefault().isStarted());
			
			unbindClientDaemonService(); //释放binder 
			// unbindClientDaemonService has already recycled, so this is a no-op, and the next
			// getDefault builds a fresh connection object.
			recycle();
			
			SystemService.startGQT();
			
			BindServiceHandler.getDefault().startBind();
		}
		
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(LOG_TAG, ServerAssistService.LOG_TAG + "#onServiceConnected() enter");
			
			try {
				// Flag 0; from now on, death of the remote process calls binderDied on this
				// instance.
				service.linkToDeath(this, 0);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, LOG_TAG + "#onServiceConnected() exception = " 
							  	+ (e != null ? e.getMessage() : "null message"));
				e.printStackTrace();
				
				onRemoteException();
				return;
			} finally {
				// Runs on both paths, including the return in the catch, so the loop stops even
				// when linking fails.
				BindServiceHandler.getDefault().stopBind();
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(LOG_TAG, LOG_TAG + "#onServiceDisconnected() enter");
			
			// startBind ignores repeat calls, so this only restarts a stopped loop.
			BindServiceHandler.getDefault().startBind();
		}
		
		private void onRemoteException() {
			Log.i(LOG_TAG, LOG_TAG + "#onRemoteException() enter");
		}
	}
}
