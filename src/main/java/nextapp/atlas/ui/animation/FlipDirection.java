/*
 * Axis and sense of a view flip, including two orientation-relative choices.
 */
package nextapp.atlas.ui.animation;

public enum FlipDirection { UP, DOWN, LEFT, RIGHT, SHORT, LONG }
