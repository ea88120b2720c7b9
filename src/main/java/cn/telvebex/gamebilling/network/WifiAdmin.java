/*
 * Wraps the system WifiManager to report whether Wi-Fi is on and which network it has joined; the
 * service is looked up through the application context.
 */
package cn.telvebex.gamebilling.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiAdmin {

    private final WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * @return 当前连接的Wi-Fi网络的id，未连接时为-1
     */
    public int getNetworkId() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // A null info is treated like no connection and also yields -1.
        return info == null ? -1 : info.getNetworkId();
    }
}
