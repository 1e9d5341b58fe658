package io.valralor.android.databinding;

import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import io.valralor.android.R;
import io.valralor.android.utils.BindingAdapters;

/**
 * Binding of layout upload_content_activity: the progress view shows while loading and the
 * preview shows the picked image, through the adapters in {@link BindingAdapters}.
 */
public class UploadContentActivityBinding extends ViewDataBinding {

    private final View progressView;
    private final AppCompatImageView imagePreview;

    public UploadContentActivityBinding(View root) {
        super(root);
        progressView = root.findViewById(R.id.progress_view);
        imagePreview = root.findViewById(R.id.image_preview);
        // Variables start unset, as in a generated binding's first pass
        setLoading(false);
        setImage(null);
    }

    public void setLoading(boolean loading) {
        BindingAdapters.srcCompat(progressView, loading);
    }

    public void setImage(Bitmap image) {
        BindingAdapters.srcCompat(imagePreview, image);
    }
}
