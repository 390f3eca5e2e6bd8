/*
 * Holds one session for the whole process. getInstance creates it on first use and reads two flags
 * from boolean resources; after that, screens read and change the public fields directly.
 * startSession records the server's key and the time. Bookings are appended to a single
 * SharedPreferences string, one line each, and getBookings splits them back into lines.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.content.SharedPreferences;

import net.fenvero.cinemacity.R;
import net.fenvero.patronlegacy.r.SessionState;

import java.util.Date;

/** The app's session with the booking server, its settings and the bookings kept on the device. */
public class AppSession {
    /**
     * Nothing resets this field, so RedirectPaymentTest clears it by reflection to get fresh
     * resource defaults.
     */
    private static AppSession instance;

    public boolean networkAvailable;
    public boolean paymentInProgress;
    public boolean cancelEnabled;
    public boolean lockBackDuringPayment;
    public SessionState sessionState;

    private final Context context;
    /**
     * The key stays "" and the time stays the epoch until startSession runs.
     */
    private String sessionKey = "";
    private Date sessionTime = new Date(0);

    private AppSession(Context context) {
        this.context = context;
        cancelEnabled = context.getResources().getBoolean(R.bool.cancelEnabled);
        lockBackDuringPayment = context.getResources().getBoolean(R.bool.lockBackDuringPayment);
    }

    public static synchronized AppSession getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an Activity.
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    /** Begins a session under the key that the booking server gave; its time is now. */
    public void startSession(String key) {
        sessionKey = key;
        sessionTime = new Date();
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public Date getSessionTime() {
        return sessionTime;
    }

    public String getApiUrl() {
        return context.getString(R.string.apiUrl);
    }

    public String getPaymentBaseUrl() {
        return context.getString(R.string.paymentBaseUrl);
    }

    /**
     * The given context opens the same private "bookings" file that getBookings reads through the
     * stored application context.
     */
    public void saveBooking(String audit, String altRef, int points, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bookings", Context.MODE_PRIVATE);
        String booking = "Booking " + audit + ", ref " + altRef + ", " + points + " points\n";
        // The string is read, appended to and written back, and apply saves it in the background.
        // The trailing newline on each booking is what getBookings splits on.
        prefs.edit().putString("bookings", prefs.getString("bookings", "") + booking).apply();
    }

    public String[] getBookings() {
        String bookings = context.getSharedPreferences("bookings", Context.MODE_PRIVATE).getString("bookings", "");
        // With nothing saved the value is "", and splitting "" would give one empty row, hence the
        // explicit empty array.
        return bookings.isEmpty() ? new String[0] : bookings.split("\n");
    }
}
