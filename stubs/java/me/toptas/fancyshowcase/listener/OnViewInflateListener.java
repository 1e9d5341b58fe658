// Part of the small replacement for the FancyShowCaseView library, which is not served here:
// handed the custom view a showcase inflated, to fill it in.
package me.toptas.fancyshowcase.listener;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
