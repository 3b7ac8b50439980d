/*
 * Two integer pixel values, fixed by the constructor and never changed afterwards.
 */
package nextapp.maui;

/**
 * An immutable pixel position.
 */
public class Coordinate {

    public final int x;
    public final int y;

    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
