/*
 * Checks the knob receiver: KNOB_OFF must send exactly one KILL_GQT_BY_DAEMON broadcast, and
 * KNOB_ON must launch the main app and bind its daemon again. Setup installs the daemon and
 * launcher and idles, so the application's start-up bind has already happened before each test.
 */
package com.ralrebex.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.ralrebex.sipua.MainAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class KnobStatusReciverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private MainAppStandIn.DaemonBinder daemon;

    @Before
    public void installMainApp() {
        daemon = MainAppStandIn.install(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void knobOffSendsKillBroadcast() {
        app.sendBroadcast(new Intent(KnobStatusReciver.ACTION_KNOB_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        // Matches are counted among all recorded broadcasts, since that list also holds the test's
        // own KNOB_OFF.
        int kills = 0;
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if ("com.ralrebex.action.KILL_GQT_BY_DAEMON".equals(intent.getAction())) {
                kills++;
            }
        }
        assertEquals(1, kills);
    }

    @Test
    public void knobOnLaunchesMainAppAndBindsItsDaemon() {
        app.sendBroadcast(new Intent(KnobStatusReciver.ACTION_KNOB_ON));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainAppStandIn.PACKAGE_NAME, shadowApp.getNextStartedActivity().getComponent().getPackageName());
        // Two connections and two links: one from the start-up bind and one from KNOB_ON.
        assertEquals(2, shadowApp.getBoundServiceConnections().size());
        assertEquals(2, daemon.linkedCount());
    }
}
