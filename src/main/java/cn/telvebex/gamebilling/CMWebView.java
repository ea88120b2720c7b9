/*
 * Shows the billing web page in a WebView after checking that a usable network exists, and lets
 * the page report results back through a JavaScript bridge. initialize decides whether the device
 * is an OMS build, and init then picks a connection strategy. OMS devices may route through a wap
 * access point and a process-wide HTTP proxy, while other devices are refused when they are on
 * cmwap. Page events reach the caller only through the BillingActivation passed in, and release
 * undoes the wap connection made by checkNetwork.
 */
package cn.telvebex.gamebilling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.telvebex.gamebilling.network.ConnectByAp;
import cn.telvebex.gamebilling.network.NetThread;
import cn.telvebex.gamebilling.network.WifiAdmin;

import java.io.File;

public class CMWebView extends WebView {

    /**
     * Created by checkNetwork and torn down by release; it is null when no wap connection has been
     * opened.
     */
    private ConnectByAp mConnectionHelper = null;
    private WifiAdmin mWifiAdmin = null;
    /**
     * Set by initialize and read by init to choose between the OMS and plain-device network paths.
     */
    private boolean isOMS = false;

    /**
     * Becomes true once the OMS path switches this process to the proxy. This class never sets it
     * back to false, and it never clears the proxy system properties either.
     */
    public static boolean useProxy = false;

    public static final String Status_3012 = "3012";
    public static final String Status_PC0000X = "PC0000X";
    public static final String Status_PC0000Y = "PC0000Y";

    public CMWebView(Context context) {
        super(context);
    }

    public CMWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CMWebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void initialize(BillingActivation billingActivation, String gameKey) {
        // The device is treated as OMS when either of these property files exists.
        if ((new File("/opl/etc/properties.xml")).exists() || (new File("/opl/etc/product_properties.xml")).exists()) isOMS = true;
        else isOMS = false;
        init(billingActivation, "http://omsjf.cmgame.com/charging/index?gkey=" + gameKey);
    }

    private void init(BillingActivation billingActivation, String url) {
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // The null check comes before any callback can fire, so every early return below can
        // report through the listener.
        if (billingActivation == null) throw new RuntimeException("BillingActivation interface is not set correctly");
        mWifiAdmin = new WifiAdmin(getContext());
        // Gives up at once when there is no ready SIM and Wi-Fi is either off or on without a
        // joined network (network ID below zero).
        if (!isSimcardAvailable(getContext()) && (!mWifiAdmin.isWifiEnabled() || (mWifiAdmin.isWifiEnabled() && mWifiAdmin.getNetworkId() < 0))) {
            billingActivation.onNetworkError();
            return;
        }
        Toast.makeText(getContext(), "正在连接激活服务器，请稍候", Toast.LENGTH_SHORT).show();
        if (isOMS) {
            // On OMS, a connected network whose access point type is exactly "internet" is used
            // directly. Otherwise a wap connection is attempted, and if it comes up, all HTTP
            // traffic in the process is sent through the proxy.
            if (!isNetworkAvailable(getContext(), "internet")) {
                if (!checkNetwork(getContext())) {
                    Log.v("CMGameBilling", "OMS cmwap is not available");
                    billingActivation.onNetworkError();
                    return;
                } else {
                    useProxy = true;
                    System.setProperty("http.proxyHost", "10.0.0.172");
                    System.setProperty("http.proxyPort", "80");
                    Log.v("CMGameBilling", "Access service through cmwap");
                }
            }
        } else {
            // Only the first connected network is examined. A null result also comes back when its
            // access point type can't be parsed from the NetworkInfo text.
            String network = getAvailableNetwork(getContext());
            if (network == null) {
                Log.v("CMGameBilling", "Android network is not available");
                billingActivation.onNetworkError();
                return;
            } else if (network.toLowerCase().trim().equals("cmwap")) {
                Log.v("CMGameBilling", "Android is using cmwap");
                billingActivation.onUsingCMWAPOnAndroid();
                return;
            }
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSaveFormData(false);
        getSettings().setSavePassword(false);
        getSettings().setSupportZoom(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The page reaches BillingInterface as the JavaScript object iBilling. These calls are the
        // only way page results get back to the BillingActivation.
        this.addJavascriptInterface(new BillingInterface(billingActivation), "iBilling");
        setWebChromeClient(new BillingWebChromeClient());
        setWebViewClient(new BillingWebViewClient());
        // On a joined Wi-Fi network, a reachability request runs first and the billing page loads
        // only after it succeeds. Without Wi-Fi, the page loads straight away.
        if (mWifiAdmin.isWifiEnabled() && mWifiAdmin.getNetworkId() > -1) {
            NetThread thread = new NetThread("http://www.baidu.com");
            // A Handler built with no looper argument binds to the calling thread, so
            // handleMessage and loadUrl run on the thread that called init.
            thread.setHandler(new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // 4100: connection check succeeded; 4112 / 4113: connection check failed
                    if (msg.what == 4100) loadUrl(url);
                    else if (msg.what == 4112 || msg.what == 4113) {
                        billingActivation.onNetworkError();
                        return;
                    }
                }
            });
            thread.start();
        } else loadUrl(url);
    }

