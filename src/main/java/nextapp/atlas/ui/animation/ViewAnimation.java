/*
 * Swaps one child view for another using Android property animators: a crossfade, a two-phase 3D
 * flip, a circular reveal, or a slide. A transition that runs cancels any set recorded in an
 * optional AnimationState, builds and starts an AnimatorSet, then records it there, so a new
 * transition ends the previous one first. Every end listener restores the outgoing view's alpha to
 * 1, clears the state, and calls onAnimationComplete when the incoming view implements
 * AnimationNotificationSupport. Apart from the crossfade, the incoming view is detached from any
 * current parent and added to the given parent, and the outgoing view is removed from that parent
 * when the animation ends.
 */
package nextapp.atlas.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import nextapp.atlas.Atlas;
import nextapp.maui.Coordinate;
import nextapp.maui.ui.LayoutUtil;

/**
 * Convenience methods for animating views.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ViewAnimation {
    /**
     * Property names that ObjectAnimator resolves to View setters such as setAlpha and
     * setTranslationX; the reveal step resolves to setCircularRevealStep on CircularRevealSupport.
     */
    private static final String PROPERTY_ALPHA = "alpha";
    private static final String PROPERTY_TRANSLATION_X = "translationX";
    private static final String PROPERTY_TRANSLATION_Y = "translationY";
    private static final String PROPERTY_ROTATION_X = "rotationX";
    private static final String PROPERTY_ROTATION_Y = "rotationY";
    private static final String PROPERTY_CIRCULAR_REVEAL_STEP = "circularRevealStep";

    /**
     * Gives callers a holder to pass to successive transitions so that each one ends the one
     * before it.
     */
    public static AnimationState newState() {
        return new AnimationState();
    }
    
    /**
     * Crossfade from one view to another by toggling their visibility.
     */
    static void crossfadeVisibility(long duration, AnimationState state, final View oldView, final View newView) {
        // Ending the previous set fires its end listener, so the earlier transition finishes its
        // view cleanup before this one touches the views.
        if (state != null) {
            state.cancel();
        }

        // Setting alpha 0 before making newView visible keeps it from flashing at full opacity
        // before the first frame.
        newView.setAlpha(0);
        newView.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // oldView is hidden rather than removed, so both views stay in the hierarchy;
                // alpha goes back to 1 so a later VISIBLE shows it opaque.
                oldView.setVisibility(View.GONE);
                oldView.setAlpha(1);
                if (state != null) {
                    state.clear();
                }
                if (newView instanceof AnimationNotificationSupport) {
                    ((AnimationNotificationSupport) newView).onAnimationComplete();
                }
            }
        });

        Animator oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_ALPHA, 1, 0);
        Animator newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_ALPHA, 0, 1);

        animatorSet.playTogether(oldAnimator, newAnimator);

        animatorSet.setDuration(duration);
        animatorSet.start();
        // Recorded after start so the next call with the same state can end this set.
        if (state != null) {
            state.set(animatorSet);
        }
    }

    /**
     * Addition/Removal of views via flip effect.
     */
    static void flipAddRemove(long duration, AnimationState state, FlipDirection direction, final ViewGroup parent, final View oldView, final View newView) {
        if (state != null) {
            state.cancel();
        }

        // A view can have only one parent, and addView below throws if newView still has one, so
        // it is detached first.
        ViewGroup newViewParent = (ViewGroup) newView.getParent();
        if (newViewParent != null) {
            newViewParent.removeView(newView);
        }

        Configuration configuration = parent.getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        // SHORT and LONG choose the flip axis by orientation: in landscape SHORT becomes DOWN
        // (rotation about X) and LONG becomes RIGHT (rotation about Y), and in portrait the two
        // swap; other values pass through unchanged.
        switch (direction) {
        case SHORT:
            direction = landscape ? FlipDirection.DOWN : FlipDirection.RIGHT;
            break;
        case LONG:
            direction = landscape ? FlipDirection.RIGHT : FlipDirection.DOWN;
            break;
        }
        
        String rotateProperty;
        int oldRotate;

        // oldView turns to oldRotate and newView starts at its negation, so for DOWN old goes from
        // 0 to -90 and new comes in from 90 to 0, both edge-on at the midpoint.
        switch (direction) {
        case UP:
            rotateProperty = PROPERTY_ROTATION_X;
            oldRotate = 90;
            newView.setRotationX(-90);
            break;
        case DOWN:
            rotateProperty = PROPERTY_ROTATION_X;
            oldRotate = -90;
            newView.setRotationX(90);
            break;
        case LEFT:
            rotateProperty = PROPERTY_ROTATION_Y;
            oldRotate = 90;
            newView.setRotationY(-90);
            break;
        case RIGHT:
            rotateProperty = PROPERTY_ROTATION_Y;
            oldRotate = -90;
            newView.setRotationY(90);
            break;
        // None of the six values reaches this after the mapping above; it returns without adding
        // newView or starting anything.
        default:
            return;
        }

        // newView waits at alpha 0 through the first phase, because its own animators run only in
        // the second phase.
        newView.setAlpha(0);
        parent.addView(newView);

        AnimatorSet firstPhase = new AnimatorSet();
        // Each phase gets half the duration by integer division: 300 gives 150 and 150, and 301
        // also gives 150 and 150.
        firstPhase.setDuration(duration / 2);
        Animator firstAnimator = ObjectAnimator.ofFloat(oldView,
                rotateProperty, 0, oldRotate);
        Animator secondAnimator = ObjectAnimator.ofFloat(oldView,
                PROPERTY_ALPHA, 1, 0);
        firstPhase.playTogether(firstAnimator, secondAnimator);

        AnimatorSet secondPhase = new AnimatorSet();
        secondPhase.setDuration(duration / 2);

        Animator thirdAnimator = ObjectAnimator.ofFloat(newView, rotateProperty, -oldRotate, 0);
        Animator fourthAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_ALPHA, 0, 1);
        secondPhase.playTogether(thirdAnimator, fourthAnimator);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                parent.removeView(oldView);
                oldView.setAlpha(1);
                if (state != null) {
                    state.clear();
                }
                // The whole view tree is invalidated so it redraws once the rotations end.
                View rootView = newView.getRootView();
                if (rootView != null) {
                    rootView.invalidate();
                }
                if (newView instanceof AnimationNotificationSupport) {
                    ((AnimationNotificationSupport) newView).onAnimationComplete();
                }
            }
        });
        // A 50 ms delay before the first phase starts.
        animatorSet.setStartDelay(50);
        // playSequentially makes the second phase wait for the first, so newView turns in only
        // after oldView has turned edge-on and faded out.
        animatorSet.playSequentially(firstPhase, secondPhase);

        animatorSet.start();
        if (state != null) {
            state.set(animatorSet);
        }
    }
    
    /**
     * Circular-reveal presentation of a subscreen.
     */
    public static void revealFromFloatingAction(long duration, AnimationState state, final ViewGroup parent, final View oldView, final View newView, Coordinate animationOrigin) {
        Coordinate position = LayoutUtil.getScreenRelativePosition(parent);
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();
        
        // parent-relative X/Y of animation origin.
        int originX = animationOrigin.x - position.x;
        int originY = animationOrigin.y - position.y;
        
        // Squared distances from the origin to the four corners of the parent; the largest is the
        // farthest corner, so a circle of that radius covers the whole parent. Example: parent 100
        // by 200, origin (10, 20) gives 500, 8500, 32500 and 40500, and sqrt(40500) truncates to
        // 201.
        int sqDistanceTopLeft = originX * originX + originY * originY;
        int sqDistanceTopRight = (parentWidth - originX) * (parentWidth - originX) + originY * originY;
        int sqDistanceBottomLeft = originX * originX + (parentHeight - originY) * (parentHeight - originY);
        int sqDistanceBottomRight = (parentWidth - originX) * (parentWidth - originX) + (parentHeight - originY) * (parentHeight - originY);
        
        final int sqMax = Math.max(Math.max(sqDistanceTopLeft, sqDistanceTopRight), Math.max(sqDistanceBottomLeft, sqDistanceBottomRight));
        int clearRadius = (int) Math.sqrt(sqMax);
        // These checks come after the radius is computed but before the state is cancelled or any
        // view is touched, so a rejected request leaves the current transition running.
        if (!(oldView instanceof CircularRevealSupport)) {
            Log.e(Atlas.LOG_TAG, "Circular reveal animation request for invalid view (old).");
            return;
        }
        if (!(newView instanceof CircularRevealSupport)) {
            Log.e(Atlas.LOG_TAG, "Circular reveal animation request for invalid view (new).");
            return;
        }
        final CircularRevealSupport newCRS = (CircularRevealSupport) newView;
        // Initialised with the parent-relative origin and invert false, before newView is
        // attached.
        newCRS.circularRevealInit(originX, originY, false);
        
        if (state != null) {
            state.cancel();
        }

        ViewGroup newViewParent = (ViewGroup) newView.getParent();
        if (newViewParent != null) {
            newViewParent.removeView(newView);
        }

        Animator oldFadeAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_ALPHA, 1, 0);
        // ofInt drives setCircularRevealStep from 0 to clearRadius, growing the revealed circle
        // out from the origin while oldView fades.
        Animator newAnimator = ObjectAnimator.ofInt(newView, PROPERTY_CIRCULAR_REVEAL_STEP, 0, clearRadius);
        parent.addView(newView);

        AnimatorSet animatorSet = new AnimatorSet();
        // The interpolator set on the AnimatorSet applies to both child animators, so the fade and
        // the reveal both start slowly and speed up.
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The reveal is completed before oldView is removed and the completion callback
                // runs.
                newCRS.circularRevealComplete();
                parent.removeView(oldView);
                oldView.setAlpha(1);
                if (state != null) {
                    state.clear();
                }
                if (newView instanceof AnimationNotificationSupport) {
                    ((AnimationNotificationSupport) newView).onAnimationComplete();
                }
            }
        });
        animatorSet.playTogether(oldFadeAnimator, newAnimator);
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);
        animatorSet.start();
        if (state != null) {
            state.set(animatorSet);
        }
    }
    
    /**
     * Addition/Removal of views via translation animation.
     */
    static void translateAddRemove(long duration, AnimationState state, TranslateDirection direction, final ViewGroup parent, final View oldView, final View newView) {
        if (state != null) {
            state.cancel();
        }

        ViewGroup newViewParent = (ViewGroup) newView.getParent();
        if (newViewParent != null) {
            newViewParent.removeView(newView);
        }
        
        // Offsets come from the parent's current size; with a 0 by 0 parent every offset is 0 and
        // the sliding variants show no movement.
        int width = parent.getWidth();
        int height = parent.getHeight();

        Animator oldAnimator;
        Animator newAnimator;

        // With height 800, UP starts newView at -800 and slides it to 0 while oldView goes from 0
        // to 800, so both move down; DOWN mirrors this, and LEFT and RIGHT do the same on X with
        // the width.
        switch (direction) {
        case UP:
            // The starting offset is set before addView so newView is off its final place from the
            // first frame, including the 50 ms start delay.
            newView.setTranslationY(-height);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_TRANSLATION_Y, 0, height);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_Y, -height, 0);
            break;
        case DOWN:
            newView.setTranslationY(height);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_TRANSLATION_Y, 0, -height);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_Y, height, 0);
            break;
        case LEFT:
            newView.setTranslationX(-width);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_TRANSLATION_X, 0, width);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_X, -width, 0);
            break;
        case RIGHT:
            newView.setTranslationX(width);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_TRANSLATION_X, 0, -width);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_X, width, 0);
            break;
        // The OVERLAY variants leave oldView in place and fade it while newView slides in from the
        // side; newView is added after oldView, so with the default drawing order it is drawn over
        // it.
        case OVERLAY_LEFT:
            newView.setTranslationX(-width);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_ALPHA, 1, 0);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_X, -width, 0);
            break;
        case OVERLAY_RIGHT:
            newView.setTranslationX(width);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_ALPHA, 1, 0);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_X, width, 0);
            break;
        // newView comes down from above as in UP, but oldView moves up to -height, so the two move
        // in opposite directions.
        case FLIP_UP:
            newView.setTranslationY(-height);
            oldAnimator = ObjectAnimator.ofFloat(oldView, PROPERTY_TRANSLATION_Y, 0, -height);
            newAnimator = ObjectAnimator.ofFloat(newView, PROPERTY_TRANSLATION_Y, -height, 0);
            break;
        // None of the seven values reaches this; it returns without adding newView.
        default:
            return;
        }

        parent.addView(newView);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Alpha is reset here because the OVERLAY variants fade oldView out.
                parent.removeView(oldView);
                oldView.setAlpha(1);
                if (state != null) {
                    state.clear();
                }
                if (newView instanceof AnimationNotificationSupport) {
                    ((AnimationNotificationSupport) newView).onAnimationComplete();
                }
            }
        });
        animatorSet.playTogether(oldAnimator, newAnimator);
        animatorSet.setStartDelay(50);
        animatorSet.setDuration(duration);
        animatorSet.start();

        if (state != null) {
            state.set(animatorSet);
        }
    }

    /**
     * Holds at most one running AnimatorSet for successive transitions; its methods are private,
     * so only ViewAnimation's own methods drive it.
     */
    public static class AnimationState {
        private AnimatorSet animatorSet;

        /**
         * The field is taken and nulled under the lock and end() is called outside it; end() fires
         * the set's end listener, whose clear() then finds the field already empty.
         */
        private void cancel() {
            AnimatorSet animatorSet;
            synchronized (this) {
                if (this.animatorSet == null) {
                    return;
                }
                animatorSet = this.animatorSet;
                this.animatorSet = null;
            }
            animatorSet.end();
        }

        /**
         * Called from end listeners once a set finishes, whether on its own or through cancel.
         */
        private synchronized void clear() {
            animatorSet = null;
        }

        /**
         * Ends any set still recorded before storing the new one, so a set recorded since the
         * caller's own cancel is ended rather than dropped while running.
         */
        private void set(AnimatorSet animatorSet) {
            cancel();
            this.animatorSet = animatorSet;
        }
    }
}
