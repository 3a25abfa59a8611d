// Stand-in for the unpublished com.flyingwing.android library: only the members this app calls.
package com.flyingwing.android.net;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True when the active (default) network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when any network (Wi-Fi, mobile, ethernet, ...) is connected, not only the default one. */
    @SuppressWarnings("deprecation")
    public static boolean isAnyAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** The device's Bluetooth adapter, or null without Bluetooth. */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothLeSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Whether Bluetooth is on; adapter may be null to use the device's adapter. */
    public static boolean isBluetoothEnabled(Context context, BluetoothAdapter adapter) {
        if (adapter == null) {
            adapter = getBluetoothAdapter(context);
        }
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Turns Bluetooth off directly, or on: from an activity by asking the user (the answer comes to
     * onActivityResult under requestCode), otherwise directly. adapter may be null to use the
     * device's adapter. Returns whether the change was started.
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static boolean setBluetoothEnabled(Context context, boolean enable, int requestCode, BluetoothAdapter adapter) {
        if (adapter == null) {
            adapter = getBluetoothAdapter(context);
        }
        if (adapter == null) {
            return false;
        }
        if (!enable) {
            return adapter.disable();
        }
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
            return true;
        }
        return adapter.enable();
    }
}
