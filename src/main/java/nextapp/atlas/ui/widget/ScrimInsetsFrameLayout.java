package nextapp.atlas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose content extends under the status bar. The system-window insets are not
 * applied as padding; instead a scrim of the set color is drawn over the top inset, on top of the
 * content.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private final Paint paint = new Paint();
    private int color = 0;
    private int insetTop = 0;

    public ScrimInsetsFrameLayout(Context context) {
        this(context, null);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        // Qualified, because View declares a nested type of the same simple name.
        ViewCompat.setOnApplyWindowInsetsListener(this, new android.support.v4.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                insetTop = insets.getSystemWindowInsetTop();
                invalidate();
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (insetTop > 0 && color != 0) {
            paint.setColor(color);
            canvas.drawRect(0, 0, getWidth(), insetTop, paint);
        }
    }

    /**
     * Sets the color drawn over the top inset; 0 draws nothing.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
