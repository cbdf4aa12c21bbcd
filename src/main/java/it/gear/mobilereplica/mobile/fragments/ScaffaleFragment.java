/*
 * Shows the library grid at two levels. The first level mixes standalone books with product
 * folders; the second lists one product's issues after a folder is tapped. Issue arrays are loaded
 * into the shared DataHolder.mLibraryIssues, either on the calling thread or by RefreshContentTask
 * on the thread pool. updateDataToShow or updateDetailDataToShow then turns that array into titles
 * and cover bitmaps, stores it in riviste and clears the shared slot. Tapping an issue runs
 * processIssue, which reads it online or tracks a CheckIssueVersionTask download through per-cell
 * progress bars. A modal multi-choice mode lets the user pick entries and delete them after a
 * confirmation dialog.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.BeaconRelation;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadBackgroundImageTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * sFirstLevel decides which level every refresh, ordering, selection and click path targets, and
 * riviste holds the array the grid was built from, so grid positions index directly into it.
 */
public class ScaffaleFragment extends HeaderGridFragment {
	// variables

	private boolean mRefreshContent;
	/**
	 * Number of cells checked in the current action mode; while it is above zero plain taps are
	 * ignored, and the finish button only opens the delete dialog when it is positive.
	 */
	private int selectedItemsCount = 0;
	/**
	 * Last order type applied by orderScreenContent, starting at 5; while it is 4 on the first
	 * level, no cell can be selected for deletion.
	 */
	public int currentOrder = 5;
	public ActionMode actionMode;
	/**
	 * Read by the action mode callbacks: when true, onCreateActionMode keeps the existing checked
	 * flags and onDestroyActionMode leaves the selection untouched.
	 */
	private boolean isRotating;
	/**
	 * One flag per grid position, allocated with riviste.length when an action mode starts;
	 * deleteSelectedItems reads it with the same indexes into riviste.
	 */
	private boolean[] gridItemscheckedState;
	/**
	 * Static, so the last second-level product title survives across instances and
	 * updateScreenTitle can reuse it when riviste is empty.
	 */
	private static String title;
	public boolean isActionModeON = false;
	private ShowcaseView mScaffaleCaseView;
	/**
	 * Created in onStart only when the library has content and handed to every
	 * CheckIssueVersionTask, so a version update refreshes whichever level is showing.
	 */
	private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
	/**
	 * Issues handed over by goToSecondLevel; onAttach consumes them once and then clears the
	 * field.
	 */
	private Issue[] mSecondLevelIssues;

	public boolean isScaffaleActive() {
		return sFirstLevel;
	}

	public ScaffaleFragment() {
		mRefreshContent = false;
		mSecondLevelIssues = null;
		isRotating = false;
	}

	// public methods

	public void updateScaffale() {
		// Without an attached context the loaders and view lookups below cannot run, so nothing is
		// refreshed.
		if (getContext() != null) {
			if (sFirstLevel) {
				// Passing false loads the first level synchronously, so updateDataToShow can
				// render the new array straight away.
				prepareScaffaleFragmentData(getActivity(), false);
				updateDataToShow();
				invalidateGridView();
				setGridListeners();
			}
			// refresh second level if exists and not first level
			else if (riviste != null && riviste.length > 0) {
				// The second level reloads asynchronously for riviste[0]'s product, so riviste
				// must be non-empty here.
				refreshSecondLevel();
			}
		}
	}

