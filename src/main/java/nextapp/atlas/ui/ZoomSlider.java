/*
 * Shows a zoom slider with a percentage label. Seek positions map logarithmically to values, with
 * 100% at the center, and a dead zone there snaps to 100. The seek range is 0 to 1000 plus the
 * dead-zone size. Positions below 500 give values under 100, positions past the dead zone give
 * values over it, and anything inside the zone gives 100. With the default range factor of 4, the
 * ends are 25% and 400%. The listener hears only changes the user makes.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class ZoomSlider extends LinearLayout {

    public interface OnValueChangeListener {
        public void onValueChanged(int value);
    }
    
    private final TextView valueLabel;
    private OnValueChangeListener onValueChangeListener;
    /**
     * Dead-zone width in seek units, 10 per percent; it is inserted after position 500.
     */
    private int centerDeadZoneSize;
    private int centerDeadZonePercent = 0;
    private int intValue;
    /**
     * Values span 100/rangeFactor to 100*rangeFactor percent.
     */
    private int rangeFactor = 4;
    private final SeekBar seekBar;
    
    /**
     * Inverts calculateValue: progress is 500 × (1 + log base rangeFactor of value/100),
     * truncated, and then shifted past the dead zone. For example, 400 with factor 4 gives 1000,
     * plus a dead zone of 100 gives 1100, the maximum. Exactly 100 lands at 500 and moves to the
     * zone's center, 550. Values below 100 are not shifted.
     */
    private int calculateSeekBarPosition(int value) {
        int progress = (int) (500d * (1d + Math.log(value / 100d) / Math.log(rangeFactor)));
        if (progress >= 500) {
            if (progress > 500) {
                progress += centerDeadZoneSize;
            } else {
                progress += centerDeadZoneSize / 2;
            }
        }
        return progress;
    }

    /**
     * Removes the dead-zone offset and applies 100 × rangeFactor^(s/500 − 1), rounded. For
     * example, progress 850 with a dead zone of 100 gives s 750, and 4^0.5 × 100 = 200.
     */
    private int calculateValue(int progress) {
        int s;
        if (progress < 500) {
            s = progress;
        } else if (progress > 500 + centerDeadZoneSize) {
            s = progress - centerDeadZoneSize;
        } else {
            s = 500;
        }
        int value = (int) Math.round(100d * Math.pow(rangeFactor, s / 500d - 1d));
        return value;
    }

    private final int sp10;
    
    public ZoomSlider(Context context) {
        super(context);
        sp10 = LayoutUtil.spToPx(context, 10);
        
        // Asks ancestors not to intercept touches, so a scrolling container does not steal drags
        // from the bar.
        seekBar = new SeekBar(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.onTouchEvent(event);
            }
        };
        seekBar.setLayoutParams(LayoutUtil.linear(true, false, 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                intValue = calculateValue(progress);
                
                // Any user position that yields 100 jumps to the zone's center. That includes
                // nearby positions outside the zone that round to 100, such as 499. The nested
                // setProgress call re-enters this listener with fromUser false and recomputes the
                // same value.
                if (intValue == 100 && fromUser && progress != 500 + centerDeadZoneSize / 2) {
                    // When at 100%, snap to center of center dead-zone
                    seekBar.setProgress(500 + centerDeadZoneSize / 2);
                }

                valueLabel.setText(intValue + "%");
                // Programmatic progress changes update the label but never notify the listener.
                if (fromUser && onValueChangeListener != null) {
                    onValueChangeListener.onValueChanged(intValue);
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(seekBar);
        
        valueLabel = new TextView(context);
        valueLabel.setGravity(Gravity.END);
        // A minimum width of five times 10sp keeps the label from resizing as values like 25% and
        // 400% change width.
        valueLabel.setMinimumWidth(5 * sp10);
        valueLabel.setTextSize(20f);
        valueLabel.setTypeface(Typefaces.LIGHT);
        addView(valueLabel);
        
        // A 10% dead zone is 100 units, making the maximum 1100 and putting 100% at position 550.
        setCenterDeadZonePercent(10);
        setValue(100);
    }
    
    public int getCenterDeadZonePercent() {
        return centerDeadZonePercent;
    }

    public int getRangeFactor() {
        return rangeFactor;
    }
    
    public int getValue() {
        return intValue;
    }

    /**
     * Resizes the bar for the new dead zone, then re-applies the current value so the thumb shows
     * the same zoom under the new geometry.
     */
    public void setCenterDeadZonePercent(int centerDeadZonePercent) {
        this.centerDeadZonePercent = centerDeadZonePercent;
        
        // The total seek bar is 1000, so 10 seek bar values per percent of dead-zone
        centerDeadZoneSize = centerDeadZonePercent * 10;
        seekBar.setMax(centerDeadZoneSize + 1000);
        setValue(intValue);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    public void setOnValueChange(OnValueChangeListener onValueChangeListener) {
        this.onValueChangeListener = onValueChangeListener;
    }
    
    /**
     * Only stores the factor; the thumb is not moved until the next setValue call or drag.
     */
    public void setRangeFactor(int rangeFactor) {
        this.rangeFactor = rangeFactor;
    }
    
    public void setTextColor(int color) {
        valueLabel.setTextColor(color);
    }
    
    /**
     * Setting the progress may fire the listener, which computes intValue from the truncated
     * position. intValue is then overwritten, so getValue returns exactly the value passed in.
     */
    public void setValue(int value) {
        seekBar.setProgress(calculateSeekBarPosition(value));
        intValue = value;
    }
}
