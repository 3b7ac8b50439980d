/*
 * Geolocation states with numeric ids; forId returns null for any other id, including 1, which no
 * constant uses.
 */
package nextapp.atlas;

public enum GeolocationState {
    PROMPT(0),
    DENY(2);
    
    public static final GeolocationState DEFAULT = PROMPT;

    public final int id;
    
    public static final GeolocationState forId(final int id) {
        for (final GeolocationState state : values()) {
            if (state.id == id) return state;
        }
        
        return null;
    }
    
    GeolocationState(final int id) {
        this.id = id;
    }
}
