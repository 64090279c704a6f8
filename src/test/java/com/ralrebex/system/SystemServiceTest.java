/*
 * Checks SystemService.isNetWorkAvialble against the connectivity manager's active network. It
 * must be true when that network is connected and available, false when it is disconnected and
 * unavailable, and false when there is no active network.
 */
package com.ralrebex.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {

    @Test
    public void networkIsAvailableOnlyWithAnActiveAvailableNetwork() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));

        // The fourth argument to newInstance is isAvailable; this case sets it true together with
        // state CONNECTED.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(SystemService.isNetWorkAvialble());

        // Here both availability and state are false, so the result cannot show which of them the
        // method checks.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(SystemService.isNetWorkAvialble());

        // A null active network must yield false rather than fail.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(SystemService.isNetWorkAvialble());
    }
}
