// Stand-in for the data-binding runtime's component interface, which is not served here: a
// marker for the object whose adapters a binding uses (the app's BindingAdapters).
package androidx.databinding;

public interface DataBindingComponent {
}
