/*
 * Hosts Leanback transport controls over a YouTube adapter. setIssue and
 * setYouTubeWebViewPlayerAdapter must both run before initialize, because initialize reads the
 * adapter and the titles only once.
 */
package it.gear.mobilereplica.tv.media.youtube;

import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackTransportControlGlue;

import it.gear.mobilereplica.model.Issue;

/**
 * The TV playback controls shown over the {@link YouTubePlayerView}.
 */
public class YouTubePlaybackSupportFragment extends PlaybackSupportFragment {

	private Issue mIssue;
	private YouTubeWebViewPlayerAdapter mPlayerAdapter;

	public void setIssue(Issue issue) {
		mIssue = issue;
	}

	public void setYouTubeWebViewPlayerAdapter(YouTubeWebViewPlayerAdapter playerAdapter) {
		mPlayerAdapter = playerAdapter;
	}

	/**
	 * Creates the transport controls over the adapter, with the issue's titles.
	 */
	public void initialize() {
		// Needs the fragment attached, since getActivity() supplies the glue's context.
		PlaybackTransportControlGlue<YouTubeWebViewPlayerAdapter> glue = new PlaybackTransportControlGlue<>(getActivity(), mPlayerAdapter);
		glue.setHost(new PlaybackSupportFragmentGlueHost(this));
		// Without an issue the controls show no title or subtitle.
		if (mIssue != null) {
			glue.setTitle(mIssue.getIssueTitle());
			glue.setSubtitle(mIssue.getProdTitle());
		}
	}
}
