/*
 * Turns the system's sent-SMS broadcast into a single success or failure call; report can also be
 * called directly for failures that arise outside a broadcast. It keeps the Context it was
 * registered on so it can unregister itself.
 */
package cn.telvebex.telephony.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.telvebex.telephony.SmsUtils;

/**
 * 接收一条短信的发送结果，只回调一次，之后从注册它的Context注销
 */
public abstract class SmsSendCallback extends BroadcastReceiver {

    private final Context context;
    /**
     * Blocks a second report, e.g. a timeout failure arriving after the broadcast.
     */
    private boolean reported = false;

    public SmsSendCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any result code other than RESULT_OK, such as a generic failure, counts as failure.
        report(getResultCode() == Activity.RESULT_OK, intent.getStringExtra(SmsUtils.EXTRA_TO),
                intent.getStringExtra(SmsUtils.EXTRA_TEXT));
    }

    /**
     * 报告发送结果，已报告过则忽略
     */
    public void report(boolean success, String to, String text) {
        if (reported) return;
        reported = true;
        // Unregistering comes before the subclass call, so the constructor's context must be the
        // one that registered this receiver, otherwise unregisterReceiver throws.
        context.unregisterReceiver(this);
        if (success) onSendSuccess(to, text);
        else onSendFailure(to, text);
    }

    public abstract void onSendSuccess(String to, String text);

    public abstract void onSendFailure(String to, String text);
}
