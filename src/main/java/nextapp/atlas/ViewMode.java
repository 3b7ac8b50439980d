/*
 * Maps stored integer ids to view modes, defaulting to WIDE; forId returns null for an id no
 * constant has.
 */
package nextapp.atlas;

public enum ViewMode {

    STANDARD(0),
    WIDE(1);

    public static final ViewMode DEFAULT = WIDE;

    public final int id;

    public final static ViewMode forId(int id) {
        for (ViewMode value : ViewMode.values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }

    ViewMode(int id) {
        this.id = id;
    }
}
