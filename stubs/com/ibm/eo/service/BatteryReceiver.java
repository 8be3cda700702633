// Stand-in for the core library's battery receiver: holds the level from the last battery-changed broadcast.
package com.ibm.eo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Battery level in percent; -1 until a broadcast came.
     */
    private volatile int value = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        value = (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
    }

    public int getValue() {
        return value;
    }
}
