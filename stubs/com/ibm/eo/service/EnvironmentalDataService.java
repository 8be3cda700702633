// Stand-in for the core library's environmental data service: reads the device through the Android API
// each time it is asked.
package com.ibm.eo.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.ibm.eo.model.KeyboardStateType;
import com.ibm.eo.model.OrientationData;
import com.ibm.eo.model.StorageType;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class EnvironmentalDataService {
    private final Context context;
    private final BatteryReceiver batteryReceiver = new BatteryReceiver();
    private final ConnectionReceiver connectionReceiver;

    public EnvironmentalDataService(Context context) {
        this.context = context;
        this.connectionReceiver = new ConnectionReceiver(context);
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Free bytes of the app's data folder.
     */
    public long getStorage(StorageType storageType) {
        return new StatFs(context.getFilesDir().getPath()).getAvailableBytes();
    }

    public long getAvailableMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }

    public BatteryReceiver getBatteryReceiver() {
        return batteryReceiver;
    }

    public ConnectionReceiver getConnectionReceiver() {
        return connectionReceiver;
    }

    public String getIpAddress() {
        return getAddress(false);
    }

    public String getIpv6Address() {
        return getAddress(true);
    }

    /**
     * The first non-loopback address of the kind asked for, or null when there is none.
     */
    private String getAddress(boolean ipv6) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (ipv6 ? address instanceof Inet6Address : address instanceof Inet4Address)) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            com.ibm.eo.util.LogInternal.log("Unable to read network interfaces: " + e.getMessage());
        }
        return null;
    }

    public String getCarrier() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? null : manager.getNetworkOperatorName();
    }

    private Display getDisplay() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public int getRotation() {
        return getDisplay().getRotation();
    }

    public int getPageOrientation() {
        return context.getResources().getConfiguration().orientation;
    }

    public int getDeviceHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public int getDeviceWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public KeyboardStateType getKeyboardStateType() {
        return context.getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO ?
                KeyboardStateType.SHOWN : KeyboardStateType.HIDDEN;
    }

    public OrientationData createOrientationData() {
        return new OrientationData(getRotation(), getPageOrientation());
    }
}
