// Stand-in for the data-binding runtime's base binding, which is not served here: holds the
// bound layout's root view; the app's binding classes extend it.
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
