/*
 * Scales the drawable to cover the whole view while pinning it to the top-left corner, so any
 * overflow is cut from the right or the bottom. Each constructor switches to matrix scaling, and
 * setFrame rebuilds the matrix whenever the view's bounds are set.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTopCrop extends ImageView {
    public ImageViewTopCrop(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final float frameWidth = r - l;
        final float frameHeight = b - t;

        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }
        final float imgWidth = getDrawable().getIntrinsicWidth();
        final float imgHeight = getDrawable().getIntrinsicHeight();

        float scale = 1;
        // Taking the larger ratio makes the image cover both sides. A 200x400 image in a 400x400
        // frame gives ratios 2 and 1, so scale 2 yields 400x800 and the lower half is cropped.
        if(frameWidth != imgWidth || frameHeight != imgHeight) {
            final float widthRatio = frameWidth / imgWidth;
            final float heightRatio = frameHeight / imgHeight;
            scale = Math.max(widthRatio, heightRatio);
        }
        Matrix matrix = getImageMatrix();
        matrix.setScale(scale, scale, 0, 0);
        setImageMatrix(matrix);

        return super.setFrame(l, t, r, b);
    }
}
