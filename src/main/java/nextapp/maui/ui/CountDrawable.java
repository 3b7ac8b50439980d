/*
 * Draws a filled, outlined circle with a count centred in it, placed and sized as fractions of the
 * width and height given to the constructor rather than of the drawable's bounds. The setters only
 * store values, and draw reads all of them on every call, so a caller needs a redraw to see a
 * change. Nothing is drawn while the count is below the minimum, and the number shown is capped at
 * the maximum.
 */
package nextapp.maui.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.text.MessageFormat;

public class CountDrawable extends Drawable {
    private float diameterRatio = 1f;
    /**
     * Starts at -1, which is below the default minimum of 0, so nothing is drawn until setCount
     * supplies zero or more.
     */
    private int count = -1;
    private String textFormat;
    private float xPositionRatio = 0.5f;
    private float yPositionRatio = 0.5f;
    /**
     * Text size is this fraction of the circle radius, truncated to int: a radius of 30 px gives
     * 1.3333 * 30 = 39.999, drawn at 39 px.
     */
    private float textSizeRatio = 1.3333f;

    private int fillColor = 0xff4f4f4f;
    private int strokeColor = 0xdfefefef;
    private int textColor = 0xffffffff;
    
    private int maximumCount = 99;
    private int minimumCount = 0;
    
    private int height;
    private int width;
    /**
     * Ten scaled pixels in physical pixels, read once from the context; four times this value caps
     * the circle radius.
     */
    private final int sp10;


    public CountDrawable(Context context, int width, int height) {
        sp10 = LayoutUtil.spToPx(context, 10);
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (count < minimumCount) {
            return;
        }
        
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        int positionX = (int) (width * xPositionRatio);
        int positionY = (int) (height * yPositionRatio);
        // The radius is half the smaller side scaled by diameterRatio, capped at forty sp. For
        // example, width 200, height 100, ratio 1 and sp10 of 20 give min(80, 50) = 50.
        int circleRadius = Math.min(sp10 * 4, (int) ((Math.min(width, height) * diameterRatio) / 2));
        canvas.drawCircle(positionX, positionY, circleRadius, paint);

        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawCircle(positionX, positionY, circleRadius, paint);

        // A new Paint is used so the stroke style and stroke width set above do not apply to the
        // text.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize((int) (circleRadius * textSizeRatio));
        // Counts above the maximum show as the maximum, so 150 shows as 99 by default; any format
        // is then applied to this capped value.
        int displayCount = Math.min(maximumCount, count);
        String text;
        if (textFormat == null) {
            text = String.valueOf(displayCount);
        } else {
        	// textFormat is a MessageFormat pattern whose argument {0} is the capped count, so
        	// "{0}+" would show 99+.
        	text = MessageFormat.format(textFormat, displayCount);
        }
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The measured text box is shifted left by half its width and down by half its height
        // around the circle's centre point.
        canvas.drawText(text, positionX - (bounds.width() / 2), (bounds.height() / 2) 
                + positionY, paint);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the circle covers only part of the area.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // This implementation does not support alpha adjustment.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // This implementation does not support color filter adjustment.
    }
    
    public void setDiameterRatio(float diameterRatio) {
        this.diameterRatio = diameterRatio;
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }
    
    public void setMaximumCount(int maximumCount) {
        this.maximumCount = maximumCount;
    }
    
    public void setMinimumCount(int minimumCount) {
        this.minimumCount = minimumCount;
    }
    
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }
    
    /**
     * Each ratio is a fraction of width or height; 0.5 and 0.5 put the circle centre in the
     * middle.
     */
    public void setPositionRatio(float xPositionRatio, float yPositionRatio) {
        this.xPositionRatio = xPositionRatio;
        this.yPositionRatio = yPositionRatio;
    }
    
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }
    
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
    
    public void setTextSizeRatio(float textSizeRatio) {
        this.textSizeRatio = textSizeRatio;
    }
}
