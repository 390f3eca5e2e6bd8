package net.fenvero.patronlegacy;

import net.fenvero.cinemacity.R;

/** Layout resource ids under the names the screens use. */
public final class LayoutRes {
    public static final int activity_redirectpayment = R.layout.activity_redirectpayment;
    public static final int dialog_back = R.layout.dialog_back;
}
