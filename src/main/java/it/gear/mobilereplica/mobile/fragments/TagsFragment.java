/*
 * Shows the search tags as a multiple-choice list, with FTSController.sSelectedTags as the single
 * shared record of which tags are chosen. onCreateView builds the list and an OK button in code,
 * then loads the tags. Online it starts EdicolaTagsTask; offline it reads the stored tags at once.
 * Both paths end in onEdicolaTagsTaskCompleted, which fills the adapter and rechecks the rows
 * already selected. The OK button only forwards to the listener, so the listener must be set
 * before the user can tap it.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.tasks.EdicolaTagsTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag list of the search: the user toggles tags into {@link FTSController#sSelectedTags}
 * and applies them. Tags come from the server when searching online, from the stored documents offline.
 */
public class TagsFragment extends Fragment implements EdicolaTagsTask.OnEdicolaTagsTaskCompletedListener {

	private OnTagsFragmentInteractionListener mListener;
	private ListView mListView;
	/**
	 * Starts empty, so the list has no rows, and no tap can index it, until tags arrive.
	 */
	private List<String> mTags = new ArrayList<>();

	public TagsFragment() {
	}

	public void setOnTagsFragmentInteractionListener(OnTagsFragmentInteractionListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = inflater.getContext();
		LinearLayout root = new LinearLayout(c);
		root.setOrientation(LinearLayout.VERTICAL);

		mListView = new ListView(c);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			String tag = mTags.get(position);
			// remove returns false when the tag was not selected, so the tap adds it instead;
			// tapping the same row twice adds and then removes it, matching the row's own check
			// toggle.
			if (!FTSController.sSelectedTags.remove(tag))
				FTSController.sSelectedTags.add(tag);
		});
		// Weight 1 with zero height gives the list all the space left above the button.
		root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Button apply = new Button(c);
		apply.setText(android.R.string.ok);
		apply.setOnClickListener(v -> mListener.onApplyTagsButtonClick());
		root.addView(apply, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (FTSController.sStatus == FTSController.Status.Online)
			new EdicolaTagsTask(c, this).execute();
		else
			onEdicolaTagsTaskCompleted(FTSController.listStoredTags(c));

		return root;
	}

	@Override
	public void onEdicolaTagsTaskCompleted(List<String> tagsList) {
		// The user may have left before the server answered
		if (getContext() == null || tagsList == null)
			return;

		mTags = tagsList;
		mListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, mTags));
		// Rechecks each row from the shared set, so tags chosen earlier stay ticked when the list
		// is rebuilt.
		for (int i = 0; i < mTags.size(); i++)
			mListView.setItemChecked(i, FTSController.sSelectedTags.contains(mTags.get(i)));
	}

	public interface OnTagsFragmentInteractionListener {
		void onApplyTagsButtonClick();
	}
}
