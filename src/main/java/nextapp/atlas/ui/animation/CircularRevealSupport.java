package nextapp.atlas.ui.animation;

/**
 * Implemented by views revealed by ViewAnimation.revealFromFloatingAction; if either the old or
 * the new view lacks it, no reveal runs.
 */
public interface CircularRevealSupport {
    
    /**
     * Initialize a circular reveal from the specified coordinates.
     * 
     * @param x the x coordinate of the reveal origin
     * @param y the y coordinate of the reveal origin
     * @param invert true to invert the reveal
     */
    void circularRevealInit(int x, int y, boolean invert);
    
    /**
     * Complete a circular reveal.
     */
    void circularRevealComplete();
    
    /**
     * Set a step in the circular-reveal clipping path (via animator).
     * 
     * @param circularRevealStep the current reveal radius
     */
    void setCircularRevealStep(int circularRevealStep);
}
