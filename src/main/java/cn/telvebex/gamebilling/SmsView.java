/*
 * Builds an SMS purchase confirmation screen: a filled-in description above a row with confirm and
 * cancel buttons. Confirm sends the consume code as a text message through SmsUtils and reports
 * the outcome through onSmsSentSuccess or onSmsSentFailure, while cancel calls onUserCanceled.
 * Subclasses, such as the one in BillingView, supply those callbacks. The static helpers let
 * callers check the SIM state and subscriber ID before calling init.
 */
package cn.telvebex.gamebilling;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.telvebex.telephony.SmsUtils;
import cn.telvebex.telephony.receiver.SmsSendCallback;

public abstract class SmsView extends LinearLayout {

    /**
     * init replaces the placeholders {1} to {4} literally with the title, content, provider and
     * points.
     */
    private static final String CONTENT = "尊敬的客户，您即将购买：\n\n" + "游戏名称：{1}\n\n"
            + "计费内容：{2}\n\n" + "服务提供商：{3}\n\n" + "您此次共需花费{4}点，如果您的点数帐户余额不足，系统将自动从话费帐户中补足相应金额。";

    public SmsView(Context context) {
        super(context);
    }

    public SmsView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * @param gameTitle 游戏名称
     * @param consumeName 计费内容
     * @param cpName 服务提供商
     * @param consumePoints 消费点数
     * @param consumeCode 计费代码
     */
    public void init(String gameTitle, String consumeName, String cpName, String consumePoints, final String consumeCode) {
        this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        // String.replace throws NullPointerException for a null replacement, so all four display
        // arguments must be non-null.
        tv.setText(CONTENT.replace("{1}", gameTitle).replace("{2}", consumeName)
                .replace("{3}", cpName).replace("{4}", consumePoints));
        tv.setTextSize(18);
        LinearLayout btnLL = new LinearLayout(getContext());
        final Button btnSure = new Button(getContext());
        // Both buttons use weight 1, so they split the row width equally.
        btnSure.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        btnSure.setText("确定");
        btnSure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabling the button blocks a second send while one is pending; both outcome
                // callbacks enable it again.
                btnSure.setEnabled(false);
                Toast.makeText(getContext(), "正在发送激活短信", Toast.LENGTH_SHORT)
                        .show();
                SmsUtils.sendMessage(getContext(), "106588992", consumeCode,
                        new SmsSendCallback(getContext()) {

                            @Override
                            public void onSendSuccess(String to, String text) {
                                btnSure.setEnabled(true);
                                onSmsSentSuccess();
                            }

                            @Override
                            public void onSendFailure(String to, String text) {
                                btnSure.setEnabled(true);
                                onSmsSentFailure();
                            }
                        }, 10000);
            }
        });
        Button btnCancel = new Button(getContext());
        btnCancel.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                onUserCanceled();
            }
        });
        // The text has weight 1 and the button row weight 0, so the text fills the leftover height
        // and the buttons sit at the bottom.
        btnLL.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
        btnLL.setOrientation(LinearLayout.HORIZONTAL);
        btnLL.addView(btnSure);
        btnLL.addView(btnCancel);
        this.setOrientation(LinearLayout.VERTICAL);
        this.addView(tv);
        this.addView(btnLL);
    }

    public static boolean isSimcardAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else return false;
    }

    /**
     * TelephonyManager may return null when the subscriber ID is unavailable; BillingView treats a
     * null or empty ID as no usable SIM.
     */
    public static String getIMSI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    public abstract void onUserCanceled();

    public abstract void onSmsSentSuccess();

    public abstract void onSmsSentFailure();

}
