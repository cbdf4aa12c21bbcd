package it.gear.mobilereplica.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Voice feedback: a sine wave that moves while the speech input is listening
 * and lies flat when it has stopped.
 */
public class WaveFormView extends View
{
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private float mAmplitude;
	private boolean mSpeechStarted;
	private float mPhase;

	public WaveFormView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		// A 2 dp stroke.
		mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mPaint.setColor(Color.WHITE);
	}

	/**
	 * @param amplitude the wave height, 0 to 1 of half the view height
	 * @param speechStarted true while listening (the wave moves), false to flatten it
	 */
	public void updateAmplitude(float amplitude, boolean speechStarted)
	{
		mAmplitude = amplitude;
		mSpeechStarted = speechStarted;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		float middle = getHeight() / 2f;
		// The 0.8 keeps the peaks inside the view: with an amplitude of 1 and a height of 100 px,
		// the peaks reach 40 px from the middle.
		float height = mSpeechStarted ? mAmplitude * middle * 0.8f : 0;

		mPath.reset();
		mPath.moveTo(0, middle);
		for (int x = 1; x <= width; x++)
			mPath.lineTo(x, middle + height * (float) Math.sin(6 * Math.PI * x / width + mPhase));
		canvas.drawPath(mPath, mPaint);

		if (mSpeechStarted)
		{
			// The phase moves 0.2 rad per frame. A new frame is asked for only while listening, so
			// a flat wave stops redrawing.
			mPhase -= 0.2f;
			postInvalidateOnAnimation();
		}
	}
}
