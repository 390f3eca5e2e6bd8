/*
 * Reads the saved bookings once in onCreate, one row per line. Bookings saved later appear only
 * when the screen is created again, and an empty store gives an empty list.
 */
package net.fenvero.patronlegacy.pages;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import net.fenvero.patronlegacy.AppSession;

/** The screen opened after a booking: lists the bookings saved on this device. */
public class BookingList extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, AppSession.getInstance(this).getBookings()));
    }
}
