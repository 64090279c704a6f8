/*
 * Checks under Robolectric that starting the application registers the alarm and knob receivers
 * and binds the daemon service once, linking to its death. MainAppStandIn.install sets up the
 * daemon binder and launcher activity, and idling the main looper lets the queued start-up work
 * run before the assertions.
 */
package com.ralrebex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.ralrebex.sipua.MainAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class CoreApplicationTest {

	@Test
	public void startRegistersReceiversAndLinksToTheDaemon() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CoreApplication);
		MainAppStandIn.DaemonBinder daemon = MainAppStandIn.install(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertTrue(app.hasReceiverForIntent(new Intent("com.ralrebex.action.ALARM_EMERGENCY_DOWN")));
		assertTrue(app.hasReceiverForIntent(new Intent("com.ralrebex.action.KNOB_ON")));
		// One connection and one link show that the first bind succeeded, which is what stops the
		// retry loop checked below.
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals(1, daemon.linkedCount());

		// The 3-second bind loop has stopped: no further bind follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals(1, app.getBoundServiceConnections().size());
	}
}
