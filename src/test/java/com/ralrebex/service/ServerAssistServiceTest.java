/*
 * Exercises ServerAssistService's bind loop, which binds the daemon service every three seconds
 * until a bind succeeds, and how it reacts when the daemon dies or disconnects. Each test installs
 * the daemon and launcher activity first and drives time through the main looper's shadow. The
 * static BindServiceHandler is stopped after each test, and a final check compares the binders
 * that two service instances return.
 */
package com.ralrebex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import com.ralrebex.sipua.MainAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerAssistServiceTest {

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private MainAppStandIn.DaemonBinder daemon;

	@Before
	public void installMainApp() {
		daemon = MainAppStandIn.install(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopBindLoop() {
		// The loop's handler is a static singleton that outlives this test's application.
		ServerAssistService.BindServiceHandler.getDefault().stopBind();
	}

	@Test
	public void unbindableDaemonIsTriedAgainEveryThreeSeconds() {
		// Marking the action unbindable makes bindService fail, so the loop keeps retrying: at 0
		// s, 3 s and 6 s that is three attempts, each leaving a recorded connection.
		app.declareActionUnbindable(MainAppStandIn.ACTION_DAEMON_SERVICE_CLIENT);
		looper.idle();
		assertEquals(1, app.getBoundServiceConnections().size());

		looper.idleFor(Duration.ofSeconds(6));
		assertEquals(3, app.getBoundServiceConnections().size());
		assertEquals(0, daemon.linkedCount());
	}

	@Test
	public void daemonDeathUnbindsLaunchesMainAppAndLinksAgain() {
		looper.idle();
		assertEquals(1, daemon.linkedCount());

		// die() calls binderDied on each linked recipient, as the system would when the daemon's
		// process ends. The service then unbinds and starts the main app's launcher activity.
		daemon.die();
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertEquals(MainAppStandIn.PACKAGE_NAME, app.getNextStartedActivity().getComponent().getPackageName());

		looper.idle();
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals(1, daemon.linkedCount());
		assertFalse(ServerAssistService.BindServiceHandler.getDefault().isStarted());
	}

	@Test
	public void lostConnectionRestartsTheBindLoop() {
		looper.idle();
		// Calling onServiceDisconnected on the recorded connection mimics a lost connection, which
		// restarts the loop. The next idle binds again and stops it.
		app.getBoundServiceConnections().get(0).onServiceDisconnected(null);
		assertTrue(ServerAssistService.BindServiceHandler.getDefault().isStarted());

		looper.idle();
		assertEquals(2, app.getBoundServiceConnections().size());
		assertFalse(ServerAssistService.BindServiceHandler.getDefault().isStarted());
	}

	@Test
	public void everyClientGetsTheSameSharedBinder() {
		ServerAssistService first = Robolectric.setupService(ServerAssistService.class);
		ServerAssistService second = Robolectric.setupService(ServerAssistService.class);
		assertSame(first.onBind(new Intent()), second.onBind(new Intent()));
	}
}
