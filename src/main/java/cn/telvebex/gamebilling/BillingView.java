/*
 * Hosts a payment flow inside a vertical layout that shows either an SMS confirmation view or a
 * web billing page, depending on the billing type passed to init. Both child views report back
 * through callbacks, which this class turns into its four abstract hooks for the host to
 * implement. The web path needs mBillingActivation to be built before the CMWebView is created,
 * because that view rejects a null listener. The SMS path can fall back to the web page when the
 * SIM check or the send fails.
 */
package cn.telvebex.gamebilling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingView extends LinearLayout {

    private static final String VERSION = "1.0.1";

    public static final int SMS_BILLING_ONLY = 1;
    public static final int WEB_BILLING_ONLY = 2;
    public static final int WEB_BILLING_ON_SMS_BILLING_FAILED = 3;

    public static final int ERROR_SMS_SEND_FAILURE = 6;
    public static final int ERROR_WEB_NETWORK_ERROR = 7;
    public static final int ERROR_WEB_USING_CMWAP_ON_ANDROID_ERROR = 8;

    /**
     * These are the codes that count as a successful web payment; onActivate compares the
     * decrypted status against exactly these three strings.
     */
    private static final String Status_3012 = "3012";
    private static final String Status_PC0000X = "PC0000X";
    private static final String Status_PC0000Y = "PC0000Y";

    /**
     * Listener handed to each new CMWebView. It stays null until initBillingActivation runs, so
     * every call to showWebUI must come after that method.
     */
    private CMWebView.BillingActivation mBillingActivation = null;
    /**
     * Web billing key saved by init, so that a later fallback to the web page can still pass it to
     * CMWebView. That fallback may happen from a dialog click long after init has returned.
     */
    private String mKey = null;

    public BillingView(Context context) {
        super(context);
    }

    public BillingView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * @param billingType 计费方式类型
     * @param gameTitle 游戏名称
     * @param consumeName 计费内容
     * @param cpName 服务提供商
     * @param consumePoints 消费点数
     * @param consumeCode 计费代码(短信计费独有)
     * @param webBillingKey 网络计费的gkey参数(网络计费独有)
     */
    public void init(int billingType, String gameTitle, String consumeName, String cpName, String consumePoints, String consumeCode, String webBillingKey) {
        Log.i("BillingView", "Billing Version=" + VERSION);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mKey = webBillingKey;
        // A billingType other than the three constants adds no child view and fires no callback.
        switch (billingType) {
            case SMS_BILLING_ONLY:
                showSmsUI(false, gameTitle, consumeName, cpName, consumePoints, consumeCode);
                break;
            case WEB_BILLING_ONLY:
                initBillingActivation();
                showWebUI();
                break;
            case WEB_BILLING_ON_SMS_BILLING_FAILED:
                showSmsUI(true, gameTitle, consumeName, cpName, consumePoints, consumeCode);
                break;
        }
    }

    private void initBillingActivation() {
        mBillingActivation = new CMWebView.BillingActivation() {

            @Override
            public void onActivate(String code) {
                // Any other code is ignored, including the "-1" that BillingInterface.activate
                // sends when decryption fails. In that case the host hears nothing until the page
                // calls finish or cancel.
                List<String> successCodes = new ArrayList<String>(3);
                successCodes.add(Status_3012);
                successCodes.add(Status_PC0000X);
                successCodes.add(Status_PC0000Y);
                if (successCodes.contains(code)) {
                    onBillingSuccess();
                }
            }

            @Override
            public void onFinish() {
                onBillingFinish();
            }

            @Override
            public void onCancel() {
                onUserOperCancel();
            }

            @Override
            public void onNetworkError() {
                onUserOperError(ERROR_WEB_NETWORK_ERROR);
            }

            @Override
            public void onUsingCMWAPOnAndroid() {
                onUserOperError(ERROR_WEB_USING_CMWAP_ON_ANDROID_ERROR);
            }
        };
    }

    private void showSmsUI(final boolean useWebOnFail, String gameTitle, String consumeName, String cpName, String consumePoints, String consumeCode) {
        boolean isSimReady = SmsView.isSimcardAvailable(getContext());
        String imsi = SmsView.getIMSI(getContext());
        Log.i("BillingView", "Billing IMSI=" + imsi);
        // The SIM counts as usable only if it is ready and its subscriber ID contains one of three
        // listed prefixes. A null or empty ID, or one containing none of them, marks the SIM
        // unusable.
        if (TextUtils.isEmpty(imsi) || (imsi.indexOf("46000") <= -1 && imsi.indexOf("46002") <= -1 && imsi.indexOf("46007") <= -1)) {
            Log.i("BillingView", "Billing IMSI is not ChinaMobile");
            isSimReady = false;
        }
        // With no usable SIM, the fallback type moves straight to the web page. SMS-only billing
        // instead reports ERROR_SMS_SEND_FAILURE without showing any view.
        if (!isSimReady) {
            if (useWebOnFail) {
                initBillingActivation();
                showWebUI();
            } else onUserOperError(ERROR_SMS_SEND_FAILURE);
            return;
        }
        SmsView smsView = new SmsView(getContext()) {

            @Override
            public void onSmsSentFailure() {
                // Only WEB_BILLING_ON_SMS_BILLING_FAILED offers the web page after a failed send.
                // Choosing No reports the error and then a cancel, so the host receives two
                // callbacks.
                if (useWebOnFail) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("询问").setMessage("短信发送失败，是否使用联网计费？").setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            initBillingActivation();
                            showWebUI();
                        }
                    }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onUserOperError(ERROR_SMS_SEND_FAILURE);
                            onUserOperCancel();
                        }
                    });
                    builder.create().show();
                } else onUserOperError(ERROR_SMS_SEND_FAILURE);
            }

            @Override
            public void onSmsSentSuccess() {
                // Success is followed by finish, matching the order documented on onBillingFinish.
                onBillingSuccess();
                onBillingFinish();
            }

            @Override
            public void onUserCanceled() {
                onUserOperCancel();
            }
        };
        smsView.init(gameTitle, consumeName, cpName, consumePoints, consumeCode);
        // Replacing all children keeps a single billing view on screen, so a web fallback takes
        // the place of the SMS view.
        removeAllViews();
        addView(smsView);
    }

    private void showWebUI() {
        // A fresh CMWebView is built on each call. Its network checks run inside initialize, so an
        // error callback can fire before the view is even added.
        CMWebView webView = new CMWebView(getContext());
        webView.initialize(mBillingActivation, mKey);
        removeAllViews();
        addView(webView);
    }

    /**
     * 计费成功时回调
     */
    public abstract void onBillingSuccess();

    /**
     * 计费操作结束时回调，一般在此方法中释放相关资源<br>
     * 短信计费成功时会在{@link #onBillingSuccess()}之后调用此方法
     */
    public abstract void onBillingFinish();

    /**
     * 用户取消计费时回调，一般在此方法中释放相关资源<br>
     * 此方法可能会在异步线程中回调
     */
    public abstract void onUserOperCancel();

    /**
     * @param errorType 参见ERROR_XXX常量
     */
    public abstract void onUserOperError(int errorType);

}
