package nextapp.maui.ui.event;

/**
 * A method the invocation of which can be caused by a user action, but which is distinct from an event indicating that selection or state of a component has 
 * changed. This is typically the case for a button press activated by the user, which is expected to result in a clear, predictable action on behalf of the
 * system, as opposed to the actual contact by a user's finger or action that triggers the button press.
 *
 * @param <T> The identifying type for the user action being generated.  This type is likely
 * to be an enumeration, which specifies which event the event source will respond to.
 */
public interface OnActionListener<T> {
    
    /**
     * A user action has been called on a component or event source by the user interface.
     *
     * @param actionIdentifier A type-specific but arbitrary identifier.  This may be an
     * integer, enumeration element, {@link String} or any type implementing 
     * equals() which can unambiguously identify an action.
     */
    public abstract void onAction(T actionIdentifier);
}
