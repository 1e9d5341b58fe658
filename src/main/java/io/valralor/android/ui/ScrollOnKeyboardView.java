package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import io.valralor.android.App;

public class ScrollOnKeyboardView extends ScrollView {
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

        setClipToPadding(false);
        ((App) getContext().getApplicationContext()).keyboardShown.observe((AppCompatActivity) getContext(), keyboardPaddingSize -> {
            setPadding(0, 0, 0, keyboardPaddingSize);
        });
    }
}
