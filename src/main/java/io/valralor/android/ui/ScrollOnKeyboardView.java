/*
 * Pads the bottom of a ScrollView by the keyboard height published in App.keyboardShown, so
 * content under the keyboard can still be scrolled into view. The observer is registered on
 * attach, tied to the hosting activity's lifecycle, and removed on detach.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import io.valralor.android.App;

public class ScrollOnKeyboardView extends ScrollView {
    /**
     * Only bottom padding is applied; any left, top or right padding is reset to 0.
     */
    private final Observer<Integer> keyboardObserver = keyboardPaddingSize -> setPadding(0, 0, 0, keyboardPaddingSize);

    public ScrollOnKeyboardView(Context context) {
        super(context);
    }

    public ScrollOnKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollOnKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (isInEditMode()) {
            return;
        }

        // Children may draw into the padding area, so the padding adds scroll room at the end
        // without clipping content. The context must be an AppCompatActivity for the observe call
        // below.
        setClipToPadding(false);
        ((App) getContext().getApplicationContext()).keyboardShown.observe((AppCompatActivity) getContext(), keyboardObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The observer is removed only outside edit mode, matching the registration in
        // onAttachedToWindow.
        if (!isInEditMode()) {
            ((App) getContext().getApplicationContext()).keyboardShown.removeObserver(keyboardObserver);
        }
    }
}
