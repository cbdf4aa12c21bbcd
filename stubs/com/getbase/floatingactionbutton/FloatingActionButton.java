// Stand-in for FloatingActionButton of getbase's floatingactionbutton library. The served jars
// lack members the app calls (it was built on a modified copy), so this replacement is written
// from the app's callers (PDFViewerActivity, PDFViewerController, FABController,
// MobileReplicaActivity): a round button with normal, pressed and disabled colours, an icon and a
// title shown by the label a FloatingActionsMenu creates for it.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A round floating action button. Its title defaults to its content description.
 */
public class FloatingActionButton extends ImageButton {

	private static final int SIZE_DP = 56;

	private int mColorNormal;
	private int mColorPressed;
	private String mTitle;
	/** The label made by the menu holding this button, or null. */
	TextView mLabel;

	public FloatingActionButton(Context context) {
		this(context, null);
	}

	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
		mColorNormal = a.getColor(0, Color.DKGRAY);
		a.recycle();
		// pressed looks darker until the app sets its own colour
		mColorPressed = Color.rgb(Color.red(mColorNormal) * 3 / 4, Color.green(mColorNormal) * 3 / 4,
				Color.blue(mColorNormal) * 3 / 4);
		if (getContentDescription() != null) {
			mTitle = getContentDescription().toString();
		}
		setScaleType(ScaleType.CENTER);
		updateBackground();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always 56dp in this stub, whatever size the XML asks for; the library button also has a
		// mini size and adds room for its shadow.
		int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	public void setColorNormal(int color) {
		mColorNormal = color;
		updateBackground();
	}

	public void setColorNormalResId(int colorResId) {
		setColorNormal(getResources().getColor(colorResId));
	}

	public void setColorPressed(int color) {
		mColorPressed = color;
		updateBackground();
	}

	public void setColorPressedResId(int colorResId) {
		setColorPressed(getResources().getColor(colorResId));
	}

	/** Shows the drawable resource as the icon; 0 removes the icon. */
	public void setIcon(int iconResId) {
		setImageResource(iconResId);
	}

	public void setTitle(String title) {
		mTitle = title;
		if (mLabel != null) {
			mLabel.setText(title);
		}
	}

	public String getTitle() {
		return mTitle;
	}

	/** The label a FloatingActionsMenu made for this button, or null outside a menu. */
	public TextView getLabelView() {
		return mLabel;
	}

	private void updateBackground() {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {-android.R.attr.state_enabled}, circle(Color.LTGRAY));
		background.addState(new int[] {android.R.attr.state_pressed}, circle(mColorPressed));
		background.addState(new int[0], circle(mColorNormal));
		setBackground(background);
	}

	private static Drawable circle(int color) {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		return circle;
	}
}
