/*
 * Stand-in for the main app com.ralrebex.sipua, another program that this helper app guards and
 * that is not in this repository. It installs into the running Robolectric application the two
 * parts of that app which this one reaches: the daemon service that ServerAssistService binds,
 * and the launcher activity that SystemService.startGQT() starts.
 */
package com.ralrebex.sipua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowPackageManager;

public class MainAppStandIn {
    public static final String PACKAGE_NAME = "com.ralrebex.sipua";
    public static final String ACTION_DAEMON_SERVICE_CLIENT = "com.ralrebex.action.DAEMON_SERVICE_CLIENT";

    /**
     * The daemon's binder: it keeps the recipients linked to its death and tells each of them
     * when it dies, as the system does when the daemon's process dies.
     */
    public static final class DaemonBinder extends Binder {
        private final List<DeathRecipient> mRecipients = new ArrayList<>();

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            mRecipients.add(recipient);
        }

        public int linkedCount() {
            return mRecipients.size();
        }

        public void die() {
            List<DeathRecipient> linked = new ArrayList<>(mRecipients);
            mRecipients.clear();
            for (DeathRecipient recipient : linked) {
                recipient.binderDied();
            }
        }
    }

    /** Installs the daemon service and the launcher activity; returns the daemon's binder. */
    public static DaemonBinder install(Application application) {
        DaemonBinder daemon = new DaemonBinder();
        Intent bind = new Intent(ACTION_DAEMON_SERVICE_CLIENT).setPackage(PACKAGE_NAME);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".DaemonService"), daemon);

        ComponentName launcher = new ComponentName(PACKAGE_NAME, PACKAGE_NAME + ".MainActivity");
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        return daemon;
    }
}