    /**
     * Only SIM_STATE_READY counts as available; absent, locked and unknown states all return
     * false.
     */
    public static boolean isSimcardAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the access point type of the first network in CONNECTED state. It returns null when
     * the connectivity service or its network list is missing, or when no network is connected.
     */
    public static String getAvailableNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w("CMGameBilling", "couldn't get connectivity manager");
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i += 1) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.v("CMGameBilling", "network is available");
                        return (getAPType(info[i]));
                    }
                }
            }
        }
        Log.v("CMGameBilling", "network is not available");
        return null;
    }

    /**
     * Pulls the access point type out of NetworkInfo.toString(). It finds "extra", skips 7
     * characters (the word plus a colon and a space) and reads up to the next comma, so "...,
     * extra: cmwap, roaming: false" gives "cmwap". The result is null when the text has no
     * "extra".
     */
    public static String getAPType(NetworkInfo networkInfo) {
        if (networkInfo == null || "".equals(networkInfo)) return null;
        String network = networkInfo.toString();
        int idx = network.toLowerCase().indexOf("extra");
        if (idx == -1) return null;
        String apType = network.substring(idx + 7, idx + network.substring(idx).indexOf(","));
        return apType.trim();
    }

    /**
     * Unlike getAvailableNetwork, this scans every connected network and returns true as soon as
     * one has exactly the given access point type. The comparison is case sensitive.
     */
    private static boolean isNetworkAvailable(Context context, String apType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w("CMGameBilling", "couldn't get connectivity manager");
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i += 1) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        Log.v("CMGameBilling", "network " + getAPType(info[i]) + " is available");
                        if (TextUtils.equals(apType, getAPType(info[i]))) {
                            Log.v("CMGameBilling", "current network " + apType + " is available");
                            return true;
                        }
                    }
                }
            }
        }
        Log.v("CMGameBilling", "network " + apType + " is not available");
        return false;
    }

    /**
     * Stores the new helper so that release can disconnect it later. The result is whatever
     * ConnectByAp.connect reports for the wap access point.
     */
    private synchronized boolean checkNetwork(Context context) {
        if (context == null) return false;
        mConnectionHelper = new ConnectByAp(context);
        if (mConnectionHelper != null) {
            return mConnectionHelper.connect("wap", 10000L);
        }
        return false;
    }

    /**
     * Bridge object exposed to page JavaScript. The WebView calls its methods on a background
     * thread, so the BillingActivation callbacks it forwards run off the UI thread.
     */
    private final class BillingInterface {

        private BillingActivation billingActivation;

        public BillingInterface(BillingActivation billingActivation) {
            this.billingActivation = billingActivation;
        }

        public String getDeviceId() {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        }

        /**
         * Decrypts the status sent by the page. If DesUtils throws, the code stays "-1", which
         * BillingView does not treat as success.
         */
        public void activate(final String enCode) {
            if (billingActivation == null) throw new RuntimeException("BillingActivation interface is not set correctly");
            String code = "-1";
            try {
                code = DesUtils.decryptRspStatus(enCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            billingActivation.onActivate(code);
        }

        /**
         * Returns SecurityUtil.getMD5String of the fixed prefix "userTyping" joined with the value
         * passed in by the page.
         */
        public String getRandomCode(String code) {
            return SecurityUtil.getMD5String("userTyping" + code);
        }

        public void disagree() {
            if (billingActivation == null) throw new RuntimeException("BillingActivation interface is not set correctly");
            billingActivation.onCancel();
        }

        public void finish() {
            if (billingActivation == null) throw new RuntimeException("BillingActivation interface is not set correctly");
            billingActivation.onFinish();
        }
    }

    /**
     * Returning false keeps every navigation inside this WebView instead of handing links to
     * another app.
     */
    private final class BillingWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    private final class BillingWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            builder.create().show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("询问").setMessage(message).setPositiveButton("是", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.create().show();
            return true;
        }
    }

    /**
     * Result listener for the web flow; BillingView implements it to map page results onto its own
     * abstract callbacks.
     */
    public interface BillingActivation {

        void onActivate(String code);

        void onFinish();

        void onCancel();

        void onNetworkError();

        void onUsingCMWAPOnAndroid();
    }

    /**
     * Disconnects the wap connection opened by checkNetwork. The field is cleared afterwards, so a
     * second call does nothing.
     */
    public void release() {
        if (mConnectionHelper != null) {
            Log.v("CMGameBilling", "connectionHelper disconnected");
            mConnectionHelper.disconnect();
            mConnectionHelper = null;
        }
    }
}
