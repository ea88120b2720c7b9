/*
 * Checks SMS billing under Robolectric: SmsView sends a consume code after the user confirms, and
 * BillingView uses the SIM to decide whether to bill by SMS and what to do when sending fails.
 * Tests press buttons found by their text, then play back the system's sent result by firing the
 * captured PendingIntent with a chosen result code and idling the main looper. Subclasses of both
 * views record each callback as a string in events, and assertions compare that list in order.
 */
package cn.telvebex.gamebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsBillingTest {

    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    /**
     * An inner class, not static, so it writes straight into this test's events list.
     */
    class GameSmsView extends SmsView {

        GameSmsView(Context context) {
            super(context);
        }

        @Override
        public void onUserCanceled() {
            events.add("canceled");
        }

        @Override
        public void onSmsSentSuccess() {
            events.add("sent");
        }

        @Override
        public void onSmsSentFailure() {
            events.add("not sent");
        }
    }

    /** A game's billing view, which notes what it is told in events. */
    static class GameBillingView extends BillingView {

        /**
         * Passed in rather than owned, so WebBillingTest can reuse this class with its own list.
         */
        private final List<String> events;

        GameBillingView(Context context, List<String> events) {
            super(context);
            this.events = events;
        }

        @Override
        public void onBillingSuccess() {
            events.add("success");
        }

        @Override
        public void onBillingFinish() {
            events.add("finish");
        }

        @Override
        public void onUserOperCancel() {
            events.add("cancel");
        }

        @Override
        public void onUserOperError(int errorType) {
            events.add("error " + errorType);
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private void sim(int state, String imsi) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(state);
        shadowOf(tm).setSubscriberId(imsi);
    }

    /**
     * Depth-first search for the first TextView whose text contains the given text; a Button is a
     * TextView, so buttons are found by label. Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ShadowSmsManager.TextSmsParams clickSure(View view) {
        ((Button) find(view, "确定")).performClick();
        // The last sent message's params hold the destination, body and sent PendingIntent that
        // sentResult fires.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void sentResult(ShadowSmsManager.TextSmsParams sms, int resultCode) throws Exception {
        // Sending with a result code plays the radio's answer; idling lets the registered receiver
        // run on the main thread.
        sms.getSentIntent().send(activity, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void answer(int button) {
        // Also used by WebBillingTest for dialogs raised by page scripts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GameBillingView billing(int type) {
        GameBillingView view = new GameBillingView(activity, events);
        // Arguments in order: billing type, game name, item, provider, price, consume code, and a
        // key that WebBillingTest later finds in the page URL.
        view.init(type, "Star Game", "Gold", "Telvebex", "200", "CODE42", "KEY7");
        activity.setContentView(view);
        return view;
    }

    @Test
    public void smsViewSendsConsumeCodeAndReportsEachResultOnce() throws Exception {
        GameSmsView view = new GameSmsView(activity);
        view.init("Star Game", "Gold", "Telvebex", "200", "CODE42");
        activity.setContentView(view);
        String text = ((TextView) find(view, "游戏名称")).getText().toString();
        assertTrue(text, text.contains("游戏名称：Star Game") && text.contains("计费内容：Gold")
                && text.contains("服务提供商：Telvebex") && text.contains("共需花费200点"));

        // The message goes to a fixed service number with the consume code as its whole body.
        ShadowSmsManager.TextSmsParams sms = clickSure(view);
        assertEquals("106588992", sms.getDestinationAddress());
        assertEquals("CODE42", sms.getText());
        sentResult(sms, Activity.RESULT_OK);
        // Waiting past the timeout shows the still-pending timeout failure is dropped once success
        // has been reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("sent"), events);

        // A generic-failure code is reported as not sent at once, without waiting for the timeout.
        sentResult(clickSure(view), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(List.of("sent", "not sent"), events);

        sms = clickSure(view);
        // The timeout passes first here, so failure is reported and the late RESULT_OK that
        // follows is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        sentResult(sms, Activity.RESULT_OK);
        assertEquals("no result within 10 s is a failure", List.of("sent", "not sent", "not sent"), events);

        ((Button) find(view, "取消")).performClick();
        // The cancel is the fourth event, after the three send results.
        assertEquals("canceled", events.get(3));
    }

    @Test
    public void smsOnlyNeedsAChinaMobileSim() throws Exception {
        // A ready SIM with this subscriber id is accepted for SMS billing, and a successful send
        // reports success, then finish.
        sim(TelephonyManager.SIM_STATE_READY, "460001234567890");
        GameBillingView view = billing(BillingView.SMS_BILLING_ONLY);
        sentResult(clickSure(view), Activity.RESULT_OK);
        assertEquals(List.of("success", "finish"), events);

        events.clear();
        // With this id, SMS-only billing reports the send-failure error during init, with no
        // button pressed.
        sim(TelephonyManager.SIM_STATE_READY, "310260123456789");
        billing(BillingView.SMS_BILLING_ONLY);
        assertEquals(List.of("error " + BillingView.ERROR_SMS_SEND_FAILURE), events);
    }

    @Test
    public void webAfterSmsFailedAsksWhetherToBillOverTheNetwork() throws Exception {
        // With no SIM the SMS step is skipped and the first child is already the web view.
        sim(TelephonyManager.SIM_STATE_ABSENT, null);
        assertTrue(billing(BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED).getChildAt(0) instanceof CMWebView);

        sim(TelephonyManager.SIM_STATE_READY, "460071234567890");
        GameBillingView view = billing(BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED);
        // After a failed send a dialog asks whether to go on over the network; the positive answer
        // swaps the first child for a CMWebView.
        sentResult(clickSure(view), SmsManager.RESULT_ERROR_NO_SERVICE);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(view.getChildAt(0) instanceof CMWebView);

        // Events from the accepted case are dropped, as only the order after a refusal is checked.
        events.clear();
        view = billing(BillingView.WEB_BILLING_ON_SMS_BILLING_FAILED);
        sentResult(clickSure(view), SmsManager.RESULT_ERROR_NO_SERVICE);
        // Refusing reports the send-failure error and then the cancel, in that order.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("error " + BillingView.ERROR_SMS_SEND_FAILURE, "cancel"), events);
    }
}
