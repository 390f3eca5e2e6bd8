/*
 * Wraps one order handle, fixed when the object is created, and combines it with the session key
 * to form the payment page path and the parameters of order requests.
 */
package net.fenvero.patronlegacy.r;

import android.net.Uri;

import net.fenvero.patronlegacy.ApiRequest;
import net.fenvero.patronlegacy.AppSession;

/** The order being paid, under its handle at the booking server. */
public class SessionState {
    private final String handle;

    public SessionState(String handle) {
        this.handle = handle;
    }

    public String getHandle() {
        return handle;
    }

    /** The payment page, after the payment base URL, for this order in the session. */
    public String getPaymentPath(AppSession session) {
        // Both values are percent-encoded; key k and handle h give pay.php?s=k&hdl=h. There is no
        // leading slash, so the path can follow the base URL directly.
        return "pay.php?s=" + Uri.encode(session.getSessionKey()) + "&hdl=" + Uri.encode(handle);
    }

    /**
     * The values are passed raw because addParam encodes them.
     */
    public void addOrderParams(String authCode, String paymentRef, String cardNumber, ApiRequest request, AppSession session) {
        request.addParam("s", session.getSessionKey());
        request.addParam("hdl", handle);
        request.addParam("authCode", authCode);
        request.addParam("paymentRef", paymentRef);
        request.addParam("cardNumber", cardNumber);
    }
}
