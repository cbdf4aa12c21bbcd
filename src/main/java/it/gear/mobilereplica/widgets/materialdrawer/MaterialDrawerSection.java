/*
 * Builds one drawer row in code: an icon, a title that takes the remaining width and a check box
 * that stays hidden until changeCheckBoxState. A click on a touchable row selects it, calls the
 * general listener and then, only for target 2, the target listener. Fragment and intent targets
 * are only stored here and read back through the getters. select and unSelect swap both the
 * background and the icon drawable, and setIcon applies whichever drawable matches the current
 * state.
 */
package it.gear.mobilereplica.widgets.materialdrawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of the navigation drawer: icon, title, optional check box and a target, which is
 * a fragment (target 0), an activity intent (1) or a listener (2).
 * Icon types: 1 a 24dp icon, 3 no icon (text aligned with the others), 4 a bitmap such as a flag.
 */
public class MaterialDrawerSection<Fragment> implements View.OnClickListener {

	/**
	 * Background while selected; it replaces the selectable background, which unSelect restores
	 * from mBackgroundRes.
	 */
	private static final int SELECTED_COLOR = 0x1F000000;

	private final LinearLayout mView;
	private final ImageView mIcon;
	private final TextView mTitle;
	private final CheckBox mCheckBox;
	/**
	 * 0 when ripple is false, and setBackgroundResource(0) leaves the row without a background.
	 */
	private final int mBackgroundRes;

	private final int mTarget;
	private Fragment mTargetFragment;
	private Intent mTargetIntent;
	private MaterialSectionListener mTargetListener;
	private MaterialSectionListener mListener;

	private Drawable mIconNormal;
	private Drawable mIconSelected;
	/**
	 * True by default, so setIconColor does nothing until useRealColor(false) is called.
	 */
	private boolean mRealColor = true;
	private boolean mSelected;
	private boolean mTouchable = true;
	private int mPosition;

	public MaterialDrawerSection(Context c, int iconType, boolean ripple, int target) {
		mTarget = target;
		float density = c.getResources().getDisplayMetrics().density;
		// 24 dp in pixels, for example 48 px at density 2.
		int icon = (int) (24 * density);

		mView = new LinearLayout(c);
		mView.setOrientation(LinearLayout.HORIZONTAL);
		mView.setGravity(Gravity.CENTER_VERTICAL);
		mView.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
		TypedValue tv = new TypedValue();
		c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
		// Resolving with references followed gives the resource id of the theme's selectable item
		// background.
		mBackgroundRes = ripple ? tv.resourceId : 0;
		mView.setBackgroundResource(mBackgroundRes);
		mView.setOnClickListener(this);

		mIcon = new ImageView(c);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// INVISIBLE rather than GONE keeps the 24 dp slot, so titles of icon type 3 line up with
		// rows that have icons.
		mIcon.setVisibility(iconType == 3 ? View.INVISIBLE : View.VISIBLE);
		mView.addView(mIcon, new LinearLayout.LayoutParams(icon, icon));

		mTitle = new TextView(c);
		mTitle.setTextColor(0xDE000000);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mTitle.setSingleLine(true);
		// Zero width with weight 1 makes the title fill the space left over, which pushes the
		// check box to the right end.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.leftMargin = (int) (32 * density);
		mView.addView(mTitle, lp);

		mCheckBox = new CheckBox(c);
		// The check box neither takes clicks nor focus, so taps reach the row, and its state
		// changes only through changeCheckBoxState.
		mCheckBox.setClickable(false);
		mCheckBox.setFocusable(false);
		mCheckBox.setVisibility(View.GONE);
		mView.addView(mCheckBox);
	}

	@Override
	public void onClick(View v) {
		// A row that is not touchable ignores the click completely: it is not selected and no
		// listener runs.
		if (!mTouchable)
			return;

		// Selection happens before the listeners run, so they already see this row selected; it
		// changes only this row.
		select();
		if (mListener != null)
			mListener.onClick(this);
		// The target listener is consulted only for target 2, even if one was set on another kind
		// of section.
		if (mTarget == 2 && mTargetListener != null)
			mTargetListener.onClick(this);
	}

	public void setOnClickListener(MaterialSectionListener listener) {
		mListener = listener;
	}

	public View getView() {
		return mView;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public String getTitle() {
		return mTitle.getText().toString();
	}

	public void setTarget(Fragment fragment) {
		mTargetFragment = fragment;
	}

	public void setTarget(Intent intent) {
		mTargetIntent = intent;
	}

	public void setTarget(MaterialSectionListener listener) {
		mTargetListener = listener;
	}

	public int getTarget() {
		return mTarget;
	}

	public Fragment getTargetFragment() {
		return mTargetFragment;
	}

	public Intent getTargetIntent() {
		return mTargetIntent;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setTouchable(boolean touchable) {
		mTouchable = touchable;
	}

	public void select() {
		mSelected = true;
		// A plain colour replaces the ripple drawable while the row is selected.
		mView.setBackgroundColor(SELECTED_COLOR);
		mIcon.setImageDrawable(mIconSelected);
	}

	public void unSelect() {
		mSelected = false;
		mView.setBackgroundResource(mBackgroundRes);
		mIcon.setImageDrawable(mIconNormal);
	}

	public void setIcon(Drawable normal, Drawable selected) {
		mIconNormal = normal;
		mIconSelected = selected;
		// Keeps the icon in step with the current state when icons are set after select.
		mIcon.setImageDrawable(mSelected ? selected : normal);
	}

	public void setIcon(Bitmap bitmap) {
		// The same drawable serves both states, so a bitmap icon such as a flag looks the same
		// when selected.
		Drawable icon = new BitmapDrawable(mView.getResources(), bitmap);
		setIcon(icon, icon);
	}

	/** Tints the icon with the given colour unless {@link #useRealColor(boolean)} keeps its own colours. */
	public void setIconColor(int color) {
		// SRC_IN repaints the icon's visible pixels in the colour and keeps its transparency.
		if (!mRealColor)
			mIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public void useRealColor(boolean realColor) {
		mRealColor = realColor;
	}

	/** Shows the check box (filter sections) with the given state. */
	public void changeCheckBoxState(boolean checked) {
		// Only this method shows the check box, and nothing in the class hides it again.
		mCheckBox.setVisibility(View.VISIBLE);
		mCheckBox.setChecked(checked);
	}

	public interface MaterialSectionListener {
		void onClick(MaterialDrawerSection section);
	}
}
