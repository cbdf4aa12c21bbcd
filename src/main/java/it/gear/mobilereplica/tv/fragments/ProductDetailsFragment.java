/*
 * Shows a leanback details screen for one Issue taken from the launching intent's "Issue" extra,
 * with a full-width overview row, a row of related issues and a blurred window background.
 * onCreate builds the row adapter, then the overview row with its actions, then the related row,
 * and finally starts the background task. Action clicks either open the issue through
 * Utils.processIssue, start or cancel a DownloadTask, or delete the local file; each of these
 * paths ends in refreshContent or exitDownloadTask, which rebuild the action buttons from the
 * issue's render style and downloaded flag. Download progress is drawn into the description view
 * holder captured when the overview row is bound.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.DownloadTask;
import it.gear.mobilereplica.tasks.LoadRelatedIssueTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.TVDetailViewActivity;
import it.gear.mobilereplica.tv.presenter.AbstractDetailsDescriptionPresenter;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.IssueDetailsOverviewLogoPresenter;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.List;

import net.qiujuer.genius.graphics.Blur;

/**
 * Also receives related issues loaded in the background through onUpdateRelatedList and appends
 * them to the related row.
 */
public class ProductDetailsFragment extends DetailsSupportFragment implements Callbacks.UpdateRelatedIssue {

    /**
     * ACTION_MAIN is only used as a slot key in mActionsAdapter, holding one of PLAY, READ, START,
     * DOWNLOAD or CANCEL_DOWNLOAD as the action id; ACTION_DELETE is used both as its own slot key
     * and as its action id. SparseArrayObjectAdapter orders actions by key, so the main button
     * (key 0) is shown before delete (key 4).
     */
    private static final int ACTION_MAIN = 0;
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_READ = 2;
    private static final int ACTION_START = 3;
    private static final int ACTION_DELETE = 4;
    private static final int ACTION_DOWNLOAD = 5;
    private static final int ACTION_CANCEL_DOWNLOAD = 6;
    private Drawable mDefaultBackground;
    private DetailsOverviewRow mDetailsOverviewRow;
    private ArrayObjectAdapter mAdapter;
    private SparseArrayObjectAdapter mActionsAdapter;
    private Issue mSelectedIssue;
    private DownloadTask mDownloadTask;
    /**
     * Set only when DetailsDescriptionPresenter binds the overview row; until then it is null and
     * startDownload does nothing.
     */
    private AbstractDetailsDescriptionPresenter.ViewHolder mDetailsViewHolder;
    private ArrayObjectAdapter mRelatedListAdapter;
    private BackgroundTask mBackgroundTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here and set to true in onUpdateRelatedList, so other code can tell whether the
        // background related-issue load for this screen has finished.
        DataHolder.hasRelatedIssueFromLv2 = false;
        prepareBackgroundManager();

        mSelectedIssue = getActivity().getIntent().getParcelableExtra("Issue");

        // LoadRelatedIssueTask reports back through onUpdateRelatedList, which appends to the same
        // related adapter that setupRelatedListRow may create below.
        if (getActivity().getIntent().getBooleanExtra("Load_related_issues", false)) {
            //load related issues in the background
            new LoadRelatedIssueTask(getActivity(), DataHolder.relatedProduct, this, mSelectedIssue.getId()).execute();
        }

