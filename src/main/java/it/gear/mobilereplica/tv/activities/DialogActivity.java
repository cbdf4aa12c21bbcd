/*
 * Shows a two-button TV dialog whose title, message and button labels arrive as intent extras
 * under the public key constants, as Utils.showDialog sends them. onCreate copies those extras
 * into the arguments of a guided-step fragment, which shows them as guidance and two actions. A
 * click calls the matching static handler in Callbacks and then closes the activity.
 */
package it.gear.mobilereplica.tv.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

import java.util.List;

/**
 * This activity creates and handles a dialog.
 */
public class DialogActivity extends FragmentActivity {
	
	/** The one positive button action identifier. */
	private final static int ACTION_ID_POSITIVE = 0;
	
	/** The one negative button action identifier. */
	private final static int ACTION_ID_NEGATIVE = 1;

	/** The title. */
	public static final String TITLE = "Title";
	
	/** The message. */
	public static final String MESSAGE = "Message";
	
	/** The button positive label. */
	public static final String POSITIVE_LABEL = "PositiveLabel";
	
	/** The button negative label. */
	public static final String NEGATIVE_LABEL = "NegativeLabel";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on first creation, so a fragment restored after recreation is not added twice;
		// a missing extra is copied into the arguments as null.
		if (savedInstanceState == null) {
			
			// initialise the dialog
			DialogFragment dialogFragment = new DialogFragment();
			
			Bundle args = new Bundle();
			args.putString(TITLE, getIntent().getStringExtra(TITLE));
			args.putString(MESSAGE, getIntent().getStringExtra(MESSAGE));
			args.putString(POSITIVE_LABEL, getIntent().getStringExtra(POSITIVE_LABEL));
			args.putString(NEGATIVE_LABEL, getIntent().getStringExtra(NEGATIVE_LABEL));
			dialogFragment.setArguments(args);
			
			GuidedStepFragment.addAsRoot(this, dialogFragment, android.R.id.content);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Common.requestAudioFocus(getApplicationContext());
	}
	
	public static class DialogFragment extends GuidedStepFragment {
		
		@NonNull
		@Override
		public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
			// Title and message are read from the arguments set in onCreate, with an empty
			// breadcrumb and no icon.
			return new GuidanceStylist.Guidance(getArguments().getString(TITLE), getArguments().getString(MESSAGE), "", null);
		}
		
		@Override
		public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
			actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_ID_POSITIVE).title(getArguments().getString(POSITIVE_LABEL)).build());
			actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_ID_NEGATIVE).title(getArguments().getString(NEGATIVE_LABEL)).build());
		}
		
		@Override
		public void onGuidedActionClicked(GuidedAction action) {
			// The Callbacks handler runs before finish, while this activity is still alive.
			if (action.getId() == ACTION_ID_POSITIVE)
				Callbacks.onDialogPositiveAction();
			else if (action.getId() == ACTION_ID_NEGATIVE)
				Callbacks.onDialogNegativeAction();
			
			// The activity closes after either button is clicked.
			getActivity().finish();
		}
		
	}
}
