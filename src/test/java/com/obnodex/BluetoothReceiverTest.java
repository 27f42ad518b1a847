/*
 * Sends Bluetooth connect and disconnect broadcasts for a named fake device and checks whether the
 * app reacts by starting an activity with a status-change intent. A null from broadcast() means
 * nothing was started, so the device was ignored. Before each test the option is turned on with
 * the pattern "CarKit"; tests change the pattern or the flag afterwards.
 */
package com.obnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothReceiverTest extends Host {

    @Before
    public void bluetoothOption() {
        // an app targeting API 30 reads device names with the BLUETOOTH permission alone
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        SharedPreferencesHandler.setBluetoothStatus(app, true);
        // Matching ignores case and accepts a part of the name, since "My carkit 2" matches this
        // pattern below.
        SharedPreferencesHandler.setAuthorizedBluetoothPattern(app, "CarKit");
    }

    /**
     * Runs the receiver through idle() and returns the next started activity, which is null when
     * the broadcast started nothing.
     */
    Intent broadcast(String action, String deviceName) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(deviceName);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void matchingDeviceStartsTheReaderOnConnectAndStopsItOnDisconnect() {
        grantNotificationAccess();
        installGoogleTts();

        // A matching name starts an activity with the status-change action and a true new-status
        // extra.
        Intent connected = broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "My carkit 2");
        assertEquals(Constants.ACTION_BLUETOOTH_STATUS_CHANGE, connected.getAction());
        assertTrue(connected.getBooleanExtra(Constants.EXTRA_BLUETOOTH_NEW_STATUS, false));
        // Feeding that intent to MainActivity makes it queue a start command for the listener in
        // Bluetooth-activation mode.
        var main = Robolectric.buildActivity(MainActivity.class, connected).setup();
        Intent on = shadowOf(app).peekNextStartedService();
        assertTrue(on.getBooleanExtra("EXTRA_BLUETOOTH_ACTIVATION", false));
        // With no listener running yet, a new service is built from the queued intent; once the
        // engine reports ready it speaks the started message.
        deliverNextServiceStart(null);
        assertEquals(app.getString(R.string.speak_service_has_been_started), engineReady().getLastSpokenText());

        Intent disconnected = broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "My carkit 2");
        assertFalse(disconnected.getBooleanExtra(Constants.EXTRA_BLUETOOTH_NEW_STATUS, true));
        // Delivering the disconnect intent to the running screen through onNewIntent queues a
        // status-off command for the service.
        main.pause().newIntent(disconnected).resume();
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("status", true));
    }

    @Test
    public void patternRules() {
        // A non-matching name starts nothing, and here, with no earlier connect, neither does a
        // disconnect from a matching name.
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Headphones"));
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, "carkit"));

        SharedPreferencesHandler.setAuthorizedBluetoothPattern(app, "*");
        // "*" matches any device name.
        assertTrue(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Headphones")
                .getBooleanExtra(Constants.EXTRA_BLUETOOTH_NEW_STATUS, false));

        SharedPreferencesHandler.setAuthorizedBluetoothPattern(app, "");
        // An empty pattern matches no name.
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Headphones"));

        SharedPreferencesHandler.setAuthorizedBluetoothPattern(app, "*");
        SharedPreferencesHandler.setBluetoothStatus(app, false);
        // With the option off nothing starts, even under "*".
        assertNull(broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, "Headphones"));
    }
}
