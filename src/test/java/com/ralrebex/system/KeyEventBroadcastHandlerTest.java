/*
 * Tests how KeyEventBroadcastHandler turns key broadcasts into CLICK and LONG_CLICK broadcasts
 * that carry a KeyEvent under EXTRAS. Fixed actions come in DOWN/UP pairs mapped to key codes,
 * while EVENT_BUTTON carries its own KeyEvent. A press released before three seconds yields a
 * click, and one held for three seconds yields only a long click. Output is read back from the
 * application's recorded broadcasts, and the permission checks cover both senders and receivers.
 */
package com.ralrebex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.ralrebex.sipua.MainAppStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeyEventBroadcastHandlerTest {
    private static final String CLICK = "com.ralrebex.sipua.common.CLICK";
    private static final String LONG_CLICK = "com.ralrebex.sipua.common.LONG_CLICK";
    private static final String EXTRAS = "com.ralrebex.sipua.common.KEYEVENT_EXTRAS";
    private static final String EVENT_BUTTON = "com.ralrebex.action.EVENT_BUTTON";
    /**
     * Permission that both key senders and click receivers must hold: denying it makes the app's
     * key broadcasts be ignored, and receivers lacking it hear no click.
     */
    private static final String PERMISSION = KeyEventBroadcastHandler.LONG_CLICK_RECEIVE_PERMISSION;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void installMainApp() {
        MainAppStandIn.install(app);
        // Here the app itself sends the key broadcasts and hears the clicks, so it holds the permission.
        shadowOf(app).grantPermissions(PERMISSION);
        looper.idle();
    }

    /**
     * Sends a broadcast and idles the looper so that it is delivered and any reply from the
     * handler is recorded before the caller asserts. Delayed long-click timers are not advanced by
     * this call.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        looper.idle();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void sendButton(int action, int keyCode) {
        send(new Intent(EVENT_BUTTON).putExtra("com.ralrebex.extra.KEY_EVENT", new KeyEvent(action, keyCode)));
    }

    /**
     * Collects, in send order, the KeyEvent of each recorded broadcast with the given action. The
     * recorded broadcasts include the test's own sends, so filtering by action keeps only the
     * handler's output.
     */
    private List<KeyEvent> sent(String action) {
        List<KeyEvent> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                events.add(intent.getParcelableExtra(EXTRAS));
            }
        }
        return events;
    }

    @Test
    public void eachFixedKeyPressSendsOneClickWithItsKeyCode() {
        // Each row holds a down action, its up action and the key code the click should carry. For
        // example, SWITCH_GROUP_UDOWN followed by SWITCH_GROUP_UUP gives one click with code 271.
        String[][] keys = {
                {"com.ralrebex.action.ALARM_EMERGENCY_DOWN", "com.ralrebex.action.ALARM_EMERGENCY_UP", "267"},
                {"com.ralrebex.action.SWITCH_GROUP_UDOWN", "com.ralrebex.action.SWITCH_GROUP_UUP", "271"},
                {"com.ralrebex.action.SWITCH_GROUP_DDOWN", "com.ralrebex.action.SWITCH_GROUP_DUP", "270"},
                {"com.ralrebex.action.SWITCH_GROUP_DOWN", "com.ralrebex.action.SWITCH_GROUP_UP", "217"},
        };
        for (String[] key : keys) {
            // Clearing for each row keeps its counts independent of earlier rows.
            shadowOf(app).clearBroadcastIntents();
            send(key[0]);
            send(key[1]);
            assertEquals(key[0], 1, sent(CLICK).size());
            assertEquals(key[0], Integer.parseInt(key[2]), sent(CLICK).get(0).getKeyCode());
            assertEquals(key[0], 0, sent(LONG_CLICK).size());
        }
    }

    @Test
    public void fixedKeyHeldThreeSecondsSendsLongClickAndNoClick() {
        send("com.ralrebex.action.SWITCH_GROUP_UDOWN");
        // 2999 ms is one short of the three-second hold, so no long click has been sent yet; the
        // next millisecond fires it.
        looper.idleFor(Duration.ofMillis(2999));
        assertTrue(sent(LONG_CLICK).isEmpty());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(271, sent(LONG_CLICK).get(0).getKeyCode());

        // Releasing after the long click sends nothing more: there is still one long click and no
        // click.
        send("com.ralrebex.action.SWITCH_GROUP_UUP");
        assertEquals(1, sent(LONG_CLICK).size());
        assertTrue(sent(CLICK).isEmpty());
    }

    @Test
    public void unregisteredHandlerSendsNothing() {
        KeyEventBroadcastHandler.getDefault().unregister();
        assertAlarmKeyPressSendsNothing();
    }

    @Test
    public void keyPressFromSenderWithoutPermissionIsIgnored() {
        // Denying it to the app makes its own key broadcasts come from a sender that lacks the
        // permission, so they are ignored.
        shadowOf(app).denyPermissions(PERMISSION);
        assertAlarmKeyPressSendsNothing();
    }

    private void assertAlarmKeyPressSendsNothing() {
        send("com.ralrebex.action.ALARM_EMERGENCY_DOWN");
        send("com.ralrebex.action.ALARM_EMERGENCY_UP");
        looper.idleFor(Duration.ofSeconds(3));
        assertTrue(sent(CLICK).isEmpty());
        assertTrue(sent(LONG_CLICK).isEmpty());
    }

    @Test
    public void clickReachesOnlyReceiversHoldingThePermission() throws Exception {
        // Installs a second package whose context registers a CLICK receiver. Because it lacks the
        // permission granted to the app, it must not hear the click.
        PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        otherApp.applicationInfo = new ApplicationInfo();
        otherApp.applicationInfo.packageName = otherApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(otherApp);
        Context other = app.createPackageContext("com.example.other", 0);
        List<Intent> heardByHolder = new ArrayList<>();
        List<Intent> heardByOther = new ArrayList<>();
        app.registerReceiver(recorder(heardByHolder), new IntentFilter(CLICK));
        other.registerReceiver(recorder(heardByOther), new IntentFilter(CLICK));

        send("com.ralrebex.action.SWITCH_GROUP_DOWN");
        send("com.ralrebex.action.SWITCH_GROUP_UP");
        assertEquals(1, heardByHolder.size());
        assertTrue(heardByOther.isEmpty());
    }

    private static BroadcastReceiver recorder(final List<Intent> heard) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
    }

    @Test
    public void eventButtonPressSendsClickWithItsKeyEvent() {
        sendButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1);
        sendButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1);
        assertEquals(1, sent(CLICK).size());
        assertEquals(KeyEvent.KEYCODE_F1, sent(CLICK).get(0).getKeyCode());
        // The click carries the down event, hence ACTION_DOWN rather than ACTION_UP.
        assertEquals(KeyEvent.ACTION_DOWN, sent(CLICK).get(0).getAction());
    }

    @Test
    public void eventButtonHeldThreeSecondsSendsLongClickWithItsKeyEvent() {
        sendButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2);
        // Holding for three seconds fires the long click before the up arrives, and the up then
        // sends no click.
        looper.idleFor(Duration.ofSeconds(3));
        sendButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2);
        assertEquals(KeyEvent.KEYCODE_F2, sent(LONG_CLICK).get(0).getKeyCode());
        assertTrue(sent(CLICK).isEmpty());
    }

    @Test
    public void upOfAnotherKeyWhileOneIsHeldSendsNothing() {
        sendButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1);
        // An up for F2 while F1 is held doesn't end F1's press; F1's own up still yields its
        // click.
        sendButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2);
        assertTrue(sent(CLICK).isEmpty());

        sendButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1);
        assertEquals(KeyEvent.KEYCODE_F1, sent(CLICK).get(0).getKeyCode());
    }
}
