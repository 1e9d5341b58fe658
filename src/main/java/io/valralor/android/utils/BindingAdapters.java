/*
 * Data-binding adapters for android:srcCompat, chosen by value type: a Boolean toggles a view's
 * visibility, and a Bitmap sets an AppCompatImageView's image.
 */
package io.valralor.android.utils;

import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.BindingAdapter;
import androidx.databinding.DataBindingComponent;

public class BindingAdapters implements DataBindingComponent {
    @BindingAdapter("android:srcCompat")
    public static void srcCompat(View view, Boolean src) {
        // Both null and false hide the view with GONE, so it takes no layout space.
        view.setVisibility(src != null && src ? View.VISIBLE : View.GONE);
    }

    @BindingAdapter("android:srcCompat")
    public static void srcCompat(AppCompatImageView view, Bitmap src) {
        view.setImageBitmap(src);
    }

}
