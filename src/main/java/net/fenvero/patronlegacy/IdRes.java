package net.fenvero.patronlegacy;

import net.fenvero.cinemacity.R;

/** View ids under the names the screens use. */
public final class IdRes {
    public static final int redirectListNavBarImage = R.id.redirectListNavBarImage;
    public static final int redirectListNavBarText = R.id.redirectListNavBarText;
    public static final int backText = R.id.backText;
    public static final int redirectLoadingLayout = R.id.redirectLoadingLayout;
    public static final int redirectLoadingImage = R.id.redirectLoadingImage;
    public static final int redirectLoadingTitle = R.id.redirectLoadingTitle;
    public static final int redirectWebView = R.id.redirectWebView;
}
