/*
 * Inflates the details_description layout into a holder that looks up the title, subtitle, body
 * and download views once, then sends every bind to the subclass hook with the holder already cast
 * to this presenter's ViewHolder type.
 */
package it.gear.mobilereplica.tv.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import it.gear.mobilereplica.base.R;

/**
 * Presenter of the description in a details overview row: title, subtitle and body,
 * plus the download progress of the item. Subclasses fill the views in {@link #onBindDescription}.
 */
public abstract class AbstractDetailsDescriptionPresenter extends Presenter {

	/**
	 * Holds the views of the description.
	 */
	public static class ViewHolder extends Presenter.ViewHolder {
		/**
		 * Looked up once per inflated view so that binds never repeat findViewById; an id missing
		 * from the layout leaves its field null.
		 */
		private final TextView mTitle;
		private final TextView mSubtitle;
		private final TextView mBody;
		private final View mDownloadInfo;
		private final ProgressBar mProgressBar;
		private final TextView mPercent;
		private final TextView mSize;

		public ViewHolder(View view) {
			super(view);
			mTitle = view.findViewById(R.id.description_title);
			mSubtitle = view.findViewById(R.id.description_subtitle);
			mBody = view.findViewById(R.id.description_body);
			mDownloadInfo = view.findViewById(R.id.description_download_info);
			mProgressBar = view.findViewById(R.id.description_progress);
			mPercent = view.findViewById(R.id.description_percent);
			mSize = view.findViewById(R.id.description_size);
		}

		public TextView getTitle() {
			return mTitle;
		}

		public TextView getSubtitle() {
			return mSubtitle;
		}

		public TextView getBody() {
			return mBody;
		}

		public View getDownloadInfo() {
			return mDownloadInfo;
		}

		public ProgressBar getProgressBar() {
			return mProgressBar;
		}

		public TextView getPercent() {
			return mPercent;
		}

		public TextView getSize() {
			return mSize;
		}
	}

	/**
	 * Final so subclasses cannot swap the layout for one without the ids the holder expects.
	 */
	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup parent) {
		// The parent only supplies layout params here, because the leanback row attaches the view
		// itself.
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.details_description, parent, false));
	}

	@Override
	public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
		// The cast relies on onCreateViewHolder being final, so every holder this presenter
		// creates is this ViewHolder.
		onBindDescription((ViewHolder) viewHolder, item);
	}

	/**
	 * Nothing is released on unbind; the views keep their old text until the next
	 * onBindDescription overwrites it.
	 */
	@Override
	public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
	}

	/**
	 * Fills the description views with the item.
	 */
	protected abstract void onBindDescription(ViewHolder viewHolder, Object item);
}
