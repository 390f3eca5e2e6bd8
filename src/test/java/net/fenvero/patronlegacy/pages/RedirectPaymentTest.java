/*
 * Robolectric tests of RedirectPayment against a booking server run as a child JVM on
 * localhost:8642. startStub launches the server once per class, and beginSession gives each test a
 * fresh AppSession with a new key and handle. Helpers build the screen, wait for the page load and
 * play the web view's callbacks by hand. Dialogs are read and closed through PaymentStart's
 * dialogText and await, so each expectation is a "title | message" string. Several tests change
 * session flags or SDK_INT partway through and rely on the next open() to pick them up.
 */
package net.fenvero.patronlegacy.pages;

import static net.fenvero.patronlegacy.PaymentStart.await;
import static net.fenvero.patronlegacy.PaymentStart.dialogText;
import static net.fenvero.patronlegacy.PaymentStart.pay;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvero.cinemacity.R;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSession;
import net.fenvero.patronlegacy.r.SessionState;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RedirectPaymentTest {
    /**
     * Matches the port the server listens on when given no argument; page URLs are checked against
     * this prefix.
     */
    static final String STUB = "http://localhost:8642/";
    /**
     * Shared by every test in the class and ended after the last one.
     */
    static Process stub;
    AppSession session;

    @BeforeClass
    public static void startStub() throws Exception {
        // Runs the single-file source with the same JDK as the tests, sending its stderr to the
        // test output. The relative path resolves against the working directory, which must be the
        // project root.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BookingServer.java")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Its first line tells that it listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopStub() {
        // Ending the process frees the port for the next run.
        stub.destroy();
    }

    @Before
    public void beginSession() {
        // Clearing the singleton makes getInstance read cancelEnabled and lockBackDuringPayment
        // from resources again, undoing flags that an earlier test changed.
        ReflectionHelpers.setStaticField(AppSession.class, "instance", null);
        session = AppSession.getInstance(RuntimeEnvironment.getApplication());
        // A random key and handle make each test a new order at the server, whose maps outlive
        // single tests.
        session.startSession(UUID.randomUUID().toString());
        session.sessionState = new SessionState(UUID.randomUUID().toString());
    }

    RedirectPayment open() {
        return Robolectric.buildActivity(RedirectPayment.class).setup().get();
    }

    /**
     * Waits until the web view has been given a URL and then reports the page as finished, which
     * the tests below need before they send load errors or redirects.
     */
    RedirectPayment admitted() throws Exception {
        RedirectPayment screen = open();
        await(() -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
        client(screen).onPageFinished(webView(screen), STUB + "pay.php");
        return screen;
    }

    /** Waits for a dialog, closes it and gives its title and message. */
    String takeDialog() throws Exception {
        // await does not fail on timeout, so a dialog that never appears shows up as a null text
        // and fails the caller's string check.
        await(() -> dialogText() != null);
        String text = dialogText();
        // Closing the dialog makes the next takeDialog wait for a new one rather than return this
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    static WebView webView(RedirectPayment screen) {
        return screen.findViewById(R.id.redirectWebView);
    }

    static WebViewClient client(RedirectPayment screen) {
        return shadowOf(webView(screen)).getWebViewClient();
    }

    static String text(RedirectPayment screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithNavBarCancelAndLoadingTitle() {
        RedirectPayment screen = open();
        assertEquals("Payment", text(screen, R.id.redirectListNavBarText));
        assertNotNull(((ImageView) screen.findViewById(R.id.redirectListNavBarImage)).getDrawable());
        assertEquals("Cancel", text(screen, R.id.backText));
        assertEquals("Loading secure payment…", text(screen, R.id.redirectLoadingTitle));
        // The flag is changed after the first screen to show that it is read each time a screen is
        // created.
        session.cancelEnabled = false;
        assertEquals(View.GONE, open().findViewById(R.id.backText).getVisibility());
    }

    @Test
    public void withoutLiveSessionTheCancelDialogOpens() throws Exception {
        // Three ways of lacking a live order are tried, and each expects the cancel dialog: an
        // empty handle, no SessionState at all, and a new session whose key is still "" because
        // startSession never ran.
        session.sessionState = new SessionState("");
        open();
        assertTrue(takeDialog().startsWith("Cancel Payment | Are you sure"));
        session.sessionState = null;
        open();
        assertTrue(takeDialog().startsWith("Cancel Payment"));
        ReflectionHelpers.setStaticField(AppSession.class, "instance", null);
        AppSession.getInstance(RuntimeEnvironment.getApplication()).sessionState = new SessionState("order");
        open();
        assertTrue(takeDialog().startsWith("Cancel Payment"));
    }

    @Test
    public void statusCheckFailuresShowTheirCodesInADialogThatBackCloses() throws Exception {
        RedirectPayment screen = open();
        ((ApiRequest.TextCallback) ReflectionHelpers.getField(screen, "checkStatusTextCallback")).onTextResponse("no JSON", false);
        assertTrue(takeDialog().endsWith("Error code: 2"));
        ApiRequest.JsonCallback admit = ReflectionHelpers.getField(screen, "checkStatusJsonCallback");
        // An object without admitOne is expected to give code 6, and an admitOne with an empty
        // handle code 7.
        admit.onJsonResponse(new JSONObject("{}"));
        assertTrue(takeDialog().endsWith("Error code: 6"));
        admit.onJsonResponse(new JSONObject("{\"admitOne\":{\"handle\":\"\"}}"));
        assertTrue(takeDialog().endsWith("Error code: 7"));

        // Removing the active network makes the next screen expect the load dialog with code 1.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cannot load payment page | We were unable to load the payment page. Please try again.\nError code: 1", dialogText());
        // The dialog must stay open on a touch outside; only its Back button is expected to close
        // it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.findViewById(R.id.dialogBack).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void admittedOrderLoadsThePaymentPageAndSkipsIgnoredLoadErrors() throws Exception {
        RedirectPayment screen = admitted();
        // The page URL is STUB followed by getPaymentPath, so this holds only while the app's
        // payment base URL equals STUB.
        assertEquals(STUB + session.sessionState.getPaymentPath(session), shadowOf(webView(screen)).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.redirectLoadingLayout).getVisibility());
        // tracker.js is in the ignore list that the server sends with the handle, so its load
        // error must raise no dialog; other.js is not in the list and gives code 15.
        client(screen).onReceivedError(webView(screen), request(STUB + "tracker.js"), null);
        assertNull(dialogText());
        client(screen).onReceivedError(webView(screen), request(STUB + "other.js"), null);
        assertTrue(takeDialog().endsWith("Error code: 15"));

        // SDK_INT is forced to 22 only while the screen is built and is set to 35 in finally, even
        // if building fails. The four-argument onReceivedError is then expected to give code 20.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            screen = admitted();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        client(screen).onReceivedError(webView(screen), 0, "", STUB + "other.js");
        assertTrue(takeDialog().endsWith("Error code: 20"));
    }

    static WebResourceRequest request(String url) {
        // The proxy answers every WebResourceRequest method with the Uri, so only getUrl gives a
        // usable value; a method with any other return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void declinedPaymentShowsThePaymentErrorWithItsReason() throws Exception {
        // With the back lock on, a card the server declines is expected to show the server's
        // reason text under code 23.
        session.lockBackDuringPayment = true;
        RedirectPayment screen = admitted();
        pay(screen, "4111111111111112");
        assertEquals("Payment error | There was an error while processing your payment. Card number not valid\nError code: 23", takeDialog());
        // After the decline, resuming and pressing back expect the cancel question, not the
        // locked-back message that backAndCancelAskBeforeLeaving checks.
        screen.onResume();
        screen.onBackPressed();
        assertTrue(takeDialog().startsWith("Cancel Payment | Are you sure"));
        // A fail redirect with no reason is expected to be consumed (true) and to show the message
        // without a reason.
        assertTrue(client(admitted()).shouldOverrideUrlLoading(null, STUB + "mobilefail.php"));
        assertEquals("Payment error | There was an error while processing your payment.\nError code: 23", takeDialog());
    }

    @Test
    public void paidBookingIsSavedLoggedAndListedOnce() throws Exception {
        RedirectPayment screen = admitted();
        pay(screen, "4111111111111111");
        // Waits for the screen to start its next activity, whose Intent is then used to open
        // BookingList.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        BookingList list = Robolectric.buildActivity(BookingList.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // "10 points" holds only while this is the server's only booking with that masked card,
        // since the server awards 10 points for each booking made with it.
        assertTrue(list.getListAdapter().getItem(0).toString().endsWith(", 10 points"));
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.startsWith("booking_complete: "));
        // Replaying the success redirect for an order already booked is expected to give code 14
        // instead of a second booking, which is why the list has one row.
        client(screen).shouldOverrideUrlLoading(webView(screen), STUB + "mobilesuccess.php");
        assertTrue(takeDialog().endsWith("Error code: 14"));

        // The server admits this handle but never takes a payment for it, so the success redirect
        // is expected to give code 32.
        session.sessionState = new SessionState("unpaid");
        client(admitted()).shouldOverrideUrlLoading(webView(screen), STUB + "mobilesuccess.php");
        assertTrue(takeDialog().endsWith("Error code: 32"));
    }

    @Test
    public void backAndCancelAskBeforeLeaving() throws Exception {
        RedirectPayment screen = admitted();
        // The Cancel text and the back key are expected to ask the same question: the negative
        // button keeps the screen, and the positive button finishes it.
        screen.findViewById(R.id.backText).performClick();
        assertTrue(dialogText().startsWith("Cancel Payment | Are you sure"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button only closes the dialog, so the screen must not be finishing.
        await(() -> dialogText() == null);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertTrue(screen.isFinishing());

        // The flags take effect through open(); with the back lock on, back is expected to give a
        // fixed message instead of the question.
        session.lockBackDuringPayment = true;
        open().onBackPressed();
        assertEquals("Cancel Payment | You are not allowed to leave during payment processing.", takeDialog());
        // With every flag off, the question is expected to have an empty title and no negative
        // button.
        session.paymentInProgress = session.lockBackDuringPayment = session.cancelEnabled = false;
        open().onBackPressed();
        assertEquals(View.GONE, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(takeDialog().startsWith(" | Are you sure"));
    }

    @Test
    public void apiRepliesGoToTheJsonOrTheTextCallback() throws Exception {
        // One URL for each routing case: a JSON object, an HTML page with status 200, a 400
        // plain-text body, and a port with nothing listening, whose connection failure arrives as
        // a text error.
        assertEquals("json", reply(STUB + "api.php?f=checkStatus&s=k&hdl=h"));
        assertEquals("text false", reply(STUB + "mobilesuccess.php"));
        assertEquals("text true", reply(STUB + "api.php"));
        assertEquals("text true", reply("http://localhost:1/"));
    }

    String reply(String url) throws Exception {
        // An array, so the lambdas can set the result; they run on the main looper, which await
        // idles.
        String[] got = new String[1];
        ApiRequest request = new ApiRequest(url, 5000, session);
        request.setJsonCallback(json -> got[0] = "json");
        request.setTextCallback((text, isError) -> got[0] = "text " + isError);
        request.execute();
        await(() -> got[0] != null);
        return got[0];
    }
}
