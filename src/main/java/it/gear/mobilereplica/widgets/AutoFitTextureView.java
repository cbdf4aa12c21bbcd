/*
 * Sizes a TextureView to the largest box with a caller-given width:height ratio that fits inside
 * the space the parent offers. setAspectRatio stores the ratio and asks for a new layout, and
 * onMeasure applies it on the next pass.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    private int mRatioWidth= 0;
    private int mRatioHeight= 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part means no ratio has been set, so the view takes the full offered
        // size.
        if ((mRatioWidth == 0) || (mRatioHeight == 0)) {
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            // With a 4:3 ratio and 1000x1000 offered, 1000 < 1000*4/3 = 1333, so the width stays
            // 1000 and the height becomes 1000*3/4 = 750. Integer division drops any fraction.
            if (measuredWidth < measuredHeight * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(measuredWidth, measuredWidth * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(measuredHeight * mRatioWidth / mRatioHeight, measuredHeight);
            }
        }
    }
}
