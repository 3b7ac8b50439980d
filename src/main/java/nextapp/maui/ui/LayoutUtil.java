/*
 * Static helpers that build layout parameters for frame, grid, linear and table-row layouts from
 * fill flags. They also convert between dp, sp and physical pixels using the context's display
 * metrics, and compute view positions and point geometry. The methods keep no state. A fill flag
 * picks FILL_PARENT over WRAP_CONTENT, or in grids FILL over left or top alignment. CountDrawable
 * uses spToPx here to size its circle.
 */
package nextapp.maui.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import nextapp.maui.Coordinate;

public class LayoutUtil {

    public static FrameLayout.LayoutParams frame(boolean fillHorizontal, boolean fillVertical) {
        return new FrameLayout.LayoutParams(fillHorizontal ? FrameLayout.LayoutParams.FILL_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT, 
                fillVertical ? FrameLayout.LayoutParams.FILL_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public static GridLayout.LayoutParams grid() {
        return new GridLayout.LayoutParams();
    }

    /**
     * Row and column are left UNDEFINED so GridLayout places the cell itself; only alignment is
     * chosen from the flags.
     */
    public static GridLayout.LayoutParams grid(boolean fillHorizontal, boolean fillVertical) {
        return new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, (fillHorizontal ? GridLayout.FILL : GridLayout.LEFT)), 
                GridLayout.spec(GridLayout.UNDEFINED, (fillVertical ? GridLayout.FILL : GridLayout.TOP)));
    }

    /**
     * span applies to the column spec only; the row spec takes GridLayout's default size of one.
     */
    public static GridLayout.LayoutParams grid(boolean fillHorizontal, boolean fillVertical, int span) {
        return new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, span, (fillHorizontal ? GridLayout.FILL : GridLayout.LEFT)), 
                GridLayout.spec(GridLayout.UNDEFINED, (fillVertical ? GridLayout.FILL : GridLayout.TOP)));
    }
    
    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical) {
        return new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, 
                fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * The int weight is widened to the float weight of LinearLayout.LayoutParams.
     */
    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical, int weight) {
        return new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, 
                fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, weight);
    }

    /**
     * Height always wraps content and only the top margin is set; the other margins keep their
     * default of zero.
     */
    public static LinearLayout.LayoutParams linearWithTopMargin(boolean fillHorizontal, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }
    
    /**
     * Height always wraps content here as well; the four margins are in pixels as given.
     */
    public static LinearLayout.LayoutParams linearWithMargins(boolean fillHorizontal, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, 
        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.rightMargin = rightMargin;
        params.bottomMargin = bottomMargin;
        return params;
    }
    
    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical) {
        return new TableRow.LayoutParams(fillHorizontal ? TableRow.LayoutParams.FILL_PARENT 
                : TableRow.LayoutParams.WRAP_CONTENT, fillVertical ? TableRow.LayoutParams.FILL_PARENT 
                        : TableRow.LayoutParams.WRAP_CONTENT);
    }

    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical, int weight) {
        return new TableRow.LayoutParams(fillHorizontal ? TableRow.LayoutParams.FILL_PARENT 
                : TableRow.LayoutParams.WRAP_CONTENT, fillVertical ? TableRow.LayoutParams.FILL_PARENT 
                        : TableRow.LayoutParams.WRAP_CONTENT, weight);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
    
    /**
     * The division is on ints, so it truncates before floor runs, and the result is never below 1.
     * For example, 1000 px with 150 sp at a scale of 2 gives 1000 / 300 = 3. spMinimumWidth must
     * convert to at least one pixel, or the division throws ArithmeticException.
     */
    public static int getHorizontalDivisions(Context context, int pxDivisibleWidth, int spMinimumWidth) {
        return Math.max(1, (int) Math.floor(pxDivisibleWidth / spToPx(context, spMinimumWidth)));
    }
    
    /**
     * Converts device independent pixels to real (physical) pixels.
     * 
     * @param context the <code>Context</code>
     * @param dp value in dp
     * @return physical pixels
     */
    public static int dpToPx(Context context, int dp) {
        // The cast truncates toward zero: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts device independent pixels to real (physical) pixels.
     * 
     * @param context the <code>Context</code>
     * @param dp value in dp
     * @return physical pixels
     */
    public static int dpToPx(Context context, float dp) {
        // Same conversion for fractional dp, with the same truncation of the result.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts scale-independent pixels to real (physical) pixels.
     * 
     * @param context the <code>Context</code>
     * @param sp value in sp
     * @return physical pixels
     */
    public static int spToPx(Context context, int sp) {
        // The cast truncates like the dp versions, so small sp values on low scales can lose up to
        // one pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
                sp, context.getResources().getDisplayMetrics());
    }
    
    /**
     * Converts real pixels into SP.
     * 
     * @param context the <code>Context</code>
     * @param px real pixels
     * @return sp units equivalent to provided px
     */
    public static float pxToSp(Context context, float px) {
        // Measuring 1000 sp keeps three digits of the scale factor after the int truncation. At a
        // scale of 2.0, sp1000 is 2000, so 30 px gives 30000 / 2000 = 15 sp.
        int sp1000 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
                1000f, context.getResources().getDisplayMetrics());
        return (px * 1000f) / sp1000;
    }

    public static Coordinate getScreenRelativePosition(View view) {
        int[] screenPosition = new int[2];
        // The array is filled with x then y in screen coordinates.
        view.getLocationOnScreen(screenPosition);
        return new Coordinate(screenPosition[0], screenPosition[1]);
    }

    public static Coordinate getWindowRelativePosition(View view) {
        int[] windowPosition = new int[2];
        // Window coordinates differ from screen coordinates when the window does not start at the
        // screen origin.
        view.getLocationInWindow(windowPosition);
        return new Coordinate(windowPosition[0], windowPosition[1]);
    }
    
    public static Coordinate getRootRelativePosition(View view) {
        int[] rootPosition = new int[2];
        // The root view's own window offset is subtracted, so the result is measured from the root
        // view's top-left corner.
        view.getRootView().getLocationInWindow(rootPosition);
        int[] windowPosition = new int[2];
        view.getLocationInWindow(windowPosition);
        return new Coordinate(windowPosition[0] - rootPosition[0], windowPosition[1] - rootPosition[1]);
    }
    
    /**
     * Both points are in window coordinates, so the difference is the child's offset from the
     * parent's top-left, provided both views are in the same window.
     */
    public static Coordinate getViewRelativePosition(View parentView, View childView) {
        int[] parentPosition = new int[2];
        parentView.getLocationInWindow(parentPosition);
        int[] childPosition = new int[2];
        childView.getLocationInWindow(childPosition);
        return new Coordinate(childPosition[0] - parentPosition[0], childPosition[1] - parentPosition[1]);
    }
    
    /**
     * Euclidean distance; the order of the points does not matter.
     */
    public static float getDistance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Gives the angle, in degrees between -180 and 180, of the vector from the second point to the
     * first, measured from the positive x axis. From (0,0) to (0,1), dx is 0 and dy is 1, which
     * gives 90.
     */
    public static float getAngle(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        
        double radians = Math.atan2(dy, dx);
        
        return (float) Math.toDegrees(radians);
    }
}
