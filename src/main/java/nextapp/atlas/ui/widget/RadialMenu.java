/*
 * Draws a filled circle in a single colour with a fixed 128dp diameter, anchored at the view's
 * top-left corner, and keeps the menu handed to setMenu. The circle's size comes from the stored
 * value, not from the view's measured size.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;

import nextapp.maui.ui.LayoutUtil;

public class RadialMenu extends View {
  private int color = Color.BLUE;
  private Menu menu;
  private final Paint paint = new Paint();
  private final Rect rect = new Rect();
  private int size;

  public RadialMenu(Context context) {
    super(context);
    size = LayoutUtil.dpToPx(context, 128);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    rect.set(0, 0, size, size);
    paint.setColor(color);
    canvas.drawCircle(size / 2, size / 2, size / 2, paint);
  }

  public void setMenu(Menu menu) {
    this.menu = menu;
  }
}
