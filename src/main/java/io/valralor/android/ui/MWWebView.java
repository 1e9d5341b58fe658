/*
 * Configures a WebView when it attaches to a window and reports touch and scroll state to
 * observers through LiveData. Attaching turns on JavaScript, storage, caching and zoom. It wires
 * pull-to-refresh when the grandparent is a SwipeRefreshLayout, and it installs a chrome client
 * that shows fullscreen video over the activity's decor view. Both loadUrl overloads end in the
 * two-argument one, which adds language, install and login headers. Touch events set isScrolling
 * and clear scrollingDirection, over-scroll updates isScrolling and forwards the vertical offset
 * to a BaseActivity host, and onSelected re-sends the current offset on demand.
 */
package io.valralor.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.lifecycle.MutableLiveData;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.controllers.BaseActivity;
import io.valralor.android.utils.UserAuth;

import java.util.HashMap;
import java.util.Map;

public class MWWebView extends WebView {
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onOverScrolled also overwrites it
     * with the inverse of clampedX. setValue must run on the main thread, where touch and scroll
     * callbacks arrive.
     */
    public MutableLiveData<Boolean> isScrolling = new MutableLiveData<>(false);
    /**
     * Reset to null on each touch down, up and cancel through postValue, so observers see the
     * change on a later main-thread pass rather than during the touch dispatch.
     */
    public MutableLiveData<Direction> scrollingDirection = new MutableLiveData<>(null);
    private MotionEvent oldEvent;
    /**
     * Kept as a field so onDetachedFromWindow can pass the same instance to
     * removeOnScrollChangedListener; it stays null when there is no SwipeRefreshLayout
     * grandparent.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChanged;

    public enum Direction {VERTICAL_UP, VERTICAL_DOWN, HORIZONTAL_LEFT, HORIZONTAL_RIGHT}


    public MWWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // In the layout editor preview only the base attach runs; settings, cookies and the chrome
        // client are left untouched.
        if (isInEditMode()) {
            return;
        }

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setAllowFileAccess(true);

        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setBlockNetworkImage(false);
        getSettings().setAllowContentAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        getSettings().setAppCacheEnabled(true);
        // 5 * 1024 * 1024 = 5,242,880 bytes, a 5 MiB application cache limit.
        getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        // Pull-to-refresh is wired only when the layout nests this view exactly one level inside a
        // SwipeRefreshLayout, for example SwipeRefreshLayout > FrameLayout > MWWebView.
        if (getParent().getParent() instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout parent = (SwipeRefreshLayout) getParent().getParent();
            parent.setOnRefreshListener(() -> {
                reload();
                // The refresh spinner is cleared as soon as reload is requested, not when the page
                // finishes loading.
                parent.setRefreshing(false);
            });

            // Refresh is enabled only while the page is scrolled to its very top, so a downward
            // swipe mid-page scrolls the content instead of reloading it.
            onScrollChanged = () -> parent.setEnabled(getScrollY() == 0);
            parent.getViewTreeObserver().addOnScrollChangedListener(onScrollChanged);
        }

        // Cookies, including third-party ones on API 21 and later, are turned on here only when
        // App.hasAds() returns true.
        if (App.hasAds()) {
            CookieManager.getInstance().setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(MWWebView.this, true);
            }
        }

        getSettings().setMediaPlaybackRequiresUserGesture(false);

        // A new chrome client is set on each attach, so fullscreen-video state starts empty after
        // the view is re-attached.
        setWebChromeClient(new CustomWebChromeClient());
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(onScrollChanged);
        super.onDetachedFromWindow();
    }

    @Override
    public void loadUrl(String url) {
        // Routes single-argument loads through the header-adding overload with a fresh mutable
        // map.
        loadUrl(url, new HashMap<>());
    }

    @Override
    public void loadUrl(String url, Map<String, String> header) {
        // The caller's map is modified in place, so it must be mutable; an immutable map would
        // throw UnsupportedOperationException here. Any header the caller already set under these
        // names is overwritten.
        header.put("X-Language", App.INSTANCE.settings.getSelectedLanguage().code);
        header.put("X-ANDROID-UUID", App.INSTANCE.getInstanceUUID());
        // The version code is always sent as the fixed string "102".
        header.put("X-ANDROID-VERSION-CODE", String.valueOf(102));
        // X-Authorized is added only for a logged-in user; otherwise no authorization header is
        // sent.
        if (UserAuth.isLoggedIn(getContext())) {
            header.put("X-Authorized", UserAuth.getToken(getContext()));
        }
        super.loadUrl(url, header);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // clampedX is true when the horizontal scroll hit an edge, so isScrolling becomes false
        // there and true otherwise, whatever the vertical clamping.
        isScrolling.setValue(!clampedX);
        onScroll(scrollY);
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    private void onScroll(int scrollY) {
        // Only a BaseActivity host receives the vertical offset; with any other context the value
        // is dropped.
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).onWebViewScrollVertically.setValue(scrollY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isScrolling.setValue(true);
                scrollingDirection.postValue(null);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                isScrolling.setValue(false);
                scrollingDirection.postValue(null);
            }
        }

        this.oldEvent = event;
        return super.onTouchEvent(event);
    }

    /**
     * When this view becomes selected, re-publishes its current vertical offset to the
     * BaseActivity host so observers match it; deselection does nothing.
     */
    public void onSelected(boolean isSelected) {
        if (isSelected) {
            onScroll(getScrollY());
        }
    }

    /**
     * Shows full-screen HTML5 custom views such as video by adding them over the activity's decor
     * view, then forces fullscreen and landscape; hiding restores the saved UI flags and
     * orientation. The context must be an Activity whose decor view is a FrameLayout, or the casts
     * throw ClassCastException.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        /**
         * Non-null while a custom view is on screen; this blocks a second view from being shown on
         * top.
         */
        private View mCustomView;
        /**
         * Captured in onShowCustomView and put back in onHideCustomView.
         */
        private int mOriginalOrientation;
        /**
         * Captured in onShowCustomView before fullscreen is forced, and restored on hide.
         */
        private int mOriginalSystemUiVisibility;
        private CustomViewCallback customViewCallback;

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            mCustomView = null;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            ((FrameLayout) getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            ((Activity) getContext()).setRequestedOrientation(mOriginalOrientation);

            // Tells WebView that the custom view is gone; clearing the field stops a repeated hide
            // from notifying it again.
            if (this.customViewCallback != null) {
                this.customViewCallback.onCustomViewHidden();
                this.customViewCallback = null;
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored; every custom view goes through the
            // two-argument overload and is shown in landscape.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while one view is shown is refused by reporting it hidden at once,
            // leaving the current view in place.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            this.customViewCallback = callback;

            // The original flags and orientation are read before they are changed below, so
            // onHideCustomView can restore them.
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = ((Activity) getContext()).getRequestedOrientation();

            ((FrameLayout) getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        private Window getWindow() {
            return ((Activity) getContext()).getWindow();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // Falls back to the app launcher icon when the platform supplies no poster; otherwise
            // the platform's poster is returned.
            if (super.getDefaultVideoPoster() == null) {
                return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            return super.getDefaultVideoPoster();
        }
    }
}
