/*
 * Lets a GridView whose height is wrap_content grow tall enough to show every row, by swapping the
 * height spec in onMeasure before the normal measurement runs.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.GridView;

public final class GridWithHeader extends GridView {

    public GridWithHeader(Context context) {
        super(context);
    }

    public GridWithHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridWithHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int mode=heightMeasureSpec;
        // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec beside its two
        // mode bits, so AT_MOST with it lets the grid be as tall as its rows need.
        if (getLayoutParams().height == FrameLayout.LayoutParams.WRAP_CONTENT) {
            mode = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, mode);
    }

    @Override protected void layoutChildren() {
        super.layoutChildren();
    }
}
