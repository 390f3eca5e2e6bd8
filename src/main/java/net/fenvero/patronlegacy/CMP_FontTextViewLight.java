/*
 * A TextView that sets the system sans-serif-light family after the superclass constructor has
 * applied the XML attributes, so it overrides any typeface given there.
 */
package net.fenvero.patronlegacy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the system's light sans-serif face. */
public class CMP_FontTextViewLight extends TextView {
    public CMP_FontTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