	/**
	 * Switches to the first level and fills DataHolder.mLibraryIssues without rendering it; with
	 * sectionChanged the async mode 2 task renders when done, otherwise the caller must call
	 * updateDataToShow itself.
	 */
	public void prepareScaffaleFragmentData(Context context, boolean sectionChanged) {
		sFirstLevel = true;
		// verify library content
		if (sectionChanged) { // reset second level if user changes section
			// Mode 2 renders the result, then reruns onStart and invalidates the grid when it
			// finishes.
			new RefreshContentTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 2);
		} else { // just update first level
			// check if a beacon filter is active
			if (StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
				// An active beacon id takes precedence over the saved category, area and language;
				// if the beacon has no relations the shared array is left as it was.
				handleBeaconFilter(context);
			} else {
				DataHolder.mLibraryIssues = IssuesController
						.getLibraryLevel1Issues(
								context,
								AreaCategoryController
										.getSavedCategory(context),
								AreaCategoryController.getSavedArea(context),
								LanguageController.getSavedLanguage(context));
			}
		}
	}

	/**
	 * True while any tracked download has not finished; item taps are blocked until then.
	 */
	public boolean checkDownloadInProgress() {
		 return (downloadProgressInfo != null && downloadProgressInfo.size() > 0); 
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A handed-over second level wins over the current state, and its first issue supplies the
		// background, so goToSecondLevel must pass a non-empty array.
		if (mSecondLevelIssues != null) {
			// prepare second level from Edicola fragment
			updateBackground(mSecondLevelIssues[0].getProdCode(),
					mSecondLevelIssues[0].getProdHash());
			DataHolder.mLibraryIssues = mSecondLevelIssues;
			// With false the grid is rebuilt only because the shared array was just filled; no
			// invalidation or onStart runs here.
			updateDetailDataToShow(false);
			mSecondLevelIssues = null;
		} else if (sFirstLevel) {
			// Renders whatever the shared array holds; if it was already consumed,
			// updateDataToShow shows the empty-library message.
			updateDataToShow();
		} else {
			// check issue background image
			if (riviste != null && riviste.length > 0) {
				updateBackground(riviste[0].getProdCode(),
						riviste[0].getProdHash());
			}
			// If the shared array is null this call does nothing and the existing second-level
			// grid stays as it is.
			updateDetailDataToShow(false);
		}
		// delete expired issues
		if (requireContext().getResources().getBoolean(R.bool.delete_expired_issues)){
			PDFController pdfController = PDFController.getInstance();
			pdfController.deleteExpiredIssues(context);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// check result from filters update
		if (MobileReplicaActivity.isShouldResetScaffale()) {
			refreshScaffale();
			MobileReplicaActivity.setShouldResetScaffale(false);
		}
		// This checks the array shown before any refresh started above, since that refresh
		// completes later on the UI thread.
		if (riviste != null && riviste.length > 0) {
			// update showed views
			TextView emptyView = (TextView) requireActivity().findViewById(
					R.id.empty_message);
			if (!(emptyView == null)) {
				emptyView.setVisibility(View.GONE);
				requireActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
			}
			// A version update reloads the level currently shown; exceptions such as a detached
			// activity are only printed.
			mIssueVersionUpdateListener = new Callbacks.IssueVersionUpdateListener() {
				@Override
				public void onIssueVersionUpdated(int id, int updateType,
						String code, byte[] cover, Bitmap logo, String title) {
					try {
						// update current level to reflect new issue data
						if (sFirstLevel) {
							refreshScaffale();
						} else {
							refreshSecondLevel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			updateScreenTitle();
			// The showcase is built 100 ms later on this thread's looper, after the grid has had
			// time to lay out.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showCaseView(false);
				}
			}, 100);
		} else { // library is empty
			showError();
		}
	}

	@Override
	public void onResume() {
		// update current level if needed
		try {
			// mRefreshContent is set by processIssue and the download callbacks, so coming back
			// from reading or downloading reloads the current level once.
			if (mRefreshContent) {
				if (sFirstLevel) {
					// scaffale, just refresh
					refreshScaffale();
				} else { // refresh second level
					refreshSecondLevel();
				}
				mRefreshContent = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	/**
	 * Only stores the array; rendering happens on the next onAttach, so this must be called before
	 * the fragment is attached.
	 */
	public void goToSecondLevel(Issue[] secondLevelIssues) {
		mSecondLevelIssues = secondLevelIssues;
	}

	// private classes

	private class RefreshContentTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * Mode chosen by the caller: 0 first level, 1 second level, 2 section change, 3 beacon
		 * filter; any other value loads nothing.
		 */
		int mMode;
		ProgressDialog mProgressDialog;
		Issue[] mResult;

		@Override
		protected void onPreExecute() {
			// Indeterminate, non-cancelable wait dialog shown until onPostExecute; it needs an
			// attached activity.
			mProgressDialog = ProgressDialog.show(
					getActivity(),
					"",
					getString(R.string.loading_wait_message),
					true, false);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			mMode = params[0];
			// The class-level lock serializes all tasks of all instances, so one task's write to
			// the shared array and its read into mResult cannot interleave with another's.
			synchronized (ScaffaleFragment.class) {
			switch (mMode) {
			case 0: // mode 0: refresh library first level
			case 2: // OR from section change
				DataHolder.mLibraryIssues = IssuesController
						.getLibraryLevel1Issues(
								getActivity(),
								AreaCategoryController
										.getSavedCategory(getActivity()),
								AreaCategoryController.getSavedArea(getActivity()),
								LanguageController.getSavedLanguage(getActivity()));
				break;
			case 1: // mode 1: refresh detail
				// Mode 1 reloads the product of riviste[0], so it needs a non-empty riviste.
				DataHolder.mLibraryIssues = PDFController.getInstance()
						.getProductIssues(
								getActivity(),
								riviste[0].getProdCode(),
								AreaCategoryController
										.getSavedCategory(getActivity()),
								AreaCategoryController.getSavedArea(getActivity()),
								LanguageController.getSavedLanguage(getActivity()));
				break;
			case 3: // beacon filter
				// When the beacon has no relations nothing is written, and mResult becomes
				// whatever the shared array already held.
				handleBeaconFilter(getActivity());
				break;

			default:
				break;
			}
			// keep this task's own result for the UI thread
			mResult = DataHolder.mLibraryIssues;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// remove waiting dialog
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				// The render methods read and then clear the shared array, so this task's own
				// result is written back just before rendering.
				DataHolder.mLibraryIssues = mResult;
				switch (mMode) {
				case 0:
				case 3: // OR for beacon
					updateDataToShow();
					break;
				case 1: // new data for second level
					// A null array or one with exactly one issue goes back to the first level; an
					// empty array (length 0) still passes and renders an empty grid.
					if (DataHolder.mLibraryIssues != null && DataHolder.mLibraryIssues.length != 1) {
						updateDetailDataToShow(true);
					} else { // no older issues to show, (empty second level),
								// back to first
						 getActivity().onBackPressed();
					}
					break;
				case 2: // new user, update data
					updateDataToShow();
					// Reruns onStart so the title, empty message and showcase match the new
					// section's data.
					onStart();
					invalidateFragment();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drives the grid's modal multi-choice mode: counts selections, refuses entries that cannot be
	 * deleted, and offers a single finish/delete action.
	 */
	private class GridMultiChoiceModeListener implements
			android.widget.AbsListView.MultiChoiceModeListener {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case MRConstants.MODIFY_FINISH_MENU_ITEM:
				// Deletion waits for the dialog's confirm button; the mode ends in either case,
				// but the checked flags array is kept for the dialog callback.
				if (selectedItemsCount > 0)
					deleteSelectedItems();
				mode.finish();
				return true;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			isActionModeON = true;
			menu.add(Menu.FIRST, MRConstants.MODIFY_FINISH_MENU_ITEM, 1, R.string.menu_finish)
					.setIcon(R.drawable.ic_trashcan)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			mode.setTitle(selectedItemsCount + " " + getString(R.string.selected));
			actionMode = mode;
			// Only a fresh mode clears the previous selection; a mode recreated while rotating
			// keeps its flags.
			if (isRotating) {
				isRotating = false;
			} else {
				// reset selected data
				gridItemscheckedState = new boolean[riviste.length];
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isActionModeON = false;
			if (isRotating)
				return;
			// Resets the counter and the grid's checked appearance; gridItemscheckedState itself
			// is not cleared, so a pending delete dialog still sees it.
			selectedItemsCount = 0;
			setGridItemChecked(null);
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// check selected item type, in case of selecting not deletable
			// issues
			if (sFirstLevel && !riviste[position].isBook()) {
				String message = getString(
						R.string.cannot_delete_issue_message).replace("\u00a7",
						riviste[position].getProdTitle());
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
						.show();
				if (selectedItemsCount == 0) {
					mode.finish();
				}
				return;
			} else if (sFirstLevel && currentOrder == 4) {
				String message = getString(R.string.cannot_delete_category_issue_message);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
						.show();
				if (selectedItemsCount == 0) {
					mode.finish();
				}
				return;
			}

			if (checked) { // item checked, increase selection counter
				selectedItemsCount++;
			} else { // item unchecked, decrease selection counter
				selectedItemsCount--;
			}
			mode.setTitle(selectedItemsCount + " "
					+ getString(R.string.selected));
			gridItemscheckedState[position] = checked;
			setGridItemChecked(gridItemscheckedState);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu built in onCreateActionMode needs no
			// update.
			return false;
		}
	}

	/**
	 * Mode 0 reloads the first level with the saved filters and renders it on completion.
	 */
	public void refreshScaffale() {
		// refresh library level 1
		new RefreshContentTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	/**
	 * Mode 1 reloads riviste[0]'s product issues; a result that is null or has a single issue
	 * sends the user back.
	 */
	public void refreshSecondLevel() {
		// refresh library level 2
		new RefreshContentTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, 1);
	}

	/**
	 * Opens a tapped issue: it extracts search data if needed, checks reserved-access expiry, then
	 * reads online or starts a tracked version-check download. The cell's tag must be a
	 * ViewHolder.
	 */
	private void processIssue(final Issue issue, final int updateType,
			final int position, final View cell) {
		String filePath;
		try {
			String pdfName = issue.getPdfFileName();
			// Folder entries have no PDF name and are ignored.
			if (pdfName == null) { // trying to process a folder item
				return;
			}

			// verify if fts have been already extracted
			boolean replaceExistingFts = !(PDFController.fileExists(PDFController
					.getInstance().getAppPdfFolderPath(getContext(), pdfName)
					+ "/FTS_OK"));
			if (replaceExistingFts) {
				FTSController
						.extractIssueFTS(getContext(),
								issue.getPdfFileName(),
								issue.getIssueCountry(), issue.getSku(),
								issue.getSignature(), issue.getTags(), issue.isOnlyShop(), issue.isReserved());
			}

			// Reserved issues on an expired login with MSAD enabled stop here only when the
			// session handler returns true; otherwise processing continues.
			if (issue.isReserved() && MobileReplicaController.isUserExpired(requireContext())
					&& getResources().getBoolean(R.bool.use_msad_login)) {
				// user session seems to have expired
				if (MSADUserController.onMSADSessionExpired(getContext())) {
					return;
				}
			}

			// check selected issue
			filePath = PDFController.getInstance().getAppPdfFolderPath(
					getActivity(), pdfName)
					+ pdfName;
			boolean offlineProduct = false;
			// Without the library cache the level is reloaded on resume; with it, fresh issue data
			// is read by id instead of using the grid's copy.
			mRefreshContent = !getResources().getBoolean(R.bool.enable_library_cache);
			Issue selectedIssue = getResources().getBoolean(R.bool.enable_library_cache) ? PDFController
					.getInstance().getIssueInfo(getActivity(),
							issue.getId()) : issue;
			if (DataHolder.sUseServerAddress) { // read online (with
												// index
												// offline
												// support)
				Common.processProduct(getActivity(), selectedIssue, filePath,
						-1, offlineProduct, null, null);
			} else { // read offline (download from server
						// if
						// not present)
				DownloadProgressInfo info = new DownloadProgressInfo();
				info.setCode(selectedIssue.getProdCode());
				info.setHash(selectedIssue.getLastIssueHash());
				info.setLibraryViewHolder((ViewHolder) cell.getTag());
				info.setId(selectedIssue.getId());
				downloadProgressInfo.add(info);

				new CheckIssueVersionTask(getActivity())
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								selectedIssue,
								filePath,
								-1,
								updateType,
								position,
								offlineProduct,
								mIssueVersionUpdateListener,
								new Callbacks.DownloadProgressListener() {
									@Override
									public void onProgressUpdate(
											int productId,
											int progress,
											String productCode,
											String id) {
										try {
											// The callback is matched to its entry by issue id;
											// the first match records the progress, shows the bar
											// at 0, updates both holders and stops.
											for (int i = 0; i < downloadProgressInfo.size(); i++) {
												if (downloadProgressInfo
														.get(i).getId()
														.equals(id)) {
													downloadProgressInfo
															.get(i)
															.setLastProgress(
																	progress);
													if (progress == 0) {
														downloadProgressInfo
																.get(i)
																.getLibraryViewHolder().progressBar.setVisibility(View.VISIBLE);
													}
													downloadProgressInfo
															.get(i)
															.getLibraryViewHolder().progressBar
															.setProgress(progress);
													((ViewHolder) cell
															.getTag()).progressBar
															.setProgress(progress);
													mRefreshContent = true;
													return;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onProgressFinished(
											int productId, String productCode,
											boolean offlineProduct, String id) {
										try {
											((ViewHolder) cell.getTag()).progressBar.setVisibility(View.GONE);
											for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo
													.size(); i++) {
												if (downloadProgressInfo.get(i)
														.getId().equals(id)) {
													downloadProgressInfo
															.remove(i);
													break;
												}
											}
											// A product id of -1 triggers expired-issue cleanup
											// when enabled and a first-level reload.
											if (productId == -1) {
												mRefreshContent = true;
												if (requireContext().getResources().getBoolean(R.bool.delete_expired_issues)){
													PDFController pdfController = PDFController.getInstance();
													pdfController.deleteExpiredIssues(getContext());
												}
												// update adapter
												refreshScaffale();
											}
										} catch (Exception e) {
											e.getMessage();
										}
									}
								});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A rotation ends the action mode, and a visible showcase is hidden and rebuilt after 150
		// ms so it matches the new layout.
		super.onConfigurationChanged(newConfig);
		updateScreenTitle();
		if (actionMode != null) {
			actionMode.finish();
			isActionModeON = false;
		}
		// update main case view location
		if (isShowCaseActive()) {
			hideShowCase();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showCaseView(true);
				}
			}, 150);
		}
	}

	/**
	 * Updates the title only while the library section is current. An empty first level shows the
	 * error instead, and the second level shows the first issue's product title or the last stored
	 * one.
	 */
	public void updateScreenTitle() {
		try {
			// check if current section is still library to avoid
			// triggering
			// title change
			if (!((MobileReplicaActivity) getActivity())
					.isLibraryCurrentSection())
				return;
			if (sFirstLevel) {
				if (riviste == null || riviste.length <= 0) {
					showError();
					return; // title will not be updated
				}
			} else { // show subscription product title
				if (riviste != null && riviste.length > 0) {
					title = riviste[0].getProdTitle();
				}
				getActivity().setTitle(title);
			}
			((MobileReplicaActivity) getActivity()).toggleDrawerIndicator(); // back
																				// navigation
																				// toggle
			setGridListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the empty-library text by priority: device kind first, then the industrial no-user
	 * text, then the filter warning whenever the issues table returns non-null or a beacon is set.
	 * Example: an industrial device, no user and an active beacon shows the filter warning.
	 */
	private void showError() {
		boolean industrialDevice = DeviceStatController
				.isIndustrialDevice(getActivity());
		TextView emptyView = (TextView) getActivity().findViewById(
				R.id.empty_message);
		if (!(emptyView == null)
				&& ((MobileReplicaActivity) getActivity())
						.isLibraryCurrentSection()) {
			String warningText = industrialDevice ? getString(R.string.scaffale_empty_warning_industrial)
					: getString(R.string.scaffale_empty_warning);
			if (industrialDevice
					&& StringUtils.isEmpty(DataHolder.mUser)) {
				warningText = getString(R.string.edicola_empty_warning_industrial);
			}
			// if filter selected, show scaffale empty warning
			if (PDFController.getInstance().getAllIssues(getActivity()) != null
					|| StringUtils.isNotEmpty(DataHolder.sBeaconId)) {
				warningText = getString(R.string.scaffale_empty_filter_warning);
			}
			SpannableString styledWarning = new SpannableString(warningText);
			// The whole warning is made bold by one span running from 0 to its length.
			styledWarning.setSpan(new StyleSpan(Typeface.BOLD), 0,
					warningText.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			emptyView.setText(styledWarning);
			emptyView.setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.retry_button).setVisibility(
					View.GONE);
		}
	}

	/**
	 * Builds the first-level titles and covers from the shared array, keeps that array in riviste,
	 * then clears the shared slot.
	 */
	public void updateDataToShow() {
		try {
			sFirstLevel = true;
			updateBackgroundImage(null);
			riviste = DataHolder.mLibraryIssues;
			if (riviste == null || riviste.length == 0) {
				setImagesToShow(null);
				showError();
				return;
			}
			// update showed views
			TextView emptyView = (TextView) getActivity().findViewById(
					R.id.empty_message);
			if (!(emptyView == null)) {
				emptyView.setVisibility(View.GONE);
				getActivity().findViewById(R.id.retry_button).setVisibility(
						View.GONE);
			}
			Vector<String> imagesTitles = new Vector<String>();
			Vector<Bitmap> imagesToShow = new Vector<Bitmap>();
			// Created lazily so processIssue always has a list to register downloads in.
			if (downloadProgressInfo == null) {
				downloadProgressInfo = new Vector<>();
			}
			SimpleDateFormat readDateFormat = new SimpleDateFormat(
					"d MMMM, yyyy", Locale.getDefault());
			for (int i = 0; i < riviste.length; i++) {
				// getting titles from db
				String title = riviste[i].getProdTitle();
				// Title is the product title plus either the issue title, or an optional "
				// (suffix)" and a date line formatted as day, full month name and year.
				if(getResources().getBoolean(R.bool.show_title_in_first_level)) {
					title += "\n" + riviste[i].getIssueTitle();
				} else {
					if(riviste[i].getIssueTitleSuffix() != null && riviste[i].getIssueTitleSuffix().length() > 0) {
						title += " (" + riviste[i].getIssueTitleSuffix() + ")";
					}
					// Issue dates whose year is above 2100 show getIssueYear instead of the
					// formatted date.
					title += Common.getYearFromDate(riviste[i].getIssueDate()) > 2100 ? "\n" + riviste[i].getIssueYear()
							: "\n" + readDateFormat.format(riviste[i].getIssueDate());
				}

				imagesTitles.add(title);

				// getting covers from db or app assets
				byte[] pdfCover = riviste[i].getCover();
				// Folder entries show the product cover when one exists, otherwise their own cover
				// bytes.
				if (!riviste[i].isBook()) {
					// category (show product logo)
					byte[] productCover = PDFController.getInstance()
							.getProductCover(getActivity(),
									riviste[i].getProdCode());
					if (productCover != null) {
						pdfCover = productCover;
					}
				}
				// A null cover array throws here, and the outer catch then ends the whole render.
				Bitmap bitmapToShow = BitmapFactory.decodeByteArray(pdfCover,
						0, pdfCover.length);
				// Bytes that cannot be decoded, or decode to an empty bitmap, are replaced by the
				// error cover.
				if (bitmapToShow == null || bitmapToShow.getWidth() == 0
						|| bitmapToShow.getHeight() == 0) {
					// cover not valid, set error cover
					bitmapToShow = BitmapFactory.decodeResource(getResources(),
							R.drawable.error_cover);
				}
				imagesToShow.add(bitmapToShow);
			}
			// data showed, clear it
			DataHolder.mLibraryIssues = null;
			Vector<Vector<String>> imagesTitlesList = new Vector<Vector<String>>();
			imagesTitlesList.add(imagesTitles);
			setImagesTitles(imagesTitlesList);
			Vector<Vector<Bitmap>> imagesList = new Vector<Vector<Bitmap>>();
			imagesList.add(imagesToShow);
			setImagesToShow(imagesList);
			setGridListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the second-level grid from the shared array; with refreshGrid false and a null array
	 * it does nothing.
	 */
	public void updateDetailDataToShow(boolean refreshGrid) {
		sFirstLevel = false;
		// check if update needed
		if (refreshGrid || DataHolder.mLibraryIssues != null) {
			// get data
			riviste = DataHolder.mLibraryIssues;
			// A null result with refreshGrid clears and redraws an empty grid.
			if (riviste == null) {
				if (refreshGrid) {
					setImagesToShow(null);
					invalidateGridView();
				}
				// no data to show, return
				return;
			}
			Vector<String> imagesTitles = new Vector<String>();
			Vector<Bitmap> imagesToShow = new Vector<Bitmap>();
			SimpleDateFormat readDateFormat = new SimpleDateFormat(
					"d MMMM, yyyy", Locale.getDefault());
			for (int i = 0; i < riviste.length; i++) {
				// getting titles from db
				String title = riviste[i].getIssueTitle();
				if(riviste[i].getIssueTitleSuffix() != null && riviste[i].getIssueTitleSuffix().length() > 0) {
					title += " (" + riviste[i].getIssueTitleSuffix() + ")";
				}
				title += Common.getYearFromDate(riviste[i].getIssueDate()) > 2100 ? "\n" + riviste[i].getIssueYear()
						: "\n" + readDateFormat.format(riviste[i].getIssueDate());
				imagesTitles.add(title);
				// getting covers from db or app assets
				byte[] pdfCover = riviste[i].getCover();
				Bitmap bitmapToShow = BitmapFactory.decodeByteArray(pdfCover,
						0, pdfCover.length);
				// Unlike the first level, only a failed decode is replaced by the error cover; a
				// zero-size bitmap is kept.
				if (bitmapToShow == null) {
					// cover not valid, set error cover
					bitmapToShow = BitmapFactory.decodeResource(getResources(),
							R.drawable.error_cover);
				}
				imagesToShow.add(bitmapToShow);
			}
			// data showed, clear it
			DataHolder.mLibraryIssues = null;
			Vector<Vector<String>> imagesTitlesList = new Vector<Vector<String>>();
			imagesTitlesList.add(imagesTitles);
			setImagesTitles(imagesTitlesList);
			Vector<Vector<Bitmap>> imagesList = new Vector<Vector<Bitmap>>();
			imagesList.add(imagesToShow);
			setImagesToShow(imagesList);
			// Rerunning onStart hides the empty message and updates the title before the redraw.
			if (refreshGrid) {
				onStart();
				invalidateGridView();
			}
		}
	}

	public void invalidateFragment() {
		invalidateGridView();
	}

	/**
	 * Each known type needs a non-empty riviste and reorders it through the controller; any other
	 * type is ignored.
	 */
	public void orderScreenContent(int orderType) {
		MobileReplicaController mController = MobileReplicaController
				.getNewInstance();
		if (orderType == 4) {
			if (riviste == null || riviste.length == 0)
				return;
			// Type 4 always renders through updateDataToShow, which switches the screen to the
			// first level.
			riviste = mController.orderRivista(riviste, 4);
			DataHolder.mLibraryIssues = riviste;
			updateDataToShow();
			invalidateGridView();
			currentOrder = 4;
		} else if (orderType == 5) {
			if (riviste == null || riviste.length == 0)
				return;
			// Type 5 clears the grids first and re-renders the level currently shown.
			resetGrids();
			riviste = mController.orderRivista(riviste, 5);
			DataHolder.mLibraryIssues = riviste;
			if (sFirstLevel) {
				updateDataToShow();
				invalidateGridView();
			} else {
				updateDetailDataToShow(true);
			}
			currentOrder = 5;
		} else if (orderType == 6) {
			if (riviste == null || riviste.length == 0)
				return;
			// At the second level, type 6 still clears the grids but neither reorders nor changes
			// currentOrder.
			resetGrids();
			if (sFirstLevel) {
				riviste = mController.orderRivista(riviste, 6);
				DataHolder.mLibraryIssues = riviste;
				updateDataToShow();
				invalidateGridView();
				currentOrder = 6;
			}
		}
	}

	/**
	 * Opens a confirmation dialog whose cancel button has no listener; confirming deletes every
	 * checked entry and then reloads the current level.
	 */
	private void deleteSelectedItems() {
		View.OnClickListener cancel = null;
		View.OnClickListener delete = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// delete selected items
				for (int i = 0; i < gridItemscheckedState.length; i++) {
					// Flags and riviste share indexes, so riviste must not change between
					// selection and confirmation.
					if (gridItemscheckedState[i]) {
						Issue toDelete = riviste[i];
						PDFController.getInstance().deletePdf(getActivity(),
								riviste[i].getPdfFileName(), riviste[i].getId(), false);
						// reset edicola product button
						int productIndex = Common.getProductIndexFromHash(
								DataHolder.mEdicolaProducts,
								toDelete.getLastIssueHash());
						if (productIndex != -1) {
							DataHolder.mEdicolaProducts.get(productIndex)
									.setDownloaded(false);
						}
					}
				}
				// refresh scaffale
				if (sFirstLevel) {
					refreshScaffale();
				} else {
					refreshSecondLevel();
				}
			}
		};
		MobileReplicaDialog dialog = new MobileReplicaDialog(
				getActivity(),
				getString(R.string.pdf_deletion_confirm),
				getString(R.string.button_delete),
				delete,
				getString(R.string.button_cancel), cancel);
		dialog.show();
	}

	/**
	 * Clears the selection and its appearance before finishing the mode, so onDestroyActionMode
	 * sees a zero count.
	 */
	public void closeActionMode() {
		selectedItemsCount = 0;
		setGridItemChecked(null);
		if (actionMode != null) {
			actionMode.finish();
		}
		isActionModeON = false;
	}

	/**
	 * Rebinds the grid listeners. Industrial devices get no multi-choice mode, and the long-click
	 * listener returns false so it does not consume the press.
	 */
	private void setGridListeners() {
		if (mScaffaleGrid != null) {
			if (!DeviceStatController.isIndustrialDevice(getActivity())) {
				GridMultiChoiceModeListener listener = new GridMultiChoiceModeListener();
				mScaffaleGrid.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				mScaffaleGrid.setMultiChoiceModeListener(listener);
			}
			mScaffaleGrid
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(
								AdapterView<?> parent,
								View view,
								int position,
								long id) {
							return false;
						}
					});
			mScaffaleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> view,
						View selectedView,
						int position,
						long id) {
					try {
						// Taps are ignored with no data, with an active selection, or while either
						// showcase is on screen.
						if (riviste == null || selectedItemsCount > 0
								|| ((MobileReplicaActivity) getActivity())
										.isMainCaseViewShown() || isShowCaseActive()
								) {
							return;
						}
						// check download in progress
						if (checkDownloadInProgress()) {
							// warn user that some issues are still downloading
							new MobileReplicaDialog(getActivity(),
									getString(R.string.download_in_progess_warning)).show();
							return;
						}
						// At the first level a book opens directly; a folder loads its product's
						// issues synchronously and shows them as the second level.
						if(sFirstLevel) {
							Issue item = riviste[position];
							if(item.isBook()) {
								// user clicked on an issue; process it
								processIssue(item, 0, position, selectedView);
							} else {
								resetGrids();
								updateBackground(item.getProdCode(), item.getProdHash());
								DataHolder.mLibraryIssues = PDFController.getInstance().getProductIssues(
										getActivity(),
										item.getProdCode(),
										AreaCategoryController.getSavedCategory(getActivity()),
										AreaCategoryController.getSavedArea(getActivity()),
										LanguageController.getSavedLanguage(getActivity()));
								updateDetailDataToShow(true);
							}
						} else {
							// user clicked on an issue; process it
							processIssue(riviste[position], 0,
									position, selectedView);
						}
					} catch (Exception e) {
						e.getMessage();
					}
				}
			});
		}
	}

	/**
	 * Downloads the product background from a URL formatted from app id, product code, hash and
	 * user, saved as hash plus "_background"; on failure the current background stays.
	 */
	private void updateBackground(String productCode, String productHash) {
		// get background image
		String backgroundUrl = getString(
				R.string.folder_background,
				DataHolder.mAppId,
				productCode,
				productHash,
				DataHolder.mUser);
		new DownloadBackgroundImageTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				getActivity(), backgroundUrl, productHash
						+ "_background", new Callbacks.DownloadBackgroundImageListener() {
					@Override
					public void onBackgroundImageFailure(String fileName) {

					}

					@Override
					public void onBackgroundImageDownload(Bitmap bitmap) {
						updateBackgroundImage(bitmap);
					}
				});
	}

	public boolean isShowCaseActive() {
		return mScaffaleCaseView != null && mScaffaleCaseView.isShowing();
	}

	public void hideShowCase() {
		if (mScaffaleCaseView != null) {
			mScaffaleCaseView.hide();
		}
	}

	/**
	 * Simulates a tap on the showcase button and reports whether one was there.
	 */
	public boolean performShowCaseClick() {
		boolean result = false;
		if (isShowCaseActive() && mScaffaleCaseView.getButton() != null) {
			mScaffaleCaseView.getButton().performClick();
			result = true;
		}
		return result;
	}

	/**
	 * Builds the library showcase only on a non-empty first level while the main showcase is not
	 * shown; the one-time flag is set only when not rebuilding after a rotation.
	 */
	public void showCaseView(boolean isRotating) {
		try {
			// update showCase if shown and user not in category/issue screens
			if (sFirstLevel && riviste != null && riviste.length > 0 &&
					!((MobileReplicaActivity) getActivity()).isMainCaseViewShown()) {
				// show case view
				if (mScaffaleGrid != null) {
					ShowcaseView.Builder showCaseBuilder = new ShowcaseView.Builder(getActivity());
					showCaseBuilder.setStyle(R.style.MRShowcaseTheme);
					showCaseBuilder.setTarget(Target.NONE);
					showCaseBuilder.setContentTitle(R.string.case_library_title);
					showCaseBuilder.setContentText(R.string.case_library_message);
					if (!isRotating) {
						showCaseBuilder.singleShot(43);
					}
					mScaffaleCaseView = showCaseBuilder.build();
				}
			}
		} catch (Exception aE) {
			aE.getMessage();
		}
	}

	/**
	 * Saves the chosen category, area or language and reloads the current level. Any other type
	 * reloads the first level with mode 0 for an empty value or mode 3 otherwise, which reads
	 * DataHolder.sBeaconId, so that must already be set.
	 */
	public void handleFilters(String value, String type) {
		switch (type) {
		case "CATEGORIES_FILTER":
			AreaCategoryController.saveCategory(requireContext(), value);
			if (sFirstLevel) {
				refreshScaffale();
			} else {
				refreshSecondLevel();
			}
			break;
		case "AREAS_FILTER":
			AreaCategoryController.saveArea(requireContext(), value);
			if (sFirstLevel) {
				refreshScaffale();
			} else {
				refreshSecondLevel();
			}
			break;
		case "LANGUAGE_FILTER":
			LanguageController.saveLanguage(requireContext(), value);
			if (sFirstLevel) {
				refreshScaffale();
			} else {
				refreshSecondLevel();
			}
			break;
		default:
			new RefreshContentTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					StringUtils.isEmpty(value) ? 0 : 3);
			break;
		}
		// notify Edicola to refresh list
		DataHolder.mEdicolaProducts = null;
		DataHolder.sFiltreChanged = true;
	}

	/**
	 * Reads the relations of the current beacon and loads the first level for their filter codes;
	 * with no relations it writes nothing.
	 */
	private void handleBeaconFilter(Context context) {
		Log.d("----Beacon", DataHolder.sBeaconId);
		List<BeaconRelation> beaconRelations = BeaconController.getBeaconRelations(context, DataHolder.sBeaconId);
		if(beaconRelations != null && beaconRelations.size() > 0) {
			String filters = "";
			for (BeaconRelation relation : beaconRelations) {
				// Builds a quoted, comma-separated list; relations with codes A and B give
				// 'A','B', and the trailing comma is cut off below, leaving 'A','B'.
				filters += "'" + relation.getFilterCode() + "',";
			}
			DataHolder.mLibraryIssues = IssuesController
					.getLibraryLevel1Issues(context, filters.substring(0, filters.lastIndexOf(",")));
		}
	}
}
