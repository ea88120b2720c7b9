/*
 * Checks web billing under Robolectric: a BillingView in web-only mode shows a CMWebView, checks
 * the network, then loads the billing page or reports an error code, and answers the page's script
 * through the iBilling JavaScript interface. Network states are faked through shadow
 * ConnectivityManager, WifiManager and TelephonyManager, and the Wi-Fi check is answered by a
 * local socket acting as the HTTP proxy. Statuses sent to the page interface are encrypted here
 * with the same key and mode DesUtils uses to decrypt them.
 */
package cn.telvebex.gamebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.telvebex.gamebilling.network.ConnectByAp;

@RunWith(RobolectricTestRunner.class)
public class WebBillingTest {

    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        // Each test starts with a ready SIM; tests that need another state change it.
        sim(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void tearDown() {
        // The proxy settings are JVM-wide system properties, so they are cleared to keep later
        // tests from going through a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void sim(int state) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
    }

    /** Leaves one mobile network, connected through the access point named, or none connected. */
    private void onlyNetwork(String apType) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = apType == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED;
        // A null apType leaves the mobile network disconnected; otherwise the network is connected
        // and its extra info is set to the name.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, state);
        shadowOf(info).setExtraInfo(apType);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
        // Wi-Fi is marked disconnected too, so the mobile entry is the only connected one.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private void connectedWifi() {
        // The SIM is removed and the Wi-Fi connection info gets network id 3, so
        // WifiAdmin.getNetworkId returns 3 rather than -1.
        sim(TelephonyManager.SIM_STATE_ABSENT);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(3);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private CMWebView page() {
        BillingView billing = new SmsBillingTest.GameBillingView(activity, events);
        // Web-only mode with no consume code; the key is expected in the page URL as gkey.
        billing.init(BillingView.WEB_BILLING_ONLY, "Star Game", "Gold", "Telvebex", "200", null, "KEY7");
        return (CMWebView) billing.getChildAt(0);
    }

    /** Waits for the connection check's thread to hand its answer to the main thread. */
    private String loadedAfterCheck(CMWebView view) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about 5 s; each round idles the main looper so a
        // message posted from the other thread is handled, and it stops once a URL is loaded or an
        // event is recorded.
        for (int i = 0; i < 500 && events.isEmpty() && shadowOf(view).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(view).getLastLoadedUrl();
    }

    private static String encrypt(String status) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DesUtils.KEY.getBytes(StandardCharsets.UTF_8), "DES"));
        StringBuilder hex = new StringBuilder();
        // Uppercase hex, which DesUtils still parses because Integer.parseInt with radix 16
        // accepts either case.
        for (byte b : cipher.doFinal(status.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** Calls iBilling's method as the page's script does. */
    private static Object call(Object iBilling, String name, String... arguments) throws Exception {
        Class<?>[] types = new Class<?>[arguments.length];
        Arrays.fill(types, String.class);
        // Every argument is a String, so the method is looked up with that many String parameters,
        // e.g. activate(String) or finish().
        Method method = iBilling.getClass().getMethod(name, types);
        // Lets the call go through even when the interface's class is not public.
        method.setAccessible(true);
        return method.invoke(iBilling, (Object[]) arguments);
    }

    @Test
    public void webOnlyBillingLoadsThePageAndTakesItsAnswers() throws Exception {
        CMWebView web = page();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("gkey=KEY7"));

        Object iBilling = shadowOf(web).getJavascriptInterface("iBilling");
        // Four statuses go in, three encrypted and one plain, and only two of them produce a
        // success event.
        call(iBilling, "activate", encrypt("3012"));
        call(iBilling, "activate", encrypt("PC0000Y"));
        call(iBilling, "activate", encrypt("4001"));
        call(iBilling, "activate", "00");
        assertEquals(List.of("success", "success"), events);
        // finish reaches onBillingFinish and disagree reaches onUserOperCancel.
        call(iBilling, "finish");
        call(iBilling, "disagree");
        assertEquals(List.of("success", "success", "finish", "cancel"), events);
        // The answer must equal a fixed 32-digit lowercase hex string.
        assertEquals("a240df738eb886ea79315d129af9a67e", call(iBilling, "getRandomCode", "1234"));
    }

    @Test
    public void networkErrors() {
        // No SIM and no Wi-Fi: nothing is loaded and error 7 is reported.
        sim(TelephonyManager.SIM_STATE_ABSENT);
        assertNull(shadowOf(page()).getLastLoadedUrl());
        sim(TelephonyManager.SIM_STATE_READY);
        // A mobile network that is present but not connected gives error 7 again.
        onlyNetwork(null);
        page();
        // A connected network on the cmwap access point gives error 8 and still loads nothing.
        onlyNetwork("cmwap");
        assertNull(shadowOf(page()).getLastLoadedUrl());
        assertEquals(List.of("error 7", "error 7", "error 8"), events);
    }

    @Test
    public void wifiIsCheckedByFetchingAPageFirst() throws Exception {
        connectedWifi();
        // Port 0 picks a free port; a backlog of 1 fits the single request expected.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket socket = proxy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines up to the blank line that ends them, then answers 200
                    // with an empty body.
                    while (!request.readLine().isEmpty()) {
                    }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            answer.start();
            // HttpURLConnection honours these properties, so the check's request reaches the local
            // socket instead of the real host.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // A 200 from the check lets the page load with the gkey URL.
            assertTrue(loadedAfterCheck(page()).endsWith("gkey=KEY7"));
        }
        int closedPort;
        // Opening and closing a socket yields a port with nothing listening, so a connection to it
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        // A refused connection loads nothing and reports error 7.
        assertNull(loadedAfterCheck(page()));
        assertEquals(List.of("error 7"), events);
    }

    @Test
    public void pageDialogsAnswerTheScript() {
        CMWebView web = page();
        List<Boolean> confirmed = new ArrayList<Boolean>();
        // The receiver records the result's value each time it completes.
        JsResult yes = new JsResult(result -> confirmed.add(result.getResult()));
        shadowOf(web).getWebChromeClient().onJsConfirm(web, null, "Buy?", yes);
        // The positive button on the confirm dialog completes the result with true.
        SmsBillingTest.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(true), confirmed);
        JsResult no = new JsResult(result -> confirmed.add(result.getResult()));
        shadowOf(web).getWebChromeClient().onJsConfirm(web, null, "Buy?", no);
        SmsBillingTest.answer(AlertDialog.BUTTON_NEGATIVE);
        // The negative button cancels the result and adds nothing to the list.
        assertTrue(shadowOf(no).wasCancelled());
        // The alert reuses yes; its button confirms again, giving the second true.
        shadowOf(web).getWebChromeClient().onJsAlert(web, null, "Paid", yes);
        SmsBillingTest.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(true, true), confirmed);
    }

    @Test
    public void connectByApWaitsForTheAccessPoint() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectByAp ap = new ConnectByAp(activity);
        onlyNetwork("internet");
        long start = System.currentTimeMillis();
        // The only network name, "internet", does not contain "wap", so connect sleeps to the 300
        // ms deadline and returns false.
        assertFalse(ap.connect("wap", 300));
        assertTrue(System.currentTimeMillis() - start >= 300);
        // The callback from requestNetwork stays registered until disconnect.
        assertEquals("the mobile connection is asked for", 1, shadowOf(cm).getNetworkCallbacks().size());
        ap.disconnect();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        onlyNetwork("cmwap");
        // "cmwap" contains "wap", so a new instance matches on its first scan without sleeping.
        assertTrue(new ConnectByAp(activity).connect("wap", 300));
    }
}
