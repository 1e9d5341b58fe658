// Small replacement for the FancyShowCaseView library, which is not served here: show() lays a
// semi-transparent overlay over the activity's window, with a clear circle around the focus and
// the title or the custom view; a tap on it dismisses it. A showOnce id is remembered in
// SharedPreferences, and a later showcase with that id is skipped (onSkipped) without showing.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * Builder only records settings, and build() wraps them unchanged. show() then either skips the
 * showcase (telling onSkipped, then running onFinished) or marks its showOnce id as shown and adds
 * an Overlay to the window's decor view. A tap on the overlay, or hideCurrent finding the topmost
 * Overlay, leads to hide(), which removes it, tells onDismiss and then runs onFinished, the hook
 * FancyShowCaseQueue uses to show its next showcase. Each draw fills the overlay with an even-odd
 * path: the whole rectangle, minus either a circle of half the focus view's diagonal around its
 * centre or the fixed circle.
 */
public class FancyShowCaseView {

    private static final String PREFS_NAME = "fancy_showcase_view";
    private static final int BACKGROUND_COLOR = 0xCC000000;

    private final Builder builder;
    private Overlay overlay;
    /** Run once this showcase is dismissed or skipped (set by FancyShowCaseQueue). */
    Runnable onFinished;

    private FancyShowCaseView(Builder builder) {
        this.builder = builder;
    }

    public void show() {
        Activity activity = builder.activity;
        String id = builder.id;
        if (id != null) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(id, false)) {
                if (builder.dismissListener != null) {
                    builder.dismissListener.onSkipped(id);
                }
                finished();
                return;
            }
            prefs.edit().putBoolean(id, true).apply();
        }

        overlay = new Overlay(activity, this);
        overlay.setOnClickListener(v -> hide());
        if (builder.title != null) {
            TextView title = new TextView(activity);
            title.setText(builder.title);
            title.setTextColor(0xFFFFFFFF);
            title.setGravity(builder.titleGravity);
            if (builder.titleSize > 0) {
                title.setTextSize(builder.titleSizeUnit, builder.titleSize);
            }
            int margin = (int) (24 * activity.getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.titleGravity);
            params.setMargins(margin, margin, margin, margin);
            overlay.addView(title, params);
        }
        if (builder.customViewRes != 0) {
            View custom = LayoutInflater.from(activity).inflate(builder.customViewRes, overlay, false);
            overlay.addView(custom);
            if (builder.viewInflateListener != null) {
                builder.viewInflateListener.onViewInflated(custom);
            }
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Dismisses the showcase shown over the activity, if any. */
    public static void hideCurrent(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            View child = decor.getChildAt(i);
            if (child instanceof Overlay) {
                ((Overlay) child).showCase.hide();
                return;
            }
        }
    }

    private void hide() {
        if (overlay == null) {
            return;
        }
        removeOverlay();
        if (builder.dismissListener != null) {
            builder.dismissListener.onDismiss(builder.id);
        }
        finished();
    }

    void removeOverlay() {
        if (overlay != null) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
            overlay = null;
        }
    }

    private void finished() {
        Runnable next = onFinished;
        onFinished = null;
        if (next != null) {
            next.run();
        }
    }

    /** The overlay: the background everywhere but the focus circle. */
    private static class Overlay extends FrameLayout {
        final FancyShowCaseView showCase;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Overlay(Context context, FancyShowCaseView showCase) {
            super(context);
            this.showCase = showCase;
            paint.setColor(BACKGROUND_COLOR);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            Builder b = showCase.builder;
            if (b.focusView != null && b.focusView.getWidth() > 0) {
                int[] focus = new int[2];
                int[] self = new int[2];
                b.focusView.getLocationInWindow(focus);
                getLocationInWindow(self);
                float radius = (float) Math.hypot(b.focusView.getWidth(), b.focusView.getHeight()) / 2;
                path.addCircle(focus[0] - self[0] + b.focusView.getWidth() / 2f,
                        focus[1] - self[1] + b.focusView.getHeight() / 2f, radius, Path.Direction.CW);
            } else if (b.focusRadius > 0) {
                path.addCircle(b.focusX, b.focusY, b.focusRadius, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }
    }

    public static class Builder {
        private final Activity activity;
        private String id;
        private View focusView;
        private int focusX;
        private int focusY;
        private int focusRadius;
        private String title;
        private int titleSize;
        private int titleSizeUnit;
        private int titleGravity = Gravity.CENTER;
        private int customViewRes;
        private OnViewInflateListener viewInflateListener;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** Shows this showcase only the first time a showcase with this id is shown. */
        public Builder showOnce(String id) {
            this.id = id;
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        /** Focuses a circle at (x, y) in window pixels. */
        public Builder focusCircleAtPosition(int x, int y, int radius) {
            this.focusX = x;
            this.focusY = y;
            this.focusRadius = radius;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /** The title's size in the given TypedValue unit (e.g. COMPLEX_UNIT_SP = 2). */
        public Builder titleSize(int size, int unit) {
            this.titleSize = size;
            this.titleSizeUnit = unit;
            return this;
        }

        public Builder titleGravity(int gravity) {
            this.titleGravity = gravity;
            return this;
        }

        /** Inflates the layout into the overlay; the listener gets the inflated view to fill in. */
        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            this.customViewRes = layoutResource;
            this.viewInflateListener = listener;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
