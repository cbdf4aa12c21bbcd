/*
 * ImageView that overlays a translucent red rectangle. It receives smart-zoom rectangles from
 * ReaderHandler and scales them per axis into its own coordinates. setScaleRatio supplies the
 * ratios and the colour; before it is called both ratios are 0, so every rectangle collapses to
 * the origin.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MirrorImageView extends ImageView implements ReaderHandler.SmartZoomListener {

    private float[] mRectToHighlight;
    private Paint mRectPaint;
    private float mScaleRatioW;
    private float mScaleRatioH;

    public MirrorImageView(Context context) {
        super(context);
        mRectPaint = new Paint();
    }

    public MirrorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRectPaint = new Paint();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mRectToHighlight != null) {
            canvas.drawRect(mRectToHighlight[0], mRectToHighlight[1], mRectToHighlight[2], mRectToHighlight[3], mRectPaint);
        }
    }

    @Override
    public void onUpdateUiListener(float[] uiRect) {
        // A fresh array each update; e.g. uiRect [100, 200, 300, 400] with ratios 0.5 and 0.25
        // becomes [50, 50, 150, 100].
        mRectToHighlight = new float[4];
        mRectToHighlight[0] = uiRect[0] * mScaleRatioW;
        mRectToHighlight[1] = uiRect[1] * mScaleRatioH;
        mRectToHighlight[2] = uiRect[2] * mScaleRatioW;
        mRectToHighlight[3] = uiRect[3]  * mScaleRatioH;
        invalidate();
    }

    public void setScaleRatio(final float width, final float height) {
        mScaleRatioW = width;
        mScaleRatioH = height;
        mRectPaint.setARGB(64, 255, 0, 0);
    }
}
