// Stand-in for the data-binding runtime's mapper, which is not served here: turns a layout id
// and its inflated root into the layout's binding. The app's androidx.databinding.DataBinderMapperImpl
// extends it, as the generated one does in a real build.
package androidx.databinding;

import android.view.View;

public abstract class DataBinderMapper {

    /** The binding for root inflated from layoutId, or null for a layout this mapper doesn't know. */
    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View root, int layoutId);
}
