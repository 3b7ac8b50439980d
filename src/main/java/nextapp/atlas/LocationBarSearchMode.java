/*
 * Location bar search modes, each with a string value, e.g. SLASH has "slash".
 */
package nextapp.atlas;

public enum LocationBarSearchMode {
    AUTO("auto"),
    OFF("off"),
    SLASH("slash");
    
    public final String value;
    
    LocationBarSearchMode(final String value) {
        this.value = value;
    }
}
