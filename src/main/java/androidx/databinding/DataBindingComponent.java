package androidx.databinding;

/**
 * Normally written by the data-binding compiler: the component that supplies instance binding
 * adapters. This app's layouts use only static adapters, so it has no members.
 */
public interface DataBindingComponent {
}
