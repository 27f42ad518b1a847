/*
 * Reacts to Bluetooth ACL connect and disconnect broadcasts and asks MainActivity to start or stop
 * the reader when a device whose name matches the saved pattern connects or disconnects. Each
 * broadcast passes through checks in order: feature enabled, non-null action, a matching action, a
 * device with a name, a name match, and finally a comparison with Utils.isServiceActive, so that
 * only real state changes are forwarded.
 */
package com.obnodex;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver{

    /**
     * An empty pattern matches nothing, "*" matches every name, and otherwise the match is a
     * case-insensitive substring test; for example, pattern "car" matches "My CAR Kit" but not
     * "Headset".
     */
    private boolean isExpectedDevice(String deviceName, Context context) {
        String pattern = SharedPreferencesHandler.getAuthorizedBluetoothPattern(context);
        if (pattern.isEmpty())
            return false;
        
        return pattern.equals("*") || deviceName.toLowerCase().contains(pattern.toLowerCase());
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SharedPreferencesHandler.getBluetoothStatus(context))
            return;

        String action = intent.getAction();
        if (action == null)
            return;
        Log.d("msgrapp", "Action " + action + " received");

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null || device.getName() == null)
                return;

            Log.d("msgrapp", "Bluetooth action: " + action + " - DeviceName: " + device.getName());
            if (! isExpectedDevice(device.getName(), context))
                return;

            Log.d("msgrapp", "Expected bluetooth device found");

            boolean currentStatus = Utils.isServiceActive(context);

            // Start is requested only when connecting while inactive, and stop only when
            // disconnecting while active; a connect while already active falls to the log-only
            // branch.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) && ( ! currentStatus)) {
                Log.d("msgrapp", "Bluetooth receiver notifying activity to START reader");
                notifyActivity(context, true, currentStatus);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) && currentStatus) {
                Log.d("msgrapp", "Bluetooth receiver notifying activity to STOP reader");
                notifyActivity(context, false, currentStatus);
            } else {
                Log.d("msgrapp", "Bluetooth receiver wont notify activity, current status is "
                        + currentStatus + " and action was " + action);
            }
        }
    }

    private void notifyActivity(Context context, boolean newStatus, boolean currentStatus) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Constants.ACTION_BLUETOOTH_STATUS_CHANGE);
        // NEW_TASK is needed because a receiver's context is not an Activity; the old and new
        // service states travel as extras with the custom action.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.EXTRA_BLUETOOTH_OLD_STATUS, currentStatus);
        intent.putExtra(Constants.EXTRA_BLUETOOTH_NEW_STATUS, newStatus);
        context.startActivity(intent);
    }
}
