// Stand-in for the data-binding runtime's DataBindingUtil, which is not served here: sets or
// inflates a layout and binds it through the app's mapper, the class
// androidx.databinding.DataBinderMapperImpl, loaded by name once as a real build does.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static final String MAPPER_CLASS = "androidx.databinding.DataBinderMapperImpl";

    private static DataBinderMapper mapper;

    private DataBindingUtil() {
    }

    /** Sets the layout as the activity's content and binds it (the content view's first child). */
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId,
                                                               DataBindingComponent bindingComponent) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return bind(bindingComponent, content.getChildAt(0), layoutId);
    }

    /** Inflates the layout (attaching it to parent when attachToParent) and binds it. */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
                                                        ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // attached: inflate returned the parent; the layout's root is its last child
        View root = attachToParent && parent != null ? parent.getChildAt(parent.getChildCount() - 1) : view;
        return bind(null, root, layoutId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(DataBindingComponent component, View root, int layoutId) {
        ViewDataBinding binding = getMapper().getDataBinder(component, root, layoutId);
        if (binding == null) {
            throw new IllegalArgumentException("The layout " + layoutId + " has no binding");
        }
        return (T) binding;
    }

    private static synchronized DataBinderMapper getMapper() {
        if (mapper == null) {
            try {
                mapper = (DataBinderMapper) Class.forName(MAPPER_CLASS).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + MAPPER_CLASS, e);
            }
        }
        return mapper;
    }
}
