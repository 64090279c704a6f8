/*
 * Checks that a BOOT_COMPLETED broadcast makes the receiver launch the main app. After the
 * launcher activity is installed and the looper is idled to deliver the broadcast, the next
 * started activity must belong to the main app's package.
 */
package com.ralrebex.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ralrebex.sipua.MainAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootLaunchesMainApp() {
        Application app = RuntimeEnvironment.getApplication();
        MainAppStandIn.install(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainAppStandIn.PACKAGE_NAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}
