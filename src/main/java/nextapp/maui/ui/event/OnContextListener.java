/*
 * Callback that receives an identifier for a context action on a component.
 */
package nextapp.maui.ui.event;

public interface OnContextListener<T> {
    public abstract void onContext(T contextIdentifier);
}
