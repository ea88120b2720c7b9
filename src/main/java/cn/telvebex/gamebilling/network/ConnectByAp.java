/*
 * Asks the system for a cellular network, then polls until a connected network whose access point
 * name contains the requested text appears, or the timeout passes. connect registers the callback
 * and keeps it in mRequest, and disconnect unregisters that same callback, so the two calls pair
 * up on one instance.
 */
package cn.telvebex.gamebilling.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import cn.telvebex.gamebilling.CMWebView;

/**
 * 通过指定接入点(如cmwap)建立移动数据连接
 */
public class ConnectByAp {

    private final ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mRequest = null;

    public ConnectByAp(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 请求移动数据连接，并在超时之前等待接入点名称含有apType的网络连上
     *
     * @return 是否已连上
     */
    public boolean connect(String apType, long timeoutMillis) {
        // The request stays active until it is unregistered, which keeps the mobile data link
        // asked for while polling and afterwards.
        mRequest = new ConnectivityManager.NetworkCallback();
        mConnectivityManager.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build(), mRequest);
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (NetworkInfo info : mConnectivityManager.getAllNetworkInfo()) {
                String ap = CMWebView.getAPType(info);
                // Only the network's name is lowercased, not apType, so apType must be given in
                // lowercase; "cmwap" matches "wap" but would not match "WAP".
                if (info.isConnected() && ap != null && ap.toLowerCase().contains(apType)) return true;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                // Sleeps at most 500 ms per round but never past the deadline; with a 300 ms
                // timeout and no match it sleeps once for about 300 ms, then returns false.
                Thread.sleep(Math.min(left, 500));
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
    }

    /**
     * 释放connect请求的移动数据连接
     */
    public void disconnect() {
        // A second call, or a call before connect, does nothing because mRequest is null.
        if (mRequest != null) {
            mConnectivityManager.unregisterNetworkCallback(mRequest);
            mRequest = null;
        }
    }
}
