package io.valralor.android.utils;

import com.google.android.material.appbar.AppBarLayout;

/**
 * The scrolling behaviour HomeActivity gives its container when the home screen has a bottom bar.
 */
public class CustomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public CustomScrollingViewBehavior() {
        super();
    }
}
