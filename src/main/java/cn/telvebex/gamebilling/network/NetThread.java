/*
 * Runs one blocking HTTP GET on its own thread and reports the outcome to a Handler as a message
 * code. setHandler must be called before start, because run posts to mHandler without checking it.
 */
package cn.telvebex.gamebilling.network;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 请求一个URL以检查网络连接：HTTP 200时向handler发送4100，其他状态4112，无法连接4113
 */
public class NetThread extends Thread {

    private final String mUrl;
    private Handler mHandler;

    public NetThread(String url) {
        mUrl = url;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void run() {
        int what;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Connect and read each allow 10 s, so a server that never answers yields 4113 after
            // about 20 s at most.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            what = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 4100 : 4112;
            connection.disconnect();
        } catch (IOException e) {
            what = 4113;
        }
        // The message is handled on the handler's own thread, not on this one.
        mHandler.sendEmptyMessage(what);
    }
}
