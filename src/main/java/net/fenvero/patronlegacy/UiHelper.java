/*
 * Stateless helpers that screens call directly. They read connectivity and the clock, build
 * dialogs from a layout that holds dialogTitle, dialogMessage and dialogBack views, and write
 * events to the log under the Analytics tag, where tests read them back.
 */
package net.fenvero.patronlegacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fenvero.cinemacity.R;

public class UiHelper {
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    /** A value that differs per request, so that no cache answers it. */
    public static String noCacheValue() {
        // nanoTime only differs between calls; it is not a clock time and can be negative.
        return String.valueOf(System.nanoTime());
    }

    /** A dialog on the given layout (title, message and a Back button that closes it). */
    public static AlertDialog createDialog(String title, String message, int layout, Activity activity, boolean cancelable) {
        // The layout must contain the three dialog views, or the casts and the listener setup
        // below fail.
        View view = activity.getLayoutInflater().inflate(layout, null);
        ((TextView) view.findViewById(R.id.dialogTitle)).setText(title);
        ((TextView) view.findViewById(R.id.dialogMessage)).setText(message);
        // cancelable decides whether the back key closes the dialog; the Back view closes it
        // either way.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(cancelable).create();
        view.findViewById(R.id.dialogBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static void setupNavBar(ImageView logo, TextView title, AppSession session, Activity activity) {
        logo.setImageResource(R.drawable.logo);
        // The title comes from the activity's own title, so the nav bar shows whatever the
        // manifest or setTitle gave.
        title.setText(activity.getTitle());
    }

    /** Stand-in for the analytics service: the event is written to the log. */
    public static void logEvent(String event, String value, AppSession session) {
        // Each event is logged as "event: value", and RedirectPaymentTest reads the first such
        // entry back.
        Log.i("Analytics", event + ": " + value);
    }
}
