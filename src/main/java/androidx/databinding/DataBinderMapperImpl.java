package androidx.databinding;

import android.view.View;

import io.valralor.android.R;
import io.valralor.android.databinding.UploadContentActivityBinding;
import io.valralor.android.databinding.UploadProfileImageFragmentBinding;

/**
 * The app's binding mapper, loaded by name by DataBindingUtil: one binding per data-bound layout.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    public DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View root, int layoutId) {
        if (layoutId == R.layout.upload_content_activity) {
            return new UploadContentActivityBinding(root);
        }
        if (layoutId == R.layout.upload_profile_image_fragment) {
            return new UploadProfileImageFragmentBinding(root);
        }
        return null;
    }
}
