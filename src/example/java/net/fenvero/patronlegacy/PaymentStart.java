/*
 * Runs RedirectPayment end to end from a plain main method: main puts the card numbers into the
 * "cards" system property and hands the class to JUnitCore, whose Robolectric runner then calls
 * start. For each card, start resets the session's key and order, builds the screen, and uses
 * await until the web view has a URL or a dialog shows. When no dialog shows, pay submits the card
 * over HTTP and feeds the redirect to the screen's WebViewClient. The Intent from the last card
 * opens BookingList, whose rows are printed.
 */
package net.fenvero.patronlegacy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import net.fenvero.cinemacity.R;
import net.fenvero.patronlegacy.pages.BookingList;
import net.fenvero.patronlegacy.pages.RedirectPayment;
import net.fenvero.patronlegacy.r.SessionState;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start, under Robolectric as the Android host: for each card number given it does the
 * earlier screen's part (begins a session, sets the order being paid), opens RedirectPayment and
 * plays the web view's part, printing what the screens show. Exits 1 when a payment books nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentStart {
    public static void main(String[] args) {
        // A system property carries the cards because JUnitCore creates the test class itself and
        // the test method takes no arguments; start reads the property back.
        System.setProperty("cards", String.join(" ", args));
        // JUnitCore.main runs start under the class's RobolectricTestRunner and then calls
        // System.exit itself, so nothing after this line runs.
        JUnitCore.main(PaymentStart.class.getName());
    }

    @Test
    public void start() throws Exception {
        Intent booked = null;
        // Trimming and splitting on " +" allow any run of spaces between cards; with no arguments
        // the property is "", and the loop runs once with an empty card.
        for (String card : System.getProperty("cards").trim().split(" +")) {
            // The session is the same singleton every time, but each card gets a new session key
            // and order handle, so each payment is a new order at the server.
            AppSession session = AppSession.getInstance(RuntimeEnvironment.getApplication());
            session.startSession(UUID.randomUUID().toString());
            session.sessionState = new SessionState(UUID.randomUUID().toString());
            RedirectPayment screen = Robolectric.buildActivity(RedirectPayment.class).setup().get();
            System.out.println("Card " + card + ": " + ((TextView) screen.findViewById(R.id.redirectLoadingTitle)).getText());
            // Waits up to 15 seconds for the screen to load its payment page, or to give up with a
            // dialog.
            await(() -> shadowOf((WebView) screen.findViewById(R.id.redirectWebView)).getLastLoadedUrl() != null || dialogText() != null);
            // A dialog at this point means no page loaded, so there is nothing to pay; the dialog
            // is printed below.
            if (dialogText() == null) {
                pay(screen, card);
                // Waits for the screen to start its next activity, or to report a failure in a
                // dialog.
                await(() -> shadowOf(screen).peekNextStartedActivity() != null || dialogText() != null);
            }
            if (dialogText() != null) {
                System.out.println("Dialog: " + dialogText());
                // Dismissing the dialog makes dialogText give null for the next card, because it
                // checks isShowing on the latest dialog.
                ShadowDialog.getLatestDialog().dismiss();
            }
            // getNextStartedActivity consumes the Intent; after a failure dialog it is null, and
            // the assertion stops the run.
            booked = shadowOf(screen).getNextStartedActivity();
            Assert.assertNotNull("card " + card + " booked nothing", booked);
        }
        // Only the last card's Intent opens the list, but the list shows every booking saved on
        // the device, across all cards.
        BookingList list = Robolectric.buildActivity(BookingList.class, booked).setup().get();
        System.out.println("Screen: " + list.getTitle());
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            System.out.println("  " + list.getListAdapter().getItem(i));
        }
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms give the 15 seconds, and idling the main looper runs the callbacks
        // that ApiRequest posts from its worker thread. When time runs out the loop returns
        // without failing, so callers must check the condition again themselves.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Title and message of the dialog that shows, or null when none does. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is still returned as the latest one, hence the isShowing check.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Dialogs built by UiHelper.createDialog hold their title and message in their own layout
        // views; any other dialog is read as a plain AlertDialog through its shadow.
        TextView message = dialog.findViewById(R.id.dialogMessage);
        if (message != null) {
            return ((TextView) dialog.findViewById(R.id.dialogTitle)).getText() + " | " + message.getText();
        }
        return shadowOf((AlertDialog) dialog).getTitle() + " | " + shadowOf((AlertDialog) dialog).getMessage();
    }

    /** The web view's part: fetches the page, submits the card, hands the redirect to the client. */
    public static void pay(RedirectPayment screen, String card) throws Exception {
        WebView webView = screen.findViewById(R.id.redirectWebView);
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        // The whole page is read as text, and the first form action attribute found is taken as
        // the submit target; if it is relative, it is resolved against the page URL.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(new String(page.openStream().readAllBytes(), UTF_8));
        Assert.assertTrue("no payment form at " + page, action.find());
        HttpURLConnection submit = (HttpURLConnection) new URL(page, action.group(1)).openConnection();
        // The redirect is not followed, so that its Location header can be handed to the client as
        // the web view would navigate.
        submit.setInstanceFollowRedirects(false);
        submit.setDoOutput(true);
        // Writing a body with doOutput set makes the request a POST; it is actually sent when
        // getHeaderField reads the response.
        submit.getOutputStream().write(("card=" + card).getBytes(UTF_8));
        // The client is told that the page finished before the redirect arrives, the same order in
        // which the web view would report them.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.toString());
        // Location is resolved against the page URL, so a bare file name in the header becomes a
        // full URL on the same server.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new URL(page, submit.getHeaderField("Location")).toString());
    }
}
