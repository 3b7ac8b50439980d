/*
 * Paints a solid background overlaid with three square child views turned 45 degrees, each tinted
 * from the same base colour, forming layered diagonal bands. The constructor adds the squares and
 * colours them. Each measure pass then sizes and places them from the measured size, and on API 21
 * and above lifts them to increasing depths.
 */
package nextapp.atlas.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import nextapp.atlas.ui.util.ColorUtils;

public class GeometricBackground extends FrameLayout {
    private final View shapeLeft;
    private final View shapeMiddle;
    private final View shapeRight;

    public GeometricBackground(Context context) {
        this(context, null);
    }

    public GeometricBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        shapeLeft = new View(context);
        addView(shapeLeft);
        shapeMiddle = new View(context);
        addView(shapeMiddle);
        shapeRight = new View(context);
        addView(shapeRight);
        setColor(0xff00404d);
   }

    private void layoutShapes() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Each square's side is twice the smaller dimension; a 1080x1920 view gets 2160-pixel
        // squares.
        int baseDimension = Math.min(width, height);

        // Shape positions are offsets relative to the view's height.
        LayoutParams params = new LayoutParams(baseDimension * 2, baseDimension * 2);
        // Horizontal centre plus a fraction of the height. Multiplying before dividing keeps
        // integer precision: for 1080x1920, 540 + 1920*-1130/1000 = 540 - 2169 = -1629.
        params.leftMargin = width / 2 + height * -1130 / 1000;
        // For a 1920-pixel height, 1920*600/1000 = 1152, so this square starts just past the
        // middle.
        params.topMargin = height * 600 / 1000;
        shapeLeft.setLayoutParams(params);

        params = new LayoutParams(baseDimension * 2, baseDimension * 2);
        params.leftMargin = width / 2 + height * -166 / 1000;
        params.topMargin = height * 250 / 1000;
        shapeMiddle.setLayoutParams(params);

        params = new LayoutParams(baseDimension * 2, baseDimension * 2);
        params.leftMargin = width / 2 + height * 498 / 1000;
        // A negative margin starts the right square above the top edge: 1920*-500/1000 = -960.
        params.topMargin = height * -500 / 1000;
        shapeRight.setLayoutParams(params);

        shapeLeft.setRotation(45f);
        shapeMiddle.setRotation(45f);
        shapeRight.setRotation(45f);
        shapeLeft.setRotationX(3f);
        shapeMiddle.setRotationX(3f);
        shapeRight.setRotationX(3f);
        shapeLeft.setRotationY(3f);
        shapeMiddle.setRotationY(3f);
        shapeRight.setRotationY(3f);

        // setTranslationZ exists only from API 21, so on older devices the shapes stay flat.
        if (Build.VERSION.SDK_INT >= 21) {
            applyElevation();
        }
   }

    @TargetApi(21)
    private void applyElevation() {
        // Depth rises from left to right, so on API 21 and above the right square is drawn above
        // the others.
        shapeLeft.setTranslationZ(5f);
        shapeMiddle.setTranslationZ(10f);
        shapeRight.setTranslationZ(15f);
    }

    private void setColor(int color) {
        setBackgroundColor(color);
        // Forces full alpha so the shapes get an opaque base even when color is translucent, while
        // the view's own background keeps color as given.
        int opaqueColor = 0xff000000 | color;
        shapeLeft.setBackgroundColor(ColorUtils.mix(opaqueColor, Color.WHITE, 0.1f, true));
        shapeMiddle.setBackgroundColor(ColorUtils.mix(opaqueColor, Color.WHITE, 0.2f, true));
        shapeRight.setBackgroundColor(ColorUtils.mix(opaqueColor, Color.WHITE, 0.3f, true));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so getMeasuredWidth and getMeasuredHeight already hold this
        // pass's size.
        layoutShapes();
    }
}
