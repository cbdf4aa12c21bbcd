/*
 * Builds the tutorial as a dialog whose content is made in code: six bold titles, each followed by
 * its message, then a close button, all inside a scroll view. The padding depends on the tablet
 * flag passed through newInstance. Whenever the dialog is dismissed, true is stored under the
 * tutorial_show_key preference.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import it.gear.mobilereplica.base.R;

/**
 * First-run tutorial: one page that explains the sections of the app, with a close button.
 * Once dismissed it is not shown again (the tutorial_show_key preference turns true).
 */
public class TutorialDialogFragment extends DialogFragment {

	private static final String IS_TABLET = "isTablet";
	/**
	 * TITLES and MESSAGES are paired by index, and the loop runs over TITLES.length, so MESSAGES
	 * must be at least as long.
	 */
	private static final int[] TITLES = { R.string.case_1_title, R.string.case_2_title, R.string.case_3_title,
			R.string.case_4_title, R.string.case_5_title, R.string.case_6_title };
	private static final int[] MESSAGES = { R.string.case_1_message, R.string.case_2_message, R.string.case_3_message,
			R.string.case_4_message, R.string.case_5_message, R.string.case_6_message };

	/**
	 * This is the only path that sets the argument onCreateView reads; a fragment made with the
	 * bare constructor has no arguments.
	 */
	public static TutorialDialogFragment newInstance(boolean isTablet) {
		TutorialDialogFragment fragment = new TutorialDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(IS_TABLET, isTablet);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = inflater.getContext();
		// 16 dp on phones or 32 dp on tablets, turned into pixels; at density 2.0 a tablet gets 64
		// px, and each title gets half of that above it.
		int padding = (int) ((getArguments().getBoolean(IS_TABLET) ? 32 : 16) * getResources().getDisplayMetrics().density);

		LinearLayout page = new LinearLayout(c);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setBackgroundColor(Color.WHITE);
		page.setPadding(padding, padding, padding, padding);

		for (int i = 0; i < TITLES.length; i++) {
			TextView title = new TextView(c);
			title.setText(TITLES[i]);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setPadding(0, padding / 2, 0, 0);
			page.addView(title);

			TextView message = new TextView(c);
			message.setText(MESSAGES[i]);
			page.addView(message);
		}

		Button close = new Button(c);
		close.setText(R.string.drawer_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		page.addView(close);

		// The scroll view lets all six sections be read on screens too short to show them at once.
		ScrollView scrollView = new ScrollView(c);
		scrollView.addView(page);
		return scrollView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs for the close button and for any other way the dialog gets dismissed.
		PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
				.putBoolean(getString(R.string.tutorial_show_key), true).apply();
	}
}
