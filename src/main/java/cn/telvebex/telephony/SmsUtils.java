/*
 * Sends one text message and routes its outcome to an SmsSendCallback on the main thread, either
 * from the system's sent broadcast or from a failure posted after a timeout. The callback's report
 * ignores every call after the first, so the broadcast and the delayed failure can both arrive
 * without a double report.
 */
package cn.telvebex.telephony;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import cn.telvebex.telephony.receiver.SmsSendCallback;

public class SmsUtils {

    public static final String EXTRA_TO = "cn.telvebex.telephony.extra.TO";
    public static final String EXTRA_TEXT = "cn.telvebex.telephony.extra.TEXT";
    private static final String ACTION_SMS_SENT = "cn.telvebex.telephony.action.SMS_SENT.";

    /**
     * Numbers the per-message action; e.g. the third send listens on an action ending ".3".
     */
    private static int sentCount = 0;

    /**
     * 发送短信，结果在主线程回调；超时未收到发送结果或发送出错时回调失败
     */
    public static void sendMessage(Context context, final String to, final String text, final SmsSendCallback callback, long timeoutMillis) {
        // 每条短信使用独立的action，避免收到其他短信的发送结果
        String action = ACTION_SMS_SENT + (++sentCount);
        // The callback unregisters itself from this same context on its first report.
        context.registerReceiver(callback, new IntentFilter(action));
        // The extras travel with the sent PendingIntent, so the receiver can pass destination and
        // text to the callback.
        Intent sent = new Intent(action).putExtra(EXTRA_TO, to).putExtra(EXTRA_TEXT, text);
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable failure = new Runnable() {

            @Override
            public void run() {
                callback.report(false, to, text);
            }
        };
        try {
            SmsManager.getDefault().sendTextMessage(to, null, text, PendingIntent.getBroadcast(context, 0, sent, 0), null);
            // The delayed failure is never removed; after a success it still runs and the
            // callback's already-reported check drops it.
            handler.postDelayed(failure, timeoutMillis);
        } catch (Exception e) {
            // If sending throws, e.g. SmsManager rejecting an empty destination, failure is
            // reported on a later main-loop turn rather than synchronously.
            handler.post(failure);
        }
    }
}
