package com.ralrebex.sipua.common.core;

import android.content.Context;

public class ServerManagerThread {

	private static Context sSystemContext = null;

	/**
	 * Keeps the base context that CoreApplication is handed.
	 */
	public static void attachSystem(Context base) {
		sSystemContext = base;
	}
}
