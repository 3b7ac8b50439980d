package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable which will paint a view surface and optionally a shadow surrounding it. Shadow on the various surfaces of the view can be
 * enabled/disabled to provide subtle effects (e.g: an absence of a shadow on the top surface - thereby making the view appear to have
 * a uniform height)
 *
 */
public class MaterialBoxDrawable extends Drawable {
  /**
   * Bit flags for the sides argument; combine with OR. SIDE_ALL is all four bits set.
   */
  public static final int SIDE_ALL = 0xF;
  public static final int SIDE_BOTTOM = 0x8;
  public static final int SIDE_LEFT = 0x1;
  public static final int SIDE_RIGHT = 0x4;
  public static final int SIDE_TOP = 0x2;

  /**
   * Shared by every drawable cloned through newDrawable(), so the padding Rect must not be changed
   * in place.
   */
  private static class State extends ConstantState {
    private final int color;
    private final MaterialShadow shadow;
    private final Rect padding;

    private State(int color, MaterialShadow shadow, int sides, float density) {
      this.color = color;
      this.shadow = shadow;
      if (shadow == null) {
        padding = new Rect();
      } else {
        // Margins are in dp and converted to pixels once here, e.g. Z2 bottom max(3+3, 3+3)/2 =
        // 3dp becomes 6px at density 2.
        int top = (sides & SIDE_TOP) == 0 ? 0 : (int) (shadow.getShadowTopMargin() * density);
        int bottom = (sides & SIDE_BOTTOM) == 0 ? 0 : (int) (shadow.getShadowBottomMargin() * density);
        // Left and right share one margin; a cleared side bit gives that edge no inset.
        int side = (int) (shadow.getShadowSideMargin() * density);
        int left = (sides & SIDE_LEFT) == 0 ? 0 : side;
        int right = (sides & SIDE_RIGHT) == 0 ? 0 : side;
        padding = new Rect(left, top, right, bottom);
      }
    }

    @Override
    public int getChangingConfigurations() {
      return 0;
    }

    @Override
    public Drawable newDrawable() {
      return new MaterialBoxDrawable(this);
    }
  }

  private final State state;
  private final Paint paint;


  public MaterialBoxDrawable(Context context, int color, MaterialShadow shadow) {
    this(context, color, shadow, SIDE_ALL);
  }

  public MaterialBoxDrawable(Context context, int color, MaterialShadow shadow, int sides) {
    this(new State(color, shadow, sides, context.getResources().getDisplayMetrics().density));
  }

  private MaterialBoxDrawable(State state) {
    this.state = state;
    this.paint = new Paint();
    this.paint.setAntiAlias(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // With no shadow, only the surface colour is painted, over the whole bounds.
    if (state.shadow != null) {
      // Work on a copy so the drawable's own bounds are not shrunk on every draw
      Rect bounds = new Rect(getBounds());
      bounds.left += state.padding.left;
      bounds.top += state.padding.top;
      bounds.right -= state.padding.right;
      bounds.bottom -= state.padding.bottom;

      // Draw the top shadow
      paint.setColor(Color.TRANSPARENT);
      MaterialShadow.configurePaintTopShadow(state.shadow, paint);
      canvas.drawRect(bounds, paint);

      // Draw the main surface and the bottom shadow
      paint.setColor(state.color);
      MaterialShadow.configurePaintBottomShadow(state.shadow, paint);
      canvas.drawRect(bounds, paint);
    } else {
      paint.setColor(state.color);
      canvas.drawRect(getBounds(), paint);
    }
  }

  @Override
  public boolean getPadding(Rect padding) {
    // Reporting the shadow margins as padding keeps the host view's content inside the painted
    // surface.
    padding.set(state.padding);
    return true;
  }

  @Override
  public void setAlpha(int alpha) {
    // Not supported
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    // Not supported
  }

  @Override
  public int getOpacity() {
    // Shadows and margins are only partly covered, so the result is never opaque.
    return PixelFormat.TRANSLUCENT;
  }
}
