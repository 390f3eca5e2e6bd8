package net.fenvero.patronlegacy;

import net.fenvero.cinemacity.R;

/** Animation resource ids under the names the screens use. */
public final class AnimRes {
    public static final int rotate = R.anim.rotate;
}
