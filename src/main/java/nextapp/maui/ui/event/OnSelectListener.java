/*
 * Callback told when the identified item becomes selected or deselected.
 */
package nextapp.maui.ui.event;

public interface OnSelectListener<T> {
    public void onSelect(T itemIdentifier, boolean selected);
}
