package io.valralor.android.databinding;

import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import io.valralor.android.R;
import io.valralor.android.utils.BindingAdapters;

/**
 * Binding of layout upload_profile_image_fragment: its buttons, and the progress view and preview
 * bound to loading and image through the adapters in {@link BindingAdapters}.
 */
public class UploadProfileImageFragmentBinding extends ViewDataBinding {

    public final View btnPhotoCamera;
    public final View btnPhotoGallery;
    public final View btnDeleteImage;
    public final View btnSubmit;

    private final View progressView;
    private final AppCompatImageView imagePreview;

    public UploadProfileImageFragmentBinding(View root) {
        super(root);
        btnPhotoCamera = root.findViewById(R.id.btn_photo_camera);
        btnPhotoGallery = root.findViewById(R.id.btn_photo_gallery);
        btnDeleteImage = root.findViewById(R.id.btn_delete_image);
        btnSubmit = root.findViewById(R.id.btn_submit);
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
