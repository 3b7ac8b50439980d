/*
 * Ways a translate transition can move the outgoing and incoming views.
 */
package nextapp.atlas.ui.animation;

public enum TranslateDirection { UP, DOWN, LEFT, RIGHT, OVERLAY_LEFT, OVERLAY_RIGHT, FLIP_UP }
