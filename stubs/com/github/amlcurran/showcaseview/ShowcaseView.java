// Stand-in for ShowcaseView of amlcurran's ShowcaseView library. The served jars lack members the
// app calls (getButton), so this replacement is written from the app's callers
// (MobileReplicaActivity, PDFViewerActivity, ScaffaleFragment, BookmarksNotesFragment): an
// overlay on the activity's decor view that dims the screen except a circle round its target,
// shows a title, a text and a button, and blocks touches until it is hidden.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * A one-screen tutorial overlay. Built with {@link Builder}; a single-shot showcase is shown once
 * only, then remembered in the shared preferences "showcase_internal".
 */
public class ShowcaseView extends RelativeLayout {

	private static final String PREFS = "showcase_internal";
	private static final int RADIUS_DP = 48;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final TextView mTitle;
	private final TextView mText;
	private final Button mButton;
	private Target mTarget = Target.NONE;
	private long mShotId = -1;
	private OnShowcaseEventListener mListener;

	private ShowcaseView(Context context) {
		super(context);
		int margin = (int) (16 * getResources().getDisplayMetrics().density);
		mPaint.setColor(0xCC000000);
		setWillNotDraw(false);
		// the overlay takes every touch outside its button
		setClickable(true);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(margin, margin, margin, margin);
		mTitle = new TextView(context);
		mTitle.setTextSize(24);
		mText = new TextView(context);
		texts.addView(mTitle);
		texts.addView(mText);
		LayoutParams textsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textsParams.addRule(CENTER_VERTICAL);
		addView(texts, textsParams);

		mButton = new Button(context);
		mButton.setText(android.R.string.ok);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(ALIGN_PARENT_BOTTOM);
		buttonParams.addRule(ALIGN_PARENT_RIGHT);
		buttonParams.setMargins(margin, margin, margin, margin);
		addView(mButton, buttonParams);
		setTextColor(Color.WHITE);
	}

	/** Reads the overlay colour (android:colorBackground) and text colour (android:textColor) from the style. */
	private void setStyle(int styleResId) {
		// The library reads its own sv_ attributes, such as sv_backgroundColor, from the style;
		// this stub reads only these two platform attributes.
		TypedArray a = getContext().obtainStyledAttributes(styleResId,
				new int[] {android.R.attr.colorBackground, android.R.attr.textColor});
		mPaint.setColor(a.getColor(0, mPaint.getColor()));
		setTextColor(a.getColor(1, Color.WHITE));
		a.recycle();
	}

	private void setTextColor(int color) {
		mTitle.setTextColor(color);
		mText.setTextColor(color);
	}

	/** Points the showcase at another target. */
	public void setShowcase(Target target, boolean animate) {
		// animate is ignored here; the library can animate the highlight's move to the new target.
		mTarget = target;
		invalidate();
	}

	public void setContentTitle(CharSequence title) {
		mTitle.setText(title);
	}

	public void setContentText(CharSequence text) {
		mText.setText(text);
	}

	public void setButtonText(CharSequence text) {
		mButton.setText(text);
	}

	/** The button; its click hides the showcase unless the builder was given another listener. */
	public Button getButton() {
		return mButton;
	}

	public boolean isShowing() {
		return getParent() != null;
	}

	/** Adds the overlay to the activity's decor view. */
	public void show() {
		if (isShowing()) {
			return;
		}
		((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (mListener != null) mListener.onShowcaseViewShow(this);
	}

	/** Removes the overlay; a single-shot showcase is remembered as shown. */
	public void hide() {
		if (!isShowing()) {
			return;
		}
		if (mListener != null) mListener.onShowcaseViewHide(this);
		((ViewGroup) getParent()).removeView(this);
		if (mShotId != -1) {
			prefs().edit().putBoolean("hasShot" + mShotId, true).apply();
		}
		if (mListener != null) mListener.onShowcaseViewDidHide(this);
	}

	private SharedPreferences prefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		Point point = mTarget.getPoint();
		if (point != null) {
			int[] location = new int[2];
			getLocationInWindow(location);
			mPath.addCircle(point.x - location[0], point.y - location[1],
					RADIUS_DP * getResources().getDisplayMetrics().density, Path.Direction.CW);
		}
		canvas.drawPath(mPath, mPaint);
	}

	/**
	 * Builds a ShowcaseView and shows it over the activity.
	 */
	public static class Builder {

		private final ShowcaseView mShowcaseView;

		public Builder(Activity activity) {
			mShowcaseView = new ShowcaseView(activity);
		}

		public Builder setStyle(int styleResId) {
			mShowcaseView.setStyle(styleResId);
			return this;
		}

		public Builder setTarget(Target target) {
			mShowcaseView.setShowcase(target, false);
			return this;
		}

		public Builder setContentTitle(int titleResId) {
			mShowcaseView.setContentTitle(mShowcaseView.getContext().getString(titleResId));
			return this;
		}

		public Builder setContentText(int textResId) {
			mShowcaseView.setContentText(mShowcaseView.getContext().getString(textResId));
			return this;
		}

		/** Shows the showcase only if the one with this id was never hidden before. */
		public Builder singleShot(long shotId) {
			mShowcaseView.mShotId = shotId;
			return this;
		}

		public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
			mShowcaseView.mListener = listener;
			return this;
		}

		/** Replaces the button's click (which hides the showcase) with this listener. */
		public Builder setOnClickListener(View.OnClickListener listener) {
			mShowcaseView.mButton.setOnClickListener(listener);
			return this;
		}

		/** Shows the showcase, unless it is a single shot already shown, and returns it. */
		public ShowcaseView build() {
			if (!mShowcaseView.prefs().getBoolean("hasShot" + mShowcaseView.mShotId, false)) {
				mShowcaseView.show();
			}
			return mShowcaseView;
		}
	}
}
