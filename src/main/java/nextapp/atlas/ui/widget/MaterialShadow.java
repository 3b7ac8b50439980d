/*
 * Defines five shadow depths, each pairing a top and a bottom shadow layer described by alpha,
 * vertical offset and blur. It applies these layers to a Paint, and it derives the dp margins a
 * view must reserve around its shape so the blurred shadow has room.
 */
package nextapp.atlas.ui.widget;

import android.graphics.Paint;

public enum MaterialShadow {
  Z1(0.12f, 1, 1.5f, 0.24f, 1, 1),
  Z2(0.16f, 3, 3f, 0.23f, 3, 3),
  Z3(0.19f, 10, 10f, 0.22f, 6, 3),
  Z4(0.25f, 14, 14f, 0.22f, 10, 5),
  Z5(0.30f, 19, 19f, 0.22f, 15, 6);

  public static void configurePaintBottomShadow(MaterialShadow shadow, Paint paint) {
    configurePaintBottomShadow(shadow, paint, false);
  }

  public static void configurePaintTopShadow(MaterialShadow shadow, Paint paint) {
    configurePaintTopShadow(shadow, paint, false);
  }

  public static void configurePaintBottomShadow(MaterialShadow shadow, Paint paint, boolean light) {
    if (shadow == null) {
      paint.clearShadowLayer();
    } else {
      // The alpha becomes the top byte of an otherwise zero colour, which gives translucent black.
      // For Z1, the bottom layer gives 0.24 × 255 = 61, or 30 when light.
      int maxAlpha = light ? 0x7F : 0xFF;
      paint.setShadowLayer(shadow.bottomBlur, 0, shadow.bottomOffset,
          Math.min(0xFF, (int) (shadow.bottomAlpha * maxAlpha)) << 24);
    }
  }

  public static void configurePaintTopShadow(MaterialShadow shadow, Paint paint, boolean light) {
    if (shadow == null) {
      paint.clearShadowLayer();
    } else {
      int maxAlpha = light ? 0x7F : 0xFF;
      paint.setShadowLayer(shadow.topBlur, 0, shadow.topOffset, Math.min(0xFF, (int) (shadow.topAlpha * maxAlpha)) << 24);
    }
  }

  public final float topAlpha;
  public final int topOffset;
  public final float topBlur;
  public final float bottomAlpha;
  public final int bottomOffset;
  public final float bottomBlur;

  private MaterialShadow(float topAlpha, int topOffset, float topBlur, float bottomAlpha, int bottomOffset, float bottomBlur) {
    this.topAlpha = topAlpha;
    this.topOffset = topOffset;
    this.topBlur = topBlur;
    this.bottomAlpha = bottomAlpha;
    this.bottomOffset = bottomOffset;
    this.bottomBlur = bottomBlur;
  }

  /**
   * Each margin is half the relevant blur-plus-offset extent. For Z3, the top margin is max(0, 10
   * − 10)/2 = 0, the side margin is max(10, 3)/2 = 5 and the bottom margin is max(20, 9)/2 = 10
   * dp.
   */
  public float getShadowTopMargin() {
    return Math.max(0, topBlur - topOffset) / 2;
  }

  public float getShadowSideMargin() {
    return Math.max(topBlur, bottomBlur) / 2;
  }

  public float getShadowBottomMargin() {
    return Math.max(topOffset + topBlur, bottomOffset + bottomBlur) / 2;
  }
}
