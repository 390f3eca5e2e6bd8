/*
 * Runs a hosted card payment inside a WebView and turns a confirmed payment into a saved booking.
 * Each resume validates the session; until a payment has been admitted, it then sends a
 * checkStatus request, and an admitOne handle loads the payment page. The WebView client watches
 * navigations: a success URL starts getPaymentStatus, whose confirmed details feed postOrder, and
 * a saved booking opens BookingList. Every error path ends in showErrorDialog with a numeric code,
 * which also clears session.paymentInProgress, the flag that onBackPressed uses to decide whether
 * the user may leave.
 */
package net.fenvero.patronlegacy.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvero.cinemacity.R;
import net.fenvero.patronlegacy.CMP_FontTextViewLight;
import net.fenvero.patronlegacy.AppSession;
import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.UiHelper;
import net.fenvero.patronlegacy.r.SessionState;
import net.fenvero.patronlegacy.r.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RedirectPayment extends Activity {
    LinearLayout        loadingLayout;
    TextView            loadingTitle;
    ImageView           loadingImage;
    Animation           spinAnimation;
    WebView             webView;
    CMP_FontTextViewLight backText;
    /**
     * Holds the most recent dialog built by showErrorDialog; each new error replaces the
     * reference.
     */
    private AlertDialog errorDialog = null;
    /**
     * URL substrings whose load errors the web clients ignore. It stays empty until the admit
     * response supplies a comma-separated list, so with no list every error is reported. Because
     * matching uses contains, an empty entry (from "a,,b") would match every URL and silence all
     * errors.
     */
    private String[] ignoreList = new String[0];
    /**
     * Becomes true once the admit response has a non-empty handle and is never set back to false
     * here. After that, later resumes skip the status check and keep the current ignoreList and
     * page.
     */
    private Boolean paymentStarted = false;

    private AppSession session;

    /**
     * Any plain-text reply to checkStatus counts as failure code 2, whatever isError says.
     */
    private ApiRequest.TextCallback checkStatusTextCallback = new ApiRequest.TextCallback() {
        @Override
        public void onTextResponse(String response, Boolean isError) {
            System.out.print(response);
            showPaymentError(2);
        }
    };
    /**
     * Re-serializes the object so handleAdmitResponse can parse it from a string; a null object
     * gives code 3.
     */
    private ApiRequest.JsonCallback checkStatusJsonCallback = new ApiRequest.JsonCallback(){

        @Override
        public void onJsonResponse(JSONObject jsonObject) {
            if (jsonObject != null){
                handleAdmitResponse(jsonObject.toString());
            } else {
                showPaymentError(3);
            }
        }
    };

    /**
     * Shows the spinner, refreshes the shared network flag and asks the API whether this session's
     * handle may start paying. When offline, no request is sent and the result is code 1.
     */
    private void checkPaymentStatus(){
        showLoading(getResources().getString(R.string.loadingSecurePayment));
        session.networkAvailable = UiHelper.isNetworkAvailable(getApplicationContext());

        if (session.networkAvailable) {
            ApiRequest request = new ApiRequest(session.getApiUrl(), 10000, session);

            request.addParam("s", session.getSessionKey());
            request.addParam("hdl", session.sessionState.getHandle());
            request.addParam("f", "checkStatus");
            request.addParam("nocache", UiHelper.noCacheValue());
            request.addParam("returnType", "json");


            request.setTextCallback(checkStatusTextCallback);
            request.setJsonCallback(checkStatusJsonCallback);

            request.execute();
        } else {
            showPaymentError(1);
        }
    }

    /**
     * hideLoading runs first so the spinner stops and the WebView is visible behind the dialog.
     */
    private void showPaymentError(int errorCode){
        hideLoading();
        showErrorDialog(getResources().getString(R.string.cannotLoadPaymentPage), getResources().getString(R.string.weWereUnableToLoadPayment), errorCode);
    }

    /**
     * Error codes trace the failure point: 4 for an empty string, 6 when parsing fails or admitOne
     * is absent, because getJSONObject throws rather than returning null, and 7 when the handle is
     * empty. The handle is only checked for presence and is not stored.
     */
    private void handleAdmitResponse(String response){
        if (!response.equals("")) {
            try {
                JSONObject admitOneObj = new JSONObject(response).getJSONObject("admitOne");

                if (admitOneObj != null) {

                    String paymentHandle = JsonUtils.getString(admitOneObj, "handle", "");
                    if (paymentHandle.equals(""))
                    {showPaymentError(7); return;}

                    String ignoreListString = JsonUtils.getString(admitOneObj, "ignoreList", "");
                    if (!ignoreListString.isEmpty())
                    {
                        // For example, "pay.example,cdn.example" becomes two entries, and each is
                        // matched as a substring of a failing URL.
                        ignoreList = ignoreListString.split(",");
                    }
                    // Set before the page loads, so a resume during loading does not start a
                    // second status check.
                    paymentStarted = true;
                    loadPaymentPage();

                } else {
                    showPaymentError(5);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showPaymentError(6);
            }
        } else {
            showPaymentError(4);
        }
    }

    /**
     * The code is appended to the message, so "msg" with 23 shows as "msg", a new line, then
     * "Error code: 23". The dialog ignores outside touches, and clearing paymentInProgress lets
     * the back dialog offer Yes again after any error.
     */
    private void showErrorDialog(String title, String message, int errorCode){
        errorDialog = UiHelper.createDialog(title, message + "\nError code: " + errorCode, R.layout.dialog_back, this, false);
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.show();
        session.paymentInProgress = false;
    }



    /**
     * A text reply to postOrder counts as failure code 9; a null JSON object gives code 10.
     */
    private ApiRequest.TextCallback postOrderTextCallback = new ApiRequest.TextCallback(){
        @Override
        public void onTextResponse(String response, Boolean isError) {
            System.out.print(response);
            showProcessingError(9);
        }
    };
    private ApiRequest.JsonCallback postOrderJsonCallback = new ApiRequest.JsonCallback(){
        @Override
        public void onJsonResponse(JSONObject jsonObject) {
            if (jsonObject != null){
                handleBookingResponse(jsonObject.toString());
            } else {
                showProcessingError(10);
            }
        }
    };

    /**
     * The request carries f=postOrder plus whatever SessionState.addOrderParams adds from the
     * confirmed auth code, reference and card number. When offline, nothing is sent and the result
     * is code 8.
     */
    private void postOrder(String authCode, String paymentRef, String cardNumber){
        showLoading(getResources().getString(R.string.processingOrder));
        session.networkAvailable = UiHelper.isNetworkAvailable(getApplicationContext());

        if (session.networkAvailable) {
            ApiRequest orderRequest = new ApiRequest(session.getApiUrl(), 10000, session);

            orderRequest.addParam("f", "postOrder");
            session.sessionState.addOrderParams(authCode, paymentRef, cardNumber, orderRequest, session);
            orderRequest.addParam("nocache", UiHelper.noCacheValue());
            orderRequest.addParam("returnType", "json");

            orderRequest.setTextCallback(postOrderTextCallback);
            orderRequest.setJsonCallback(postOrderJsonCallback);

            orderRequest.execute();
        } else {
            showProcessingError(8);
        }

    }

    /**
     * Matching is by substring anywhere in the URL. For a success URL, the payment result is
     * fetched and the URL is still loaded. For a fail URL, the method returns true, so the WebView
     * does not navigate, and the dialog shows code 23. Other URLs are loaded into the view and the
     * method returns false.
     */
    private boolean handleUrl(WebView view, String url){
        Boolean redirect = false;
        Uri parsedUri = Uri.parse(url);
        if (url.contains("mobilesuccess.php")){
            fetchPaymentResult();
        } else if (url.contains("mobilefail.php")){
            redirect = true;

            String error = getResources().getString(R.string.errorWhileProcessing);

            // For example, a URL ending "mobilefail.php?e=Declined" yields the
            // errorWhileProcessing text, then a space, then "Declined".
            String errorMessage = parsedUri.getQueryParameter("e");
            if (errorMessage != null && !errorMessage.equals("")){
                error += " " + errorMessage;
            }

            showErrorDialog(getResources().getString(R.string.paymentError), error, 23);
        }


        if (!redirect)
            view.loadUrl(url);

        return redirect;
    }

    /**
     * Unlike the other requests, this one neither checks the network nor shows the spinner before
     * it is sent. A text reply gives code 30, with an empty title and message, so only the code
     * line appears.
     */
    private void fetchPaymentResult(){
        ApiRequest paymentStatusRequest = new ApiRequest(session.getApiUrl(), 10000, session);
        paymentStatusRequest.addParam("f", "getPaymentStatus");
        paymentStatusRequest.addParam("s", session.getSessionKey());
        paymentStatusRequest.addParam("hdl", session.sessionState.getHandle());
        paymentStatusRequest.addParam("returnType", "json");

        paymentStatusRequest.setTextCallback(new ApiRequest.TextCallback() {
            @Override
            public void onTextResponse(String response, Boolean isError) {
                hideLoading();
                showErrorDialog("", "", 30);
            }
        });

        paymentStatusRequest.setJsonCallback(new ApiRequest.JsonCallback() {
            @Override
            public void onJsonResponse(JSONObject jsonObject) {
                // A null object becomes "" so that it takes the code 31 branch below.
                String response = jsonObject != null ? jsonObject.toString() : "";
                if (!response.equals("")) {
                    try {
                        JSONObject admitOneObj = new JSONObject(response).getJSONObject("admitOne");

                        if (admitOneObj != null) {
                            String authCode = JsonUtils.getString(admitOneObj, "authCode", "");
                            String paymentRef = JsonUtils.getString(admitOneObj, "paymentRef", "");
                            String cardNumber = JsonUtils.getString(admitOneObj, "cardNumber", "");
                            boolean paymentOk = JsonUtils.getBoolean(admitOneObj, "paymentOK", false);
                            // All three strings must be non-empty and paymentOK must be true; any
                            // one missing or false gives code 32.
                            if (!authCode.isEmpty() && !paymentRef.isEmpty() && !cardNumber.isEmpty() && paymentOk) {
                                showLoading(getResources().getString(R.string.processingOrder));

                                // Cleared once the payment is confirmed, so the back dialog
                                // offers to leave again while the order is posted.
                                session.paymentInProgress = false;

                                postOrder(authCode, paymentRef, cardNumber);
                            } else {
                                showPaymentError(32);
                            }
                        } else {
                            showPaymentError(33);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showPaymentError(34);
                    }
                } else {
                    showPaymentError(31);
                }
            }
        });
        paymentStatusRequest.execute();
    }

    /**
     * Same steps as showPaymentError, but uses the processing-failure wording for the order stage.
     */
    private void showProcessingError(int errorCode){
        hideLoading();

        showErrorDialog(getResources().getString(R.string.processingFailed), getResources().getString(R.string.weWereUnableToProcess), errorCode);
    }

    /**
     * Codes: 11 for an empty response, 13 for a parse failure or a missing admitOne, 14 when the
     * audit reference is empty. altRef may be empty, and pointsEarned defaults to -1 when absent.
     * After saving, this activity starts BookingList without calling finish.
     */
    private void handleBookingResponse(String response){
        if (!response.equals("")){
            try {
                JSONObject admitOneObj = new JSONObject(response).getJSONObject("admitOne");

                if (admitOneObj != null){

                    String audit = JsonUtils.getString(admitOneObj, "audit", "");
                    if (audit.equals("")) {
                        showProcessingError(14);
                        return;
                    }
                    String altRef = JsonUtils.getString(admitOneObj, "altRef", "");

                    int points = JsonUtils.getInt(admitOneObj, "pointsEarned", -1);
                    session.saveBooking(audit, altRef, points, this);
                    hideLoading();
                    UiHelper.logEvent("booking_complete", audit, session);

                    Intent showBookingList = new Intent(this, BookingList.class);
                    startActivity(showBookingList);
                } else {
                    showProcessingError(12);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showProcessingError(13);
            }
        } else {
            showProcessingError(11);
        }
    }

    /**
     * Calls the superclass directly, skipping the confirmation dialog in the override, so the
     * activity's default back handling runs.
     */
    private void finishCancel(){
        RedirectPayment.super.onBackPressed();
    }

    /**
     * Swaps the WebView for the spinner. The web clients treat a hidden WebView as "busy" and
     * report no load errors while it is hidden.
     */
    private void showLoading(String title) {
        webView.setVisibility(View.GONE);
        loadingTitle.setText(title);
        // Show loading layout
        loadingLayout.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(spinAnimation);
    }

    private void hideLoading() {
        loadingImage.clearAnimation();
        // Hide loading layout
        loadingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void loadPaymentPage() {
        // The full URL is the session's payment base URL followed by the path that SessionState
        // builds for this session.
        String paymentUrl = session.getPaymentBaseUrl() + session.sessionState.getPaymentPath(session);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // From Android M, third-party cookies are allowed for this view and the client uses the
        // WebResourceRequest error callback. Older versions use the int-based callback. Both
        // clients share handleUrl and the same ignore logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.setWebViewClient(new ModernWebClient());
        } else {
            // pre-Marshmallow
            webView.setWebViewClient(new LegacyWebClient());
        }
        webView.loadUrl(paymentUrl);
    }

    /**
     * onPageFinished hides the spinner only if it is showing, so it does not restart the WebView's
     * visibility on every finished page.
     */
    private class ModernWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                hideLoading();
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // An error is reported as code 15 only when no ignoreList entry occurs in the failing
            // URL and the WebView is visible. The legacy client uses code 20, so the code shows
            // which callback fired.
            Boolean ignore = false;
            for (String ignoreEntry : ignoreList){
                if (webResourceRequest.getUrl().toString().contains(ignoreEntry)){
                    ignore = true;
                    break;
                }
            }

            if (!ignore && webView.getVisibility() == View.VISIBLE){
                showPaymentError(15);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

    /**
     * Used below Android M; it mirrors ModernWebClient but reads the failing URL as a plain
     * string.
     */
    private class LegacyWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            if (loadingLayout.getVisibility() == View.VISIBLE) {
                hideLoading();
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Boolean ignore = false;
            for (String ignoreEntry : ignoreList){
                if (failingUrl.contains(ignoreEntry)){
                    ignore = true;
                    break;
                }
            }

            if (!ignore && webView.getVisibility() == View.VISIBLE){
                showPaymentError(20);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }
    }

    private void setupNavBar(){
        TextView titleTextView = findViewById(R.id.redirectListNavBarText);
        ImageView logo = findViewById(R.id.redirectListNavBarImage);
        UiHelper.setupNavBar(logo, titleTextView, session, this);
    }

    /**
     * Each check sends the user to the back dialog rather than finishing directly. The session
     * time must be non-zero and sessionState must exist before its handle is read, which is why
     * the null check comes before getHandle.
     */
    private void startPaymentFlow(){

        if (session.getSessionTime().getTime() == 0){
            clickBack(null);
            return;
        }
        SessionState sessionState = session.sessionState;


        if (sessionState == null){
            clickBack(null);
            return;
        }
        if (sessionState.getHandle().equals("")){
            clickBack(null);
            return;
        }

        // When the lock is set, the back dialog refuses to leave until the payment is confirmed or
        // an error is shown. Once the page is admitted, a later resume does not set it again.
        if (session.lockBackDuringPayment && !paymentStarted){
            session.paymentInProgress = true;
        }

        // A resume before admission resets ignoreList so that a fresh attempt starts with nothing
        // ignored.
        if (!paymentStarted)
        {
            ignoreList = new String[0];

            checkPaymentStatus();
        }

        // onResume hides backText when cancel is disabled; here it is shown only when enabled, and
        // its label is set in either case.
        if (session.cancelEnabled)
            backText.setVisibility(View.VISIBLE);
        backText.setText("Cancel");

    }

    public void clickBack(View view) {
        onBackPressed();
    }

    public void clickRefresh(View view) {
    }

    /**
     * With paymentInProgress false, the message warns about cancelling and a Yes button calls
     * finishCancel. Otherwise the message refuses to leave and no Yes button is added. The title
     * and the second button appear only when cancelEnabled is true, so a locked payment with
     * cancel disabled gets a dialog with a message and no buttons.
     */
    @Override
    public void onBackPressed() {
        String message, negativeButton;

        AlertDialog.Builder builder = new AlertDialog.Builder(RedirectPayment.this);

        negativeButton = getString(android.R.string.ok);

        if (session.paymentInProgress == false){
            message = "Are you sure you wish to cancel your payment?\n\nPlease note if you are in the middle of a transaction your card may still be processed";
            negativeButton = getString(android.R.string.no);
            builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finishCancel();
                }
            });
        } else {
            message = "You are not allowed to leave during payment processing.";
        }

        if(session.cancelEnabled) {
            builder.setTitle("Cancel Payment");
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        builder.setMessage(message);

        builder.create().show();
    }

    /**
     * requestWindowFeature must run before setContentView, because Android rejects window features
     * once content has been added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_redirectpayment);
        session = AppSession.getInstance(RedirectPayment.this);

        // Setup navbar
        setupNavBar();

    }

    /**
     * The session, views and animation are bound here rather than in onCreate, and every helper
     * above depends on them. startPaymentFlow therefore has to run last, after the WebView is
     * found and cookies are enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        session = AppSession.getInstance(RedirectPayment.this);

        loadingLayout = findViewById(R.id.redirectLoadingLayout);
        loadingTitle = findViewById(R.id.redirectLoadingTitle);
        loadingImage = findViewById(R.id.redirectLoadingImage);
        spinAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
        backText = findViewById(R.id.backText);

        if (!session.cancelEnabled)
            backText.setVisibility(View.GONE);

        CookieManager.getInstance().setAcceptCookie(true);
        webView = findViewById(R.id.redirectWebView);
        CookieManager.getInstance().setAcceptCookie(true);

        startPaymentFlow();
    }
}
