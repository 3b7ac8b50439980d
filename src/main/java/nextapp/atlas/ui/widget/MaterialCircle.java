/*
 * Draws a filled circle of a fixed pixel size, with an optional icon or centred text and an
 * optional two-layer shadow taken from MaterialShadow. onMeasure turns the shadow's dp margins
 * into pixel insets, and onDraw offsets the circle by those insets plus the view padding. The
 * shadow is split across two paints. A transparent paint carries the top shadow and is drawn
 * first. The fill paint carries the bottom shadow. Pressing reconfigures both paints at a lower
 * alpha.
 */
package nextapp.atlas.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import nextapp.maui.ui.LayoutUtil;

public class MaterialCircle extends View {
  private int color = Color.WHITE;
  private Drawable icon;
  private final Paint paint;
  private int pressedColor = Color.TRANSPARENT;
  private final Resources res = getResources();
  /**
   * These pixel insets are reserved for the shadow. They are computed in onMeasure and read in
   * onDraw, and they stay 0 until the first measure pass.
   */
  private int shadowSizeBottom;
  private int shadowSizeSide;
  private int shadowSizeTop;
  private MaterialShadow shadow;
  private int size;
  private String text;
  private float textSize = 15f;
  private final Paint textPaint = new Paint();
  private Paint topShadowPaint = new Paint();

  public MaterialCircle(Context context) {
    super(context);
    topShadowPaint.setAntiAlias(true);
    topShadowPaint.setColor(Color.TRANSPARENT);
    paint = new Paint();
    paint.setAntiAlias(true);
    size = LayoutUtil.dpToPx(context, 50);
    // Shadow layers set on the paints for shapes are drawn by the software renderer, which is why
    // the view uses a software layer.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    int paddingLeft = getPaddingLeft() + shadowSizeSide;
    int paddingTop = getPaddingTop() + shadowSizeTop;
    int paddingRight = getPaddingRight() + shadowSizeSide;
    int paddingBottom = getPaddingBottom() + shadowSizeBottom;
    int drawWidth = width - paddingLeft - paddingRight;
    int drawHeight = height - paddingTop - paddingBottom;

    // Background
    boolean pressed = isPressed();
    // The pressed colour is used only when it is not transparent, so a transparent value keeps the
    // normal colour while the view is pressed.
    if (pressedColor != Color.TRANSPARENT && pressed) {
      paint.setColor(pressedColor);
    } else {
      paint.setColor(color);
    }
    // This transparent pass paints no fill and only casts its shadow layer. The filled circle then
    // covers it and adds the bottom shadow. Both passes use size rather than drawWidth, so the
    // circle keeps its diameter even if the view is laid out larger.
    canvas.drawCircle(paddingLeft + size / 2, paddingTop + size / 2, size / 2, topShadowPaint);
    canvas.drawCircle(paddingLeft + size / 2, paddingTop + size / 2, size / 2, paint);

    // Draw icon (if specified)
    if (icon != null) {
      int iconWidth = icon.getIntrinsicWidth();
      int iconHeight = icon.getIntrinsicHeight();
      // The icon is centred at its intrinsic size within the size-by-size box. For example, a 48px
      // icon in a 100px circle starts 26px in from the padded corner.
      int x = (size - iconWidth) / 2 + paddingLeft;
      int y = (size - iconHeight) / 2 + paddingTop;
      icon.setBounds(x, y, x + iconWidth, y + iconHeight);
      icon.draw(canvas);

      // Draw text (if specified)
    } else if (text != null) {
      // textSize is in dp and is truncated to int before conversion, so 15.5 is treated as 15.
      int textSizePx = LayoutUtil.dpToPx(getContext(), (int) textSize);
      textPaint.setTextSize(textSizePx);
      float textWidth = textPaint.measureText(text);
      // Baseline is the top of a textSizePx-high box plus 0.85 of its height, roughly the font ascent.
      canvas.drawText(text, paddingLeft + (drawWidth - textWidth) / 2f, paddingTop
          + (drawHeight - textSizePx) / 2 + textSizePx * 0.85f, textPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (shadow == null) {
      shadowSizeSide = shadowSizeBottom = shadowSizeTop = 0;
    } else {
      DisplayMetrics dm = res.getDisplayMetrics();
      shadowSizeTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadow.getShadowTopMargin(), dm);
      shadowSizeBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadow.getShadowBottomMargin(), dm);
      shadowSizeSide = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadow.getShadowSideMargin(), dm);
    }

    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();

    // For example, a size of 100px with the Z2 shadow at density 2 gives side insets of 3px, a top
    // inset of 0px and a bottom inset of 6px. With no padding, the view then measures 106 by 106.
    setMeasuredDimension(size + hPadding + shadowSizeSide * 2, size + vPadding + shadowSizeTop + shadowSizeBottom);
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  public void setPressedColor(int pressedColor) {
    this.pressedColor = pressedColor;
    invalidate();
  }

  public void setIcon(int resId) {
    setIcon(resId == 0 ? null : getResources().getDrawable(resId));
  }

  public void setIcon(Drawable icon) {
    text = null;
    this.icon = icon;
    invalidate();
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // Passing pressed as the light flag lowers the shadow alpha ceiling from 0xFF to 0x7F while
    // the view is pressed.
    MaterialShadow.configurePaintTopShadow(shadow, topShadowPaint, pressed);
    MaterialShadow.configurePaintBottomShadow(shadow, paint, pressed);
    invalidate();
  }

  public void setText(int resId) {
    setText(resId == 0 ? null : getResources().getString(resId));
  }

  public void setText(String text) {
    icon = null;
    this.text = text;
    invalidate();
  }

  public void setTextColor(int color) {
    textPaint.setColor(color);
    invalidate();
  }

  public void setTextSize(float textSize) {
    this.textSize = textSize;
    invalidate();
  }

  public void setTypeface(Typeface typeface) {
    textPaint.setTypeface(typeface);
  }

  public void setShadow(MaterialShadow shadow) {
    this.shadow = shadow;
    // Shadow insets are only recomputed in onMeasure, and this method does not request layout. The
    // new margins therefore take effect on the next measure pass.
    MaterialShadow.configurePaintTopShadow(shadow, topShadowPaint);
    MaterialShadow.configurePaintBottomShadow(shadow, paint);
    invalidate();
  }

  public void setSize(int size) {
    this.size = size;
    requestLayout();
  }
}
