// Stand-in for FloatingActionsMenu of getbase's floatingactionbutton library. The served jars
// lack members the app calls (it was built on a modified copy: setLabelPosition, show, hide,
// setColorNormal, setColorPressed, setIcon, handleToggle, public createLabels,
// onPreMenuExpanded), so this replacement is written from the app's callers (FABController,
// PDFViewerController, MobileReplicaActivity).
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A main button that expands and collapses the FloatingActionButtons declared inside the menu.
 * Expanded, they are stacked above the main button, each with a label on the chosen side; buttons
 * set GONE are left out. Collapsed, only the main button takes space.
 */
public class FloatingActionsMenu extends ViewGroup {

	public static final int LABELS_ON_LEFT_SIDE = 0;
	public static final int LABELS_ON_RIGHT_SIDE = 1;

	/** Hears the menu open and close. */
	public interface OnFloatingActionsMenuUpdateListener {

		/** The menu is about to expand; its buttons can still be changed. */
		void onPreMenuExpanded();

		void onMenuExpanded();

		void onMenuCollapsed();
	}

	private final FloatingActionButton mMainButton;
	private final int mSpacing;
	private int mButtonsWidth;
	private int mLabelPosition = LABELS_ON_LEFT_SIDE;
	private boolean mExpanded;
	private boolean mHandleToggle = true;
	private OnFloatingActionsMenuUpdateListener mListener;

	public FloatingActionsMenu(Context context) {
		this(context, null);
	}

	public FloatingActionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = (int) (8 * getResources().getDisplayMetrics().density);
		mMainButton = new FloatingActionButton(context);
		setIcon(0);
		mMainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHandleToggle) {
					toggle();
				} else {
					performClick();
				}
			}
		});
		addView(mMainButton);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		createLabels();
	}

	/** Gives each button a label (once) showing its title. */
	public void createLabels() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mMainButton || !(child instanceof FloatingActionButton)) {
				continue;
			}
			FloatingActionButton button = (FloatingActionButton) child;
			if (button.mLabel == null) {
				int padding = mSpacing / 2;
				// Labels get a fixed look here; the library styles them from the fab_labelStyle
				// attribute.
				button.mLabel = new TextView(getContext());
				button.mLabel.setTextColor(Color.WHITE);
				button.mLabel.setBackgroundColor(0xB0000000);
				button.mLabel.setPadding(padding * 2, padding, padding * 2, padding);
				addView(button.mLabel);
			}
			button.mLabel.setText(button.getTitle());
		}
	}

	/** {@link #LABELS_ON_LEFT_SIDE} or {@link #LABELS_ON_RIGHT_SIDE}. */
	public void setLabelPosition(int labelPosition) {
		mLabelPosition = labelPosition;
		requestLayout();
	}

	public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
		mListener = listener;
	}

	public void setColorNormal(int color) {
		mMainButton.setColorNormal(color);
	}

	public void setColorPressed(int color) {
		mMainButton.setColorPressed(color);
	}

	/** Shows the drawable resource on the main button; 0 puts back the plus sign. */
	public void setIcon(int iconResId) {
		mMainButton.setIcon(iconResId != 0 ? iconResId : android.R.drawable.ic_input_add);
	}

	/**
	 * With true the main button expands and collapses the menu; with false the menu collapses and
	 * the main button clicks the menu itself (its OnClickListener).
	 */
	public void handleToggle(boolean handleToggle) {
		mHandleToggle = handleToggle;
		if (!handleToggle) {
			collapse();
		}
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void expand() {
		if (mExpanded) {
			return;
		}
		if (mListener != null) mListener.onPreMenuExpanded();
		mExpanded = true;
		// Expands at once here; the library animates the buttons in and out.
		requestLayout();
		if (mListener != null) mListener.onMenuExpanded();
	}

	public void collapse() {
		if (!mExpanded) {
			return;
		}
		mExpanded = false;
		requestLayout();
		if (mListener != null) mListener.onMenuCollapsed();
	}

	public void toggle() {
		if (mExpanded) {
			collapse();
		} else {
			expand();
		}
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	/** Collapses the menu and takes it off the screen. */
	public void hide() {
		collapse();
		setVisibility(GONE);
	}

	/** Whether the button is laid out: the menu is expanded and the button is not GONE. */
	private boolean isOpen(View child) {
		return mExpanded && child != mMainButton && child instanceof FloatingActionButton
				&& child.getVisibility() != GONE;
	}

	private static boolean hasText(TextView label) {
		return label != null && !TextUtils.isEmpty(label.getText());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		mButtonsWidth = mMainButton.getMeasuredWidth();
		int labelsWidth = 0;
		int height = mMainButton.getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!isOpen(child)) {
				continue;
			}
			mButtonsWidth = Math.max(mButtonsWidth, child.getMeasuredWidth());
			height += mSpacing + child.getMeasuredHeight();
			TextView label = ((FloatingActionButton) child).mLabel;
			if (hasText(label)) {
				labelsWidth = Math.max(labelsWidth, label.getMeasuredWidth());
			}
		}
		int width = mButtonsWidth + (labelsWidth > 0 ? mSpacing + labelsWidth : 0);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Buttons always stack upward from the bottom here; the library can also expand down, left
		// or right, as set by fab_expandDirection.
		int columnLeft = mLabelPosition == LABELS_ON_LEFT_SIDE ? r - l - mButtonsWidth : 0;
		int bottom = layoutButton(mMainButton, columnLeft, b - t);
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child == mMainButton || !(child instanceof FloatingActionButton)) {
				continue;
			}
			FloatingActionButton button = (FloatingActionButton) child;
			if (isOpen(button)) {
				bottom = layoutButton(button, columnLeft, bottom);
			} else {
				button.layout(0, 0, 0, 0);
				if (button.mLabel != null) button.mLabel.layout(0, 0, 0, 0);
			}
		}
	}

	/** Lays out the button with its bottom at {@code bottom}, and its label; returns the next bottom. */
	private int layoutButton(FloatingActionButton button, int columnLeft, int bottom) {
		int w = button.getMeasuredWidth(), h = button.getMeasuredHeight();
		int left = columnLeft + (mButtonsWidth - w) / 2, top = bottom - h;
		button.layout(left, top, left + w, bottom);
		TextView label = button.mLabel;
		if (hasText(label)) {
			int lw = label.getMeasuredWidth(), lh = label.getMeasuredHeight();
			int labelLeft = mLabelPosition == LABELS_ON_LEFT_SIDE ? columnLeft - mSpacing - lw
					: columnLeft + mButtonsWidth + mSpacing;
			int labelTop = top + (h - lh) / 2;
			label.layout(labelLeft, labelTop, labelLeft + lw, labelTop + lh);
		} else if (label != null) {
			label.layout(0, 0, 0, 0);
		}
		return top - mSpacing;
	}
}
