/*
 * Decides whether sending is allowed right now: the battery level must reach a configured
 * percentage and a network must be up, optionally over Wi-Fi only. The battery reading is cached
 * between checks, while the network is checked on every call. Both checks fail open, treating an
 * unreadable state as allowed.
 */
package app.analytics.events;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

class SendGate {
    private final Context context;
    private volatile long lastCheck;
    private volatile boolean cachedResult;

    protected SendGate(Context context) {
        this.context = context;
    }

    /**
     * Compares level/scale as a percent with BATTERY_MIN_CHG_PERCENT: level 45 of scale 50 gives
     * 90, which passes a minimum of 20. A missing or zero level throws into the catch and counts
     * as passing.
     */
    private boolean checkBattery() {
        boolean isCharging;

        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // get battery percentage
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1); //Current level of battery
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1); //Max level of battery

            if(level > 0) {
                float batteryPct = level / (float) scale * 100;
                
                DebugLog.info("Battery level: " + batteryPct);
                isCharging = batteryPct >= (Integer) SettingKey.BATTERY_MIN_CHG_PERCENT.getValue();
            } else {
                throw new RuntimeException("Unable to determine battery level");
            }
        } catch (Exception e) {
            DebugLog.error("Unable to determine battery level.", e);
            isCharging = true;
        }

        return isCharging;
    }

    private boolean checkNetwork() {
        boolean isNetworkAvailable;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            // Connecting networks count as available; in Wi-Fi-only mode any other network type
            // fails.
            if ((Boolean) SettingKey.ONLY_SEND_OVER_WIFI.getValue()) {
                isNetworkAvailable = active != null && active.isConnectedOrConnecting() && active.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                isNetworkAvailable = active != null && active.isConnectedOrConnecting();
            }
            
        } catch (Exception error) {
            DebugLog.error("Unable to determine network connectivity.", error);
            isNetworkAvailable = true;
        }
        return isNetworkAvailable;
        
    }
    
    protected synchronized boolean canSend() {
        // Re-check the battery at most once per BATTERY_CHECK_MILLIS
        if (System.currentTimeMillis() - lastCheck >= (int) SettingKey.BATTERY_CHECK_MILLIS.getValue()) {
            lastCheck = System.currentTimeMillis();
            cachedResult = checkBattery();
        }
        
        return cachedResult && checkNetwork();
    }
    
}
