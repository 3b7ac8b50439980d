package nextapp.atlas.ui.animation;

/**
 * A view implements this if it is notified via callback when an animation
 * has completed.
 */
public interface AnimationNotificationSupport {
    
    /**
     * This method will be invoked when an animation has completed.  This will
     * only be invoked if this view is the target of an animation.  It will not
     * be invoked if this view is the immediately previously visible view.
     */
    public void onAnimationComplete();
}