        // hasGlobalSearchIntent always returns false, so this block runs whether or not an Issue
        // extra was supplied. setupAdapter must run first because the later steps add rows to
        // mAdapter.
        if (mSelectedIssue != null || !hasGlobalSearchIntent()) {
            setupAdapter();
            setupDetailsOverviewRow();
            setupRelatedListRow();
            loadBackgroundIntoView();
            setOnItemViewClickedListener(new ItemViewClickedListener());

        }
    }

    @Override
    public void onStop() {
        // Stops the background blur; onPostExecute also checks isCancelled so a late result does
        // not replace the window background.
        mBackgroundTask.cancel(true);
        super.onStop();
    }

    /**
     * Returns true to consume the back key. An active DownloadTask is cancelled first; otherwise a
     * visible progress bar, which the processIssue path can show without any DownloadTask, only
     * triggers a warning toast and keeps the user on the screen.
     */
    public boolean onBackPressed() {
        if (mDownloadTask != null) {
            cancelDownload();
            return true;
        } else if (mDetailsViewHolder != null && mDetailsViewHolder.getProgressBar().getVisibility() == View.VISIBLE) {
            Toast.makeText(getActivity(), R.string.download_in_progess_warning, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void prepareBackgroundManager() {
        // Kept as the fallback window background when BackgroundTask yields no bitmap.
        mDefaultBackground = ContextCompat.getDrawable(getActivity(), R.drawable.default_background);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    private void loadBackgroundIntoView() {
        try {
            mBackgroundTask = new BackgroundTask();
            // Runs on the thread pool so the decode and blur do not queue behind other AsyncTasks
            // on the serial executor.
            mBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAdapter() {
        // Set detail background and style.
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
                new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter(), new IssueDetailsOverviewLogoPresenter());
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tv_details_view_background));
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);
        FullWidthDetailsOverviewSharedElementHelper helper = new FullWidthDetailsOverviewSharedElementHelper();
        // The same transition name is passed by ItemViewClickedListener, so a card image opened
        // from the related row animates into this screen's logo.
        helper.setSharedElementEnterTransition(getActivity(), "Issue_shared_element");
        detailsPresenter.setListener(helper);
        detailsPresenter.setParticipatingEntranceTransition(false);
        // Paired with startEntranceTransition in setupDetailsOverviewRow, which runs once the
        // overview row has its image.
        prepareEntranceTransition();

        detailsPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                onDetailsActionClicked(action);
            }
        });

        // Routes each row to its presenter by class: the overview row to detailsPresenter and
        // every related ListRow to a ListRowPresenter.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        mAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(mAdapter);
    }

    @Override
    protected void onSetDetailsOverviewRowStatus(FullWidthDetailsOverviewRowPresenter presenter, FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder, int adapterPosition, int selectedPosition, int selectedSubPosition) {
        // Chooses the overview row's layout from focus. For example, with the overview row at
        // adapter position 0, focus on the related row (position 1) gives STATE_HALF; focus on
        // sub-position 0 of the overview gives STATE_FULL; sub-position 1 gives STATE_HALF and
        // also runs handleEscapeDetail; any other case gives STATE_SMALL.
        if (selectedPosition > adapterPosition) {
            presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_HALF);
        } else if (selectedPosition == adapterPosition && selectedSubPosition == 1) {
            presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_HALF);
            handleEscapeDetail();
        } else if (selectedPosition == adapterPosition && selectedSubPosition == 0) {
            presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_FULL);
        } else {
            presenter.setState(viewHolder, FullWidthDetailsOverviewRowPresenter.STATE_SMALL);
        }
    }

    /**
     * Toggled by handleEscapeDetail so consecutive calls alternate between its two branches.
     */
    boolean down = true;

    /**
     * On the first call it moves selection to position 2 and flips the flag. On the next call it
     * moves to 2 again and posts a jump back to position 0 a millisecond later, so the reset runs
     * after the current selection change completes, then flips the flag back.
     */
    private void handleEscapeDetail() {
        if (down) {
            setSelectedPosition(2, false);
            down = false;
        } else {
            setSelectedPosition(2, false);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setSelectedPosition(0, false);

                }
            }, 1);
            down = true;
        }

    }

    private void setupDetailsOverviewRow() {
        mDetailsOverviewRow = new DetailsOverviewRow(mSelectedIssue);


        // The cover is raw image bytes on the Issue; without them the drawable placeholder is
        // shown.
        if (mSelectedIssue.getCover() != null) {
            mDetailsOverviewRow.setImageBitmap(getActivity(), BitmapFactory.decodeByteArray(mSelectedIssue.getCover(), 0, mSelectedIssue.getCover().length));
        } else {
            mDetailsOverviewRow.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.place_holder));
        }
        startEntranceTransition();


        // Both label methods write into this adapter, so it must exist before they run and before
        // it is attached to the row.
        mActionsAdapter = new SparseArrayObjectAdapter();
        setupMainActionLabel();
        setupSecondActionLabel();

        mDetailsOverviewRow.setActionsAdapter(mActionsAdapter);
        mAdapter.add(mDetailsOverviewRow);
    }

    private void setupRelatedListRow() {
        String subcategories[] = {getString(R.string.related_documents)};
        // "Source" defaults to true, meaning the screen shows a product; related items opened from
        // this screen are launched with false.
        boolean success = onloadRelatedList(getActivity().getIntent().getBooleanExtra("Source", true));
        // The row is added only when the synchronous lookup found items; otherwise
        // onUpdateRelatedList may add it later.
        if (success) {
            HeaderItem header = new HeaderItem(0, subcategories[0]);
            mAdapter.add(new ListRow(header, mRelatedListAdapter));
        }
    }

    /**
     * Products look up related products by category and product code; issues look up related
     * issues by product code and issue id. The DataHolder flag records whether anything was found,
     * and the adapter is created only on success, which onUpdateRelatedList relies on to know
     * whether a row already exists.
     */
    private boolean onloadRelatedList(boolean isProduct) {

        List<Issue> relatedIssueList = null;
        if (isProduct) {
            relatedIssueList = IssuesController.getRelatedProducts(mSelectedIssue.getCategory(), mSelectedIssue.getProdCode());
        } else {
            relatedIssueList = IssuesController.getRelatedIssues(mSelectedIssue.getProdCode(), mSelectedIssue.getId());
        }
        if (relatedIssueList != null && relatedIssueList.size() > 0) {
            DataHolder.hasRelatedIssueFromCategory = true;

            mRelatedListAdapter = new ArrayObjectAdapter(new CardPresenter(null));

            for (Issue issue : relatedIssueList) {
                mRelatedListAdapter.add(issue);
            }
            return true;
        } else {
            DataHolder.hasRelatedIssueFromCategory = false;
            return false;
        }
    }

    /**
     * A null or empty list adds nothing but still marks the background load as done.
     */
    @Override
    public void onUpdateRelatedList(List<Issue> updateList) {
        if (updateList != null && updateList.size() > 0) {
            boolean notifyAdded = false;
            // A null adapter means setupRelatedListRow added no row, so a new row is created and
            // added here; otherwise the existing row already shows this adapter and only needs a
            // change notification.
            if (this.mRelatedListAdapter == null) {
                this.mRelatedListAdapter = new ArrayObjectAdapter(new CardPresenter(null));
                notifyAdded = true;
            }

            for (Issue issue : updateList) {
                this.mRelatedListAdapter.add(issue);
            }

            if (notifyAdded) {
                String subcategories[] = {getString(R.string.related_documents)};
                HeaderItem header = new HeaderItem(0, subcategories[0]);
                mAdapter.add(new ListRow(header, mRelatedListAdapter));
            } else {
                refreshRelatedList();
            }
        }
        DataHolder.hasRelatedIssueFromLv2 = true;
    }

    /**
     * Sends a range-changed notification for every item of every related row. The cast holds
     * because each ListRow in mAdapter is built with an ArrayObjectAdapter.
     */
    private void refreshRelatedList() {
        for (int i = 0; i < mAdapter.size(); i++) {
            // the details overview row is not a list row
            if (!(mAdapter.get(i) instanceof ListRow)) {
                continue;
            }
            ListRow listRow = (ListRow) mAdapter.get(i);
            ArrayObjectAdapter arrayObjectAdapter = (ArrayObjectAdapter) listRow.getAdapter();
            if (arrayObjectAdapter.size() > 0) {
                arrayObjectAdapter.notifyArrayItemRangeChanged(0, arrayObjectAdapter.size());
            }
        }
    }

    private void updateIssueDetails(AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, Issue issue) {
        viewHolder.getTitle().setText(issue.getIssueTitle());
        viewHolder.getSubtitle().setVisibility(View.GONE);
        String content = issue.getDescription();
        // A description stored as the literal text "null" is shown as empty, just like a null or
        // empty one.
        viewHolder.getBody().setText(TextUtils.isEmpty(content) || content.equals("null") ? "" : content);
    }

    /**
     * Picks the main button from render style and downloaded state: stream modes get PLAY, WEBAPP
     * gets START, a downloaded item gets READ (labelled "play" for VIDEO and "read" otherwise),
     * and anything else gets DOWNLOAD. For example, a VIDEO issue not yet downloaded that is not
     * in STREAM_MODE shows "download".
     */
    private void setupMainActionLabel() {

        if (MRConstants.STREAM_MODE.contains(mSelectedIssue.getRenderStyle())) {
            mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_PLAY, getString(R.string.play)));
        } else if (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.WEBAPP) {
            mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_START, getString(R.string.start)));
        } else {
            if (mSelectedIssue.isAlreadyDownloaded()) {
                if (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.VIDEO) {
                    mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_READ, getString(R.string.play)));
                } else {
                    mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_READ, getString(R.string.read)));
                }
            } else {
                mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_DOWNLOAD, getString(R.string.download)));
            }
        }
    }

    private void setupSecondActionLabel() {
        // Cleared first so a delete button left from an earlier state disappears when the item is
        // no longer deletable.
        mActionsAdapter.clear(ACTION_DELETE);
        // Delete is offered for WEBAPP, or for a downloaded item that is VIDEO or not a stream
        // mode. A downloaded VIDEO issue therefore keeps delete even if VIDEO belongs to
        // STREAM_MODE, while any other downloaded stream-mode item does not.
        if (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.WEBAPP || (mSelectedIssue.isAlreadyDownloaded() && (mSelectedIssue.getRenderStyle() == MRConstants.RenderStyle.VIDEO || !MRConstants.STREAM_MODE.contains(mSelectedIssue.getRenderStyle())))) {
            mActionsAdapter.set(ACTION_DELETE, new Action(ACTION_DELETE, getString(R.string.button_delete)));
        }
    }

    private void onDetailsActionClicked(Action action) {
        // These three ids share one path: processIssue opens the item, and the first listener
        // handles a newer version having been fetched.
        if (action.getId() == ACTION_PLAY || action.getId() == ACTION_START || action.getId() == ACTION_READ) {
            Utils.processIssue(getActivity(), mSelectedIssue, false, new Callbacks.IssueVersionUpdateListener() {
                @Override
                public void onIssueVersionUpdated(int filetype, int fileSize, String title, byte[] fileUriPath, Bitmap pdfBitmap, String hash) {
                    // Re-reads the stored issue by id so the cover and text reflect the updated
                    // version; the result may be null, hence the checks below.
                    mSelectedIssue = PDFController.getInstance().getIssueInfo(getActivity(), mSelectedIssue.getId());
                    if (mSelectedIssue != null && mSelectedIssue.getCover() != null) {
                        mDetailsOverviewRow.setImageBitmap(getActivity(), BitmapFactory.decodeByteArray(mSelectedIssue.getCover(), 0, mSelectedIssue.getCover().length));
                    }
                    if (mDetailsViewHolder != null && mSelectedIssue != null)
                        updateIssueDetails(mDetailsViewHolder, mSelectedIssue);
                    refreshContent(true);
                }
            }, new Callbacks.DownloadProgressListener() {
                @Override
                public void onProgressUpdate(int progressValue, int progressInPercent, String message, String mTag) {
                    try {
                        if (mDetailsViewHolder != null) {
                            mDetailsViewHolder.getDownloadInfo().setVisibility(View.VISIBLE);
                            mDetailsViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                            mDetailsViewHolder.getProgressBar().setProgress(progressInPercent);
                            mDetailsViewHolder.getPercent().setText(progressInPercent + "%");
                            // message carries the total size as a decimal string; a non-numeric
                            // value throws and is caught below, leaving the size text unchanged.
                            String currentSize = Common.formatFileSize(getActivity(), progressValue);
                            String maxSize = Common.formatFileSize(getActivity(), Long.valueOf(message));
                            mDetailsViewHolder.getSize().setText(getString(R.string.download_rate, currentSize, maxSize));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onProgressFinished(int errorCode, String message, boolean isVideo, String originalFileName) {
                    try {
                        if (mDetailsViewHolder != null) {
                            mDetailsViewHolder.getDownloadInfo().setVisibility(View.GONE);
                            mDetailsViewHolder.getProgressBar().setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            });
        } else if (action.getId() == ACTION_DOWNLOAD) {
            // Download starts only when the fragment is attached and the user is not expired;
            // otherwise the click is ignored.
            if (getActivity() != null && !MobileReplicaController.isUserExpired(getActivity())) {
                startDownload();
            }
        } else if (action.getId() == ACTION_CANCEL_DOWNLOAD) {
            cancelDownload();
        } else if (action.getId() == ACTION_DELETE) {
            // The dialog reports its answer through a static listener in Callbacks, registered
            // right after the dialog is shown.
            Utils.showDialog(getActivity(), getString(R.string.dialog_title), getString(R.string.pdf_deletion_confirm), getString(R.string.button_delete), getString(R.string.button_cancel));
            Callbacks.setDialogListener(new Callbacks.DialogListener() {
                @Override
                public void onPositive() {
                    // After deletion the issue is marked not downloaded, so the main button
                    // returns to DOWNLOAD or the stream action.
                    PDFController.getInstance().deletePdf(getActivity(), mSelectedIssue.getPdfFileName(), mSelectedIssue.getId(), true);
                    refreshContent(false);
                }

                @Override
                public void onNegative() {

                }
            });

        }
    }

    private void startDownload() {
        try {
            // When offline an error fragment is shown in the rows dock and no task is created.
            if (!SettingsController.isOnline(getActivity())) {
                Utils.showErrorFragment(getActivity(), getString(R.string.connectivity_error_message), null, R.id.details_rows_dock);
            } else if (mDetailsViewHolder != null) {
                // The main slot switches to a cancel action while downloading; cancelDownload or a
                // later refresh restores the normal label.
                mActionsAdapter.set(ACTION_MAIN, new Action(ACTION_CANCEL_DOWNLOAD, getString(R.string.button_cancel)));
                mDetailsViewHolder.getDownloadInfo().setVisibility(View.VISIBLE);
                mDetailsViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                mDetailsViewHolder.getSize().setText(getString(R.string.pb_download_text));
                boolean isProduct = getActivity().getIntent().getBooleanExtra("Source", true);
                String relatedIssueUrl = getActivity().getIntent().getStringExtra("IssuesUrl");
                Callbacks.EventListener listener = new Callbacks.EventListener() {
                    @Override
                    public void onSucess(Object objectValue) {
                        // The task returns the updated Issue, which replaces the current one
                        // before the labels are rebuilt as downloaded.
                        mSelectedIssue = (Issue) objectValue;
                        refreshContent(true);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Utils.showErrorFragment(getActivity(), errorMessage, null, R.id.details_rows_dock);
                        // Hides the progress views, rebuilds the labels and clears mDownloadTask.
                        cancelDownload();
                    }
                };
                mDownloadTask = new DownloadTask();
                mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity(), isProduct, mSelectedIssue, relatedIssueUrl,listener,new Callbacks.DownloadProgressListener() {
                            @Override
                            public void onProgressUpdate(int progressValue, int progressInPercent, String message, String originalFileName) {
                                try {
                                    // Unlike the processIssue listener, this one does not check
                                    // mDetailsViewHolder; startDownload only reaches this point
                                    // when it was non-null.
                                    mDetailsViewHolder.getProgressBar().setProgress(progressInPercent);
                                    mDetailsViewHolder.getPercent().setText(progressInPercent + "%");
                                    String currentSize = Common.formatFileSize(getActivity(), progressValue);
                                    String maxSize = Common.formatFileSize(getActivity(), Long.valueOf(message));
                                    mDetailsViewHolder.getSize().setText(getString(R.string.download_rate, currentSize, maxSize));
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            }

                            @Override
                            public void onProgressFinished(int errorCode, String message, boolean isVideo, String originalFileName) {
                                // Called for any error code; the success or failure itself is
                                // reported through the EventListener above.
                                exitDownloadTask();
                            }
                        },
                        !isProduct ? 3 : 1
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips the local downloaded flag, rebuilds both buttons, then reloads the product or issue
     * list chosen by the "Source" extra and notifies other fragments so their lists match. Any
     * exception is swallowed, so a failing refresh leaves the previous state.
     */
    private void refreshContent(boolean hasDownloaded) {
        try {
            mSelectedIssue.setAlreadyDownloaded(hasDownloaded);
            setupMainActionLabel();
            setupSecondActionLabel();

            if (getActivity().getIntent().getBooleanExtra("Source", true)) {
                IssuesController.updateProducts(getActivity());
            } else {
                IssuesController.updateIssues(getActivity());
            }
            Callbacks.notifyFragment();
        } catch (Exception e) {
            e.getMessage();
        }

    }

    private boolean hasGlobalSearchIntent() {
        return false;
    }


    /**
     * Opens the tapped related issue in a new details activity, always with Source false, so that
     * screen treats it as an issue when loading its own related list.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Issue) {
                Issue relatedIssue = (Issue) item;
                Intent intent = new Intent(getActivity(), TVDetailViewActivity.class);
                intent.putExtra("Issue", (Parcelable) relatedIssue);
                intent.putExtra("Source", false);
                Bundle bundle =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                ((ImageCardView) itemViewHolder.view).getMainImageView(),
                                "Issue_shared_element").toBundle();
                startActivity(intent, bundle);
            }

        }
    }

    private class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

        @Override
        protected void onBindDescription(AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, Object item) {
            Issue mIssue = (Issue) item;
            if (mIssue != null) {
                updateIssueDetails(viewHolder, mIssue);
            }
            // Captured on every bind so download and progress code can reach the title, progress
            // bar and size views of the overview row.
            mDetailsViewHolder = viewHolder;
        }

    }

    private final class BackgroundTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                Bitmap bitmap = null;
                // Uses stored background bytes when present; otherwise downloads the image from
                // the base URL plus the issue's background path, passing an MD5 of the last issue
                // hash joined with the PDF file name as the third argument.
                if (mSelectedIssue.getBackground() != null) {
                    bitmap = BitmapFactory.decodeByteArray(mSelectedIssue.getBackground(), 0, mSelectedIssue.getBackground().length);
                } else {
                    String coverUrl = DataHolder.mBaseUrl + mSelectedIssue.getBackgroundUrl();
                    bitmap = MobileReplicaController.getNewInstance().downloadIssueCover(getActivity(), coverUrl, Common.md5(mSelectedIssue.getLastIssueHash() + mSelectedIssue.getPdfFileName()));
                    if (bitmap == null) {
                        // When the download yields nothing, the cover is redrawn onto a white
                        // canvas of the same size and config, so transparent areas become white
                        // before blurring.
                        Bitmap tempBitmap = BitmapFactory.decodeByteArray(mSelectedIssue.getCover(), 0, mSelectedIssue.getCover().length);
                        bitmap = Bitmap.createBitmap(tempBitmap.getWidth(), tempBitmap.getHeight(), tempBitmap.getConfig());
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.WHITE);
                        canvas.drawBitmap(tempBitmap, 0, 0, null);
                    }
                }
                // Checked after the slow decode or download and before the blur, so a cancelled
                // task skips the blur and returns null.
                if (isCancelled()) {
                    return null;
                }
                // Stack blur with radius 30; any failure in this method returns null, which
                // onPostExecute turns into the default background.
                return Blur.onStackBlurClip(bitmap, 30);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap blurredBitmap) {
            try {
                if (!isCancelled()) {
                    if (blurredBitmap != null) {
                        getActivity().getWindow().setBackgroundDrawable(
                                new BitmapDrawable(getResources(), blurredBitmap));
                    } else {
                        getActivity().getWindow().setBackgroundDrawable(mDefaultBackground);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no DownloadTask is running. The labels are rebuilt from the unchanged
     * downloaded flag, which replaces the cancel button with the previous main action.
     */
    private void cancelDownload() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            setupMainActionLabel();
            setupSecondActionLabel();
            Toast.makeText(getActivity(), R.string.cancel_download, Toast.LENGTH_SHORT).show();
            exitDownloadTask();
        }
    }

    private void exitDownloadTask() {
        mDetailsViewHolder.getDownloadInfo().setVisibility(View.GONE);
        mDetailsViewHolder.getProgressBar().setVisibility(View.GONE);
        // Clearing the reference makes onBackPressed stop cancelling and lets cancelDownload
        // become a no-op until the next download.
        mDownloadTask = null;
    }
}
