/*
 * Draws a text label centered over a progress bar, in a Verdana font loaded from assets. The
 * constructors set up the paint and a default label, setTag swaps the label, and onDraw paints the
 * label after the bar itself.
 */
package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;

public class TextProgressBar extends ProgressBar
{
    private String text;
    private Paint textPaint;
    private Typeface font;
    private boolean isTablet;
    private int textSize = 24;
    private Rect bounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initializeProgreeBar(context);
    }

    public TextProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeProgreeBar(context);
    }

    public TextProgressBar(Context context)
    {
        super(context);
        initializeProgreeBar(context);
    }

    @Override
    public void setTag(Object obj){
        super.setTag(obj);
        // Any tag becomes the label, so tags on this view must be Strings or the cast throws
        // ClassCastException.
        text = (String)obj;
        this.drawableStateChanged();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // get the text bounds
        bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        // calculate x and y position of the text
        int textX = (getWidth() / 2) - bounds.centerX();
        int textY = (((getHeight() / 2) - bounds.centerY()));
        canvas.drawText(text, textX, textY, textPaint);
    }

    private void initializeProgreeBar(Context context){
        // In the layout editor, setup is skipped and no assets or resources are read.
        if (isInEditMode()){
            return;
        }
        font = Typeface.createFromAsset(context.getAssets(),"fonts/verdana.ttf");
        text = context.getResources().getString(R.string.pb_download_text);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        DisplayMetrics metrics1 = getResources().getDisplayMetrics();
        isTablet = Common.isTablet(context);

        // Diagonal in inches from the pixel size and dpi. For example, 1080x1920 at 480 dpi gives
        // sqrt(1166400 + 3686400) / 480 ≈ 2203 / 480 ≈ 4.59.
        double inches = metrics1 == null ? 0 : Math.sqrt(metrics1.widthPixels * metrics1.widthPixels + metrics1.heightPixels * metrics1.heightPixels) / metrics1.densityDpi ;
        // The paint size in pixels drops from 24 to 18 on phones outside 4.5 to 4.8 inches and on
        // tablets at default density. The example phone above keeps 24.
        if ((!isTablet && (inches > 4.8 || inches < 4.5)) || (isTablet && metrics1.densityDpi == DisplayMetrics.DENSITY_DEFAULT)){
            textSize = 18;
        }
        textPaint.setTypeface(font);
        textPaint.setTextSize(textSize);
    }
}
