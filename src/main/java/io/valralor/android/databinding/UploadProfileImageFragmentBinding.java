package io.valralor.android.databinding;

import android.view.View;

import io.valralor.android.R;

/**
 * Binding of layout upload_profile_image_fragment: its buttons, and the progress view and preview
 * bound to loading and image as in upload_content_activity.
 */
public class UploadProfileImageFragmentBinding extends UploadContentActivityBinding {

    public final View btnPhotoCamera;
    public final View btnPhotoGallery;
    public final View btnDeleteImage;
    public final View btnSubmit;

    public UploadProfileImageFragmentBinding(View root) {
        super(root);
        btnPhotoCamera = root.findViewById(R.id.btn_photo_camera);
        btnPhotoGallery = root.findViewById(R.id.btn_photo_gallery);
        btnDeleteImage = root.findViewById(R.id.btn_delete_image);
        btnSubmit = root.findViewById(R.id.btn_submit);
    }
}
