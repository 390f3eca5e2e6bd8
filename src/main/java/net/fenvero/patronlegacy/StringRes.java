package net.fenvero.patronlegacy;

import net.fenvero.cinemacity.R;

/** String resource ids under the names the screens use. */
public final class StringRes {
    public static final int loadingSecurePayment = R.string.loadingSecurePayment;
    public static final int cannotLoadPaymentPage = R.string.cannotLoadPaymentPage;
    public static final int weWereUnableToLoadPayment = R.string.weWereUnableToLoadPayment;
    public static final int processingOrder = R.string.processingOrder;
    public static final int paymentError = R.string.paymentError;
    public static final int errorWhileProcessing = R.string.errorWhileProcessing;
    public static final int processingFailed = R.string.processingFailed;
    public static final int weWereUnableToProcess = R.string.weWereUnableToProcess;
}
