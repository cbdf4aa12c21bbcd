package it.gear.mobilereplica.mobile.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.gear.inappmanager.PurchaseManager;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.AbstractProduct.DetailStatus;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.StoreInfo;
import it.gear.mobilereplica.tasks.CheckIssueVersionTask;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.tasks.HandlePurchaseTask;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel2Task;
import it.gear.mobilereplica.tasks.RetrieveIssueDetailsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Callbacks.DownloadProgressListener;
import it.gear.mobilereplica.utils.Callbacks.IssueVersionUpdateListener;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.MRConstants.RenderStyle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the loading, error, issue-info and download callbacks, the purchase-flow result and
 * the background-image result. Each of these touches views directly, so callers must deliver them
 * on the main thread.
 */
public class EdicolaFragment extends Fragment
        implements	Callbacks.EdicolaListener,
        PurchaseManager.PurchaseProcedureListener,
        Callbacks.DownloadBackgroundImageListener {

    /**
     * Holder this fragment's view is placed in, captured from getView().getParent() in onStart.
     * Level switches replace its children directly with the level-one swipe layout or the
     * level-two parent layout, instead of going through fragment transactions.
     */
    private FrameLayout fragmentLayout;
    /**
     * True while the product grid is shown and false while one product's issue grid is shown.
     * Because it is public, it can be set before onAttach, which reads it to choose between
     * updateDataToShow and updateDetailDataToShow.
     */
    public boolean firstLevel = true;
    /**
     * Set by applyCategoryFilter. When the reloaded issue list then comes back empty,
     * updateDetailDataToShow shows a dialog whose button presses back, instead of quietly falling
     * back to the product backup.
     */
    public boolean reloadOnBack = false;

    // First level ////////////////////////////////////////////
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Product list of the first level, read from DataHolder.mEdicolaProducts. Index i here matches
     * index i of issuesCovers and needToDownloadCover. Setting it to null makes updateScreenData
     * call renewSession for a reload.
     */
    private Vector<Product> products;
    private TextView warning;
    /**
     * Decoded cover bitmaps, one per product at the same index, built by initCovers. An entry
     * holds the placeholder bitmap until onCoverTaskCompleted, or a version check in processIssue,
     * replaces it.
     */
    private Vector<Bitmap> issuesCovers;
    /**
     * Per-product flag matching issuesCovers. While true, the cell shows the rotating spinner; it
     * turns false once a cover, or the error cover, is stored.
     */
    private Vector<Boolean> needToDownloadCover;
    /**
     * Product code of the last download, preview or purchase click. startPurchaseProcedure finds
     * the product by it, and startDownloadProcess compares it with the level-one download entries
     * to skip a product that is already downloading.
     */
    private String mPurchaseProdCode;
    /**
     * Purchase URL of the first StoreInfo of the product being bought, saved before the purchase
     * flow so that onPurchaseFlowFinished can pass it to HandlePurchaseTask.
     */
    private String mPurchaseProdUrl;
    /**
     * Time in milliseconds when processIssue last started opening an issue. A call with
     * updateImage set that arrives less than 6000 ms later is ignored.
     */
    private long lastPDFShownTime = 0;
    private ImageAdapter mGridAdapterLevel1;
    /**
     * Placeholder and error covers are decoded again on every initCovers call. mErrorCover stands
     * in for any cover that failed to download, on both levels, and setImagesToShow never recycles
     * it.
     */
    private Bitmap mPlaceholderCover;
    private Bitmap mErrorCover;
    private GridView mEdicolaGridLevel1;
    /**
     * Set when a click stops a refresh that DataHolder.stopRefresh allows to be stopped.
     * onEdicolaLoaded then keeps the current products and issues instead of clearing them.
     */
    private boolean taskCanceled = false;

    // Second level ////////////////////////////////////////////
    private FrameLayout mParentLayout;
    /**
     * Adapter and grid of the second level, created by initLayout, which resetFragmentVariables
     * calls when it swaps the level-two layout into the holder.
     */
    private Level2ImageAdapter mGridAdapterLevel2;
    private GridView mEdicolaGridLevel2;
    /**
     * Background image view of the level-two layout. resetFragmentVariables fills it from
     * mBackgroundImage when one is set.
     */
    private ImageView mBackgroundView;
    /**
     * Downloads running on the issue grid, matched to cells by issue position.
     * updateDetailDataToShow recreates this vector empty every time it rebuilds the level.
     */
    private Vector<DownloadProgressInfo> mLevel2DownloadProgressInfoList;
    private AbsListView.OnScrollListener onScrollListener;

    /**
     * Per-issue cover URL, built from DataHolder.mBaseUrl plus the issue's image URL, or the
     * marker "NoLoad" when the cover bytes were already present. handleItemClickAction clears an
     * issue's cover when its entry contains "NoLoad--Error".
     */
    private String[] imageUrls;
    /**
     * Per-issue title and date text joined by a newline. Its size is the real issue count that the
     * level-two page count grows towards.
     */
    private Vector<String> imagesTitles;
    /**
     * Per-issue flag holding the inverse of isAlreadyDownloaded: true means the issue is not on
     * the device yet.
     */
    private Vector<Boolean> downloaded;
    /**
     * Per-issue flag, true while the placeholder cover is shown and the spinner should turn. It is
     * cleared when a real or error cover arrives or a bitmap is found on the issue.
     */
    private Vector<Boolean> showIcon;
    private Vector<String> fileNames;
    /**
     * Cover bitmaps of the issue grid, one per issue. setImagesToShow(null) recycles them, except
     * the shared error cover, before dropping the vector.
     */
    private Vector<Bitmap> imagesToShow;
    /**
     * Issues of the product opened on the second level, copied from DataHolder.issues. Index i of
     * every per-issue vector above refers to issues[i].
     */
    private Issue[] issues;
    /**
     * Page size of the issue grid. The cell count starts at this value and grows by it each time
     * the last counted cell is bound. updateDetailDataToShow lowers it to 6 on phones whose
     * diagonal is under 6.5 inches.
     */
    private int gridVisibleThreshold = 12;
    /**
     * Number of cells the issue grid reports, kept between 0 and the size of imagesTitles by the
     * paging step in Level2ImageAdapter.getView.
     */
    private int itemsCount = 0;

    /**
     * Chooses the large or the small spinner drawable. Together with mDiagonalInch, it also
     * chooses the title format and page size of the second level.
     */
    private boolean mTabletMode = true;

    // general - needed by both levels
    private Vector<DownloadProgressInfo> mLevel1DownloadProgressInfoList;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Screen diagonal in inches: the pixel diagonal divided by densityDpi. For example, 1080x1920
     * at 480 dpi gives sqrt(1166400 + 3686400), about 2203 px, or about 4.6 inches.
     */
    private double mDiagonalInch;

    /**
     * Level-two background. resetFragmentVariables shows the image when one is set and otherwise
     * parses the color string. updateBackgroundImage always clears the color.
     */
    private Bitmap mBackgroundImage;
    private String mBackgroundColor;
    /**
     * Static, so the last product title is shared across instances. updateScreenTitle keeps it
     * when the issue array is empty.
     */
    private static String sTitle;

    /**
     * Receives collection download and cancel requests. It must be set before either dialog in
     * this class is confirmed, because those dialogs call it directly.
     */
    private EdicolaFragmentListener mEdicolaFragmentListener;

    public void setEdicolaFragmentListener(EdicolaFragmentListener mEdicolaFragmentListener) {
        this.mEdicolaFragmentListener = mEdicolaFragmentListener;
    }

    @Override
    public void onAttach(Context context) {
        // Metrics are taken again at every attach, because density and size can differ from the
        // last time.
        super.onAttach(context);

        mDisplayMetrics = getResources().getDisplayMetrics();
        mTabletMode = Common.isTablet(context);
        double diagonal = Math.sqrt((mDisplayMetrics.widthPixels * mDisplayMetrics.widthPixels) + (mDisplayMetrics.heightPixels * mDisplayMetrics.heightPixels));
        mDiagonalInch = diagonal / (double) mDisplayMetrics.densityDpi;

        // The level to load is fixed by firstLevel at attach time. Views may not exist yet, so the
        // loaders check the holder and the layouts before touching them.
        if (firstLevel) {
            updateDataToShow();
        } else {
            updateDetailDataToShow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first level supplies its own view. The second level returns the superclass
        // result, and its grid is added to fragmentLayout later by resetFragmentVariables.
        if (firstLevel) {
            initEdicolaLayout(inflater);
            return mSwipeRefreshLayout;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Refreshes data and title first. Any exception is swallowed, so a failure here leaves
            // fragmentLayout unchanged.
            updateScreenData();
            // The holder is re-read on every start on the second level, and only on the first
            // start on the first level, so it follows the parent the view is actually attached to.
            if ((fragmentLayout == null || !firstLevel) && getView() != null) {
                if (getView().getParent() != null)
                    fragmentLayout = (FrameLayout) getView().getParent();
            }
        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels all queued detail and cover tasks, so that nothing updates the grid while the
        // fragment is stopped. onResume queues them again.
        stopBackgroundTaskQueue();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A purchase requested elsewhere through DataHolder.mStartPurchaseProcedures runs once
        // here, and the flag is then cleared so it does not repeat on the next resume.
        if (DataHolder.mStartPurchaseProcedures) {
            startPurchaseProcedure();
            DataHolder.mStartPurchaseProcedures = false;
        }

        // Refills the task queue for whichever grid is current, from its visible range.
        startBackgroundTaskQueue();
    }

    @Override
    public void onDestroy() {
        // Clears the shared search filter so that later loads are not filtered by the search of
        // this instance.
        DataHolder.mSearchFilter = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (fragmentLayout != null) {
            // only this fragment's views: the next section's view may already be in the holder
            fragmentLayout.removeView(mSwipeRefreshLayout);
            fragmentLayout.removeView(mParentLayout);
            // Nulling the swipe layout makes the next initEdicolaLayout inflate a fresh one.
            // Reusing a view that still had a parent would make addView throw.
            mSwipeRefreshLayout = null;
            fragmentLayout = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Level one keeps its swipe layout instance, rewires it through initEdicolaLayout and adds
        // it back. Level two clears the holder and lets resetFragmentVariables measure the screen
        // again and inflate the issue grid anew.
        if (firstLevel) {
            // A running refresh indicator is stopped first, because the layout around it is
            // rebuilt.
            if (isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
            if (fragmentLayout != null)
                fragmentLayout.removeAllViews();
            if (getActivity() != null)
                initEdicolaLayout(getActivity().getLayoutInflater());
            if (fragmentLayout != null)
                fragmentLayout.addView(mSwipeRefreshLayout);
        } else {
            if (fragmentLayout != null)
                fragmentLayout.removeAllViews();
            // The rebuilt level-two grid starts empty here. Its data vectors are kept, so the next
            // adapter notify shows the same issues.
            resetFragmentVariables();
        }

        updateScreenTitle();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK returns early, so only other result codes reach the superclass. A
        // RESULT_OK carrying the boolean extra REFRESH set to true also reloads the first level.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (data != null) {
                    boolean refresh = data.getBooleanExtra("REFRESH", false);
                    if (refresh)
                        onRefreshEdicola(false, null);
                }
                return;
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True while either level lists a download. Refresh, search, filters and opening a multi-issue
     * product all check it and refuse with a warning while it is true.
     */
    public boolean checkDownloadInProgress() {
        return (mLevel1DownloadProgressInfoList != null && mLevel1DownloadProgressInfoList.size() > 0) ||
                (mLevel2DownloadProgressInfoList != null && mLevel2DownloadProgressInfoList.size() > 0);
    }

    /**
     * Shows the first level from DataHolder.mEdicolaProducts. An empty list shows a warning text
     * instead. Otherwise covers are decoded on a pool thread under a modal progress dialog, and
     * then the grid is redrawn and the task queue refilled.
     */
    public void updateDataToShow() {
        try {
            firstLevel = true;
            // Tasks queued for the previous list are cancelled before the list is replaced, and
            // the level-two background is cleared.
            stopBackgroundTaskQueue();
            updateBackgroundImage(null);

            if (getActivity() == null) {
                return;
            }

            products = DataHolder.mEdicolaProducts;
            if (products == null || products.size() < 1) { // handle empty edicola
                // A non-empty DataHolder.sBeaconId always selects the filter message. Without it,
                // a DataHolder flag chooses between the two empty-list texts.
                String showErrorMessage = DataHolder.mShowGoogleError ? getString(R.string.edicola_empty_google_warning) : getString(R.string.edicola_empty_warning);
                String errorMessage = StringUtils.isNotEmpty(DataHolder.sBeaconId) ? getString(R.string.edicola_empty_filter_warning) : showErrorMessage;
                showErrorInEdicola(errorMessage, false);
                if (isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
                // Releases any orientation lock that onRefreshEdicola may have set, so the empty
                // screen can rotate again.
                if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                getActivity().setTitle(R.string.edicola_title);
                getActivity().invalidateOptionsMenu();
                return;
            }

            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.getVisibility() == View.GONE) {
                mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            }
            // The warning text and the retry button belong to the activity layout, not to this
            // fragment, so they are looked up through getActivity().
            warning = (TextView)getActivity().findViewById(R.id.empty_message);
            if (warning != null) {
                warning.setVisibility(View.GONE);
                getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
            }

            // Created once and kept across reloads, so downloads that are still running stay
            // tracked after the list is refreshed.
            if (mLevel1DownloadProgressInfoList == null) {
                mLevel1DownloadProgressInfoList = new Vector<DownloadProgressInfo>();
            }

            new AsyncTask <Void, Void, Void>(){
                ProgressDialog mProgressDialog;

                @Override
                protected void onPreExecute() {
                    try {
                        // Indeterminate and not cancelable, so the user cannot interact with the
                        // grid while covers are decoded.
                        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_wait_message), true, false);

                        // The holder is rebuilt when it is empty, or when its first child is a
                        // FrameLayout (the type of the level-two parent) or a LinearLayout. In
                        // both cases the swipe grid takes the place of whatever was showing.
                        if (fragmentLayout != null && ((fragmentLayout.getChildCount() > 0 &&
                                (fragmentLayout.getChildAt(0) instanceof FrameLayout || fragmentLayout.getChildAt(0) instanceof LinearLayout))
                                || fragmentLayout.getChildCount() == 0)) {
                            fragmentLayout.removeAllViews();
                            initEdicolaLayout(getActivity().getLayoutInflater());
                            fragmentLayout.addView(mSwipeRefreshLayout);
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the main thread, so products must not be replaced until
                    // onPostExecute runs.
                    initCovers();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        // Runs on the main thread after decoding, so the adapter sees complete
                        // cover vectors when it is notified.
                        updateScreenData();

                        if (mGridAdapterLevel1 != null) mGridAdapterLevel1.notifyDataSetChanged();
                        mProgressDialog.dismiss();
                        if (isRefreshing())
                            mSwipeRefreshLayout.setRefreshing(false);

                        // Orientation is released 500 ms later, unless the activity reports its
                        // main case view as shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null && !(((MobileReplicaActivity)getActivity()).isMainCaseViewShown())) {
                                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        }, 500);
                        // Queued only after the grid has been notified, so the visible range it
                        // reads belongs to the new list.
                        startBackgroundTaskQueue();
                    } catch (Exception exc) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        exc.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Fills issuesCovers and needToDownloadCover in product order, one entry per product. A
     * product without cover bytes whose details are a placeholder or complete gets the placeholder
     * bitmap and the spinner flag. Every other product gets its stored bytes decoded and no
     * spinner.
     */
    private void initCovers() {
        try {
            needToDownloadCover = new Vector<Boolean>();
            issuesCovers = new Vector<Bitmap>();
            mPlaceholderCover = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder);
            mErrorCover = BitmapFactory.decodeResource(getResources(), R.drawable.error_cover);
            for (int i = 0; i < products.size(); i++) {
                byte[] coverResult = products.get(i).getCover();
                if (coverResult == null && products.get(i).getDetailStatus() == DetailStatus.PLACEHOLDER) {
                    issuesCovers.add(mPlaceholderCover);
                    needToDownloadCover.add(true);
                } else if (coverResult == null && products.get(i).getDetailStatus() == DetailStatus.COMPLETE) {
                    issuesCovers.add(mPlaceholderCover);
                    needToDownloadCover.add(true);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(coverResult, 0, coverResult.length);
                    issuesCovers.add(bitmap);
                    needToDownloadCover.add(false);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void stopBackgroundTaskQueue() {
        // Cancels every queued task of the shared pool manager, for both levels, since the manager
        // keeps no per-level queues here.
        EdicolaThreadPoolManager.getInstance().cancelAllTasks();
    }

    /**
     * Queues work for the current level. Each visible cell gets a priority-1 detail task if it is
     * a placeholder, or a priority-1 cover task if its details are complete but it has no cover.
     * Each placeholder that is not visible gets a priority-2 detail task. Covers of cells that are
     * not visible are not queued here.
     */
    private void startBackgroundTaskQueue() {
        if (firstLevel) {
            if (products != null) {
                // Before the grid has children, the last visible position is one less than the
                // first, so the loop queues nothing as visible and every placeholder goes in at
                // priority 2. With positions 3 to 8 visible, six cells are checked.
                int firstVisiblePosition = mEdicolaGridLevel1.getFirstVisiblePosition();
                int lastVisiblePosition = mEdicolaGridLevel1.getLastVisiblePosition();
                List<Product> visiblePositionItems = new ArrayList<>();
                for (int i = firstVisiblePosition; i < lastVisiblePosition + 1; i++) {
                    Product item = (Product) mGridAdapterLevel1.getItem(i);
                    visiblePositionItems.add(item);
                    if (item.getDetailStatus() == DetailStatus.PLACEHOLDER) {
                        EdicolaThreadPoolManager.getInstance().addProductDetailDownloadTask(item, getContext(), 1);
                    }
                    if (item.getDetailStatus() == DetailStatus.COMPLETE && item.getCover() == null) {
                        // A product with its own cover uses its own URL and file name; otherwise
                        // those of its last issue are used.
                        String imageUrl = item.hasCustomCover() ? item.getImageUrl() : item.getLastIssue().getImageUrl();
                        String coverFileName = item.hasCustomCover() ? item.getCoverFileName() : item.getLastIssue().getCoverFileName();
                        EdicolaThreadPoolManager.getInstance().addCoverDownloadTask(imageUrl, coverFileName, item, getContext(), 1);
                    }
                }

                // A copy is taken so that removeAll does not change the shared list. Removal
                // relies on Product.equals.
                List<Product> productsCopy = new ArrayList<>(products);
                productsCopy.removeAll(visiblePositionItems);

                for (Product product : productsCopy) {
                    if (product.getDetailStatus() == DetailStatus.PLACEHOLDER) {
                        EdicolaThreadPoolManager.getInstance().addProductDetailDownloadTask(product, getContext(), 2);
                    }
                }
            }
        }

        if (!firstLevel) {
            if (issues != null) {
                int firstVisiblePosition = mEdicolaGridLevel2.getFirstVisiblePosition();
                int lastVisiblePosition = mEdicolaGridLevel2.getLastVisiblePosition();
                List<Issue> visiblePositionItems = new ArrayList<>();
                for (int i = firstVisiblePosition; i < lastVisiblePosition + 1; i++) {
                    Issue item = issues[i];
                    visiblePositionItems.add(item);
                    if (item.getDetailStatus() == DetailStatus.PLACEHOLDER) {
                        EdicolaThreadPoolManager.getInstance().addIssueDetailDownloadTask(item, getContext(), 1);
                    }
                    if (item.getDetailStatus() == DetailStatus.COMPLETE && item.getCover() == null) {
                        EdicolaThreadPoolManager.getInstance().addCoverDownloadTask(item.getImageUrl(), item.getCoverFileName(), item, getContext(), 1);
                    }
                }

                // Arrays.asList is fixed-size, so it is copied into an ArrayList before removeAll.
                List<Issue> issuesCopy = new ArrayList<>(Arrays.asList(issues));
                issuesCopy.removeAll(visiblePositionItems);

                for (Issue issue : issuesCopy) {
                    if (issue.getDetailStatus() == DetailStatus.PLACEHOLDER) {
                        EdicolaThreadPoolManager.getInstance().addIssueDetailDownloadTask(issue, getContext(), 2);
                    }
                }
            }
        }

    }

    /**
     * Nulling both lists makes updateScreenData and renewSession treat the data as missing and
     * reload it.
     */
    public void resetProductsVariables() {
        products = null;
        issues = null;
    }

    /**
     * Builds the second level from DataHolder.issues. One pass fills the per-issue titles, covers,
     * URLs, downloaded flags and spinner flags; then the page count is set and updateScreenData
     * swaps the layout in. Queueing waits for the next layout pass. An empty list either shows a
     * dialog that goes back (after a category filter) or restores the product backup and shows
     * level one.
     */
    public void updateDetailDataToShow() {
        try {
            stopBackgroundTaskQueue();
            // A null DataHolder.issues keeps the issues already held by the fragment.
            if(DataHolder.issues != null) this.issues = DataHolder.issues;
            if(issues == null || issues.length == 0) {
                if (reloadOnBack) {
                    new MobileReplicaDialog(getActivity(), getString(R.string.no_documents), getString(R.string.button_ok),
                            new OnClickListener() {
                                public void onClick(View v) {
                                    getActivity().onBackPressed();
                                }
                            })
                            .show();
                } else {
                    // Falls back to the saved product list. updateDataToShow then reads
                    // DataHolder.mEdicolaProducts, so what ends up shown depends on that field.
                    products = MobileReplicaController.getEdicolaProductsBackup();
                    updateDataToShow();
                }
                return;
            }

            // Cleared only once there are issues to show, so that updateScreenData below takes the
            // level-two branch and inflates the issue grid.
            firstLevel = false;
            String[] imageUrlList = new String[issues.length];
            Vector<String> imagesTitlesList = new Vector<String>();
            final Vector<String> fileNamesList = new Vector<String>();
            Vector<Bitmap> imagesToShowList = new Vector<Bitmap>();
            downloaded = new Vector<Boolean>();
            Vector<Boolean> showIconList = new Vector<Boolean>();
            mLevel2DownloadProgressInfoList = new Vector<DownloadProgressInfo>();

            // Dates are shown as day, full month name, comma and four-digit year, in the device
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy", Locale.getDefault());
            for (int i = 0; i < issues.length; i++) {
                fileNamesList.add(issues[i].getPdfFileName());
                // The suffix is appended in parentheses when it is non-empty: title "Guide" with
                // suffix "EN" becomes "Guide (EN)".
                String issueTitleSuffix = issues[i].getIssueTitle();
                if(issues[i].getIssueTitleSuffix() != null && issues[i].getIssueTitleSuffix().length() > 0) {
                    issueTitleSuffix = issueTitleSuffix + " (" + issues[i].getIssueTitleSuffix() + ")";
                }
                // An issue whose date falls after the year 2100 shows only getIssueYear() on the
                // second line, instead of the formatted date.
                String fullTitle = Common.getYearFromDate(issues[i].getIssueDate()) > 2100 ? issueTitleSuffix + "\n" + issues[i].getIssueYear() : issueTitleSuffix + "\n" + sdf.format(issues[i].getIssueDate());

                // Small phones, meaning not tablets and under 6.5 inches, get plain titles and a
                // page size of 6. Other screens get a two-space prefix, which the level-two
                // adapter trims away before splitting the text.
                if (!mTabletMode && (mDiagonalInch < 6.5)) {
                    imagesTitlesList.add(fullTitle);
                    gridVisibleThreshold = 6;
                } else {
                    imagesTitlesList.add("  " + fullTitle);
                }

                byte[] coverInfo = issues[i].getCover();
                Bitmap coverImage;
                // Without stored bytes, the issue shows the placeholder and keeps its full cover
                // URL. With bytes, the cover is decoded and the URL is replaced by the "NoLoad"
                // marker.
                if (coverInfo == null) {
                    coverImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_holder);
                    imageUrlList[i] = DataHolder.mBaseUrl + issues[i].getImageUrl();
                } else {
                    coverImage = BitmapFactory.decodeByteArray(coverInfo, 0, coverInfo.length);
                    imageUrlList[i] = "NoLoad";
                }

                // An id listed in DataHolder.sDownloadedIssues marks the issue as downloaded and
                // is then removed, so each listed id is used by the first rebuild that meets it.
                if (DataHolder.sDownloadedIssues.contains(issues[i].getId())) {
                    issues[i].setAlreadyDownloaded(true);
                    DataHolder.sDownloadedIssues.remove(issues[i].getId());
                }

                imagesToShowList.add(coverImage);
                // Stored inverted: true means the issue still has to be downloaded.
                downloaded.add(!issues[i].isAlreadyDownloaded());
                // The spinner runs only for issues that start with the placeholder cover.
                showIconList.add(coverInfo == null ? true : false);
            }

            issues = DataHolder.issues;
            // With 30 issues and a threshold of 12, the grid starts at 12 cells and pages later;
            // with 5 issues it shows all 5 at once.
            if (issues.length > gridVisibleThreshold) {
                setItemsCount(gridVisibleThreshold);
            } else {
                setItemsCount(issues.length);
            }

            imagesTitles = imagesTitlesList;
            fileNames = fileNamesList;
            setImagesToShow(imagesToShowList);
            showIcon = showIconList;
            imageUrls = imageUrlList;
            // Swaps in the level-two layout, if needed, before the post below, so that
            // mParentLayout and the grid exist.
            updateScreenData();

            // execute the following code to start background downloads after layout is ready
            final EdicolaFragment instance = this;
            mParentLayout.post(
                    new Runnable() {
                        public void run() {
                                instance.startBackgroundTaskQueue();
                        }
                    });

            // The same listener is attached again by resetFragmentVariables; attaching it twice
            // replaces it with itself.
            mEdicolaGridLevel2.setOnScrollListener(mLevel2OnScrollListener);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onDownloadFinishedSuccessfully(int position, int downloadMode, String prodcode, String hash) {
        // Mode 1 marks every product with the matching code as downloaded, both in this list and
        // in DataHolder.mEdicolaProducts (found there by hash). The loop does not stop at the
        // first match. Any other mode marks the issue at position instead.
        if (downloadMode == 1) {
            for (int i = 0; i < products.size(); i++) {
                if (products.get(i).getProductCode().equals(prodcode)) {
                    products.get(i).setDownloaded(true);
                    int index = Common.getProductIndexFromHash(DataHolder.mEdicolaProducts, hash);
                    if (index != -1) {
                        DataHolder.mEdicolaProducts.get(index).setDownloaded(true);
                    }
                    mGridAdapterLevel1.notifyDataSetChanged();
                }
            }
        } else {
            downloaded.setElementAt(false, position);
            issues[position].setAlreadyDownloaded(true);
        }

        // The progress entry is dropped without a task, which may also clear the keep-screen-on
        // flag.
        removeDownloadTask(position, prodcode, hash, null);
        if (!firstLevel) {
            mGridAdapterLevel2.notifyDataSetChanged();
        }
    }

    @Override
    public synchronized void removeDownloadTask(int issuePosition, String productCode, String productHash, final DownloadPdfTask task) {
        for (int i = 0; mLevel1DownloadProgressInfoList != null && i < mLevel1DownloadProgressInfoList.size(); i++) {
            if (mLevel1DownloadProgressInfoList.get(i).getCode().equals(productCode)) {
                if (task != null) {
                    DownloadProgressInfo newDownload = new DownloadProgressInfo();
                    newDownload.setCode(productCode);
                    newDownload.setHash(productHash);
                    newDownload.setEdicolaViewHolder(mLevel1DownloadProgressInfoList.get(i).getEdicolaViewHolder());
                    mLevel1DownloadProgressInfoList.remove(i);
                    mLevel1DownloadProgressInfoList.add(newDownload);
                } else {
                    if (mLevel1DownloadProgressInfoList.get(i).isOnHold()) {
                        DataHolder.mEdicolaProducts = null;
                        showErrorInEdicola(getString(R.string.edicola_empty_warning), true);
                    }
                    mLevel1DownloadProgressInfoList.remove(i);
                }
                break;
            }
        }

        for (int i = 0; mLevel2DownloadProgressInfoList != null && i < mLevel2DownloadProgressInfoList.size(); i++) {
            if (mLevel2DownloadProgressInfoList.get(i).getPosition() == issuePosition) {
                if (task != null) {
                    DownloadProgressInfo newDownload = new DownloadProgressInfo();
                    newDownload.setCode(productCode);
                    newDownload.setHash(productHash);
                    newDownload.setPosition(issuePosition);
                    newDownload.setViewHolder(mLevel2DownloadProgressInfoList.get(i).getViewHolder());
                    mLevel2DownloadProgressInfoList.remove(i);
                    mLevel2DownloadProgressInfoList.add(newDownload);
                } else {
                    if (mLevel2DownloadProgressInfoList.get(i).isOnHold())
                        Toast.makeText(getActivity(), getString(R.string.check_credentials), Toast.LENGTH_SHORT).show();
                    mLevel2DownloadProgressInfoList.remove(i);
                }
                break;
            }
        }

        // Once neither list holds an entry, the keep-screen-on flag added by downloadPdf is
        // cleared. Errors here, such as having no activity, are swallowed.
        try {
            if (!checkDownloadInProgress())
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    /**
     * Brings the title, the warning and the downloaded flags in line with the files on disk. On
     * level two, an issue marked downloaded whose cover PDFController no longer finds goes back to
     * not downloaded. On level one, a product whose stored issue info is gone loses both its
     * downloaded flag and its details. Finally the activity updates its drawer indicator.
     */
    public void updateScreenTitle() {

        if (getActivity() == null) {
            return;
        }

        warning = (TextView)getActivity().findViewById(R.id.empty_message);

        if (!firstLevel) {
            // The title comes from the first issue's product title; with no issues the previous
            // static title stays.
            sTitle = (issues == null || issues.length == 0) ? sTitle : issues[0].getProdTitle();
            getActivity().setTitle(sTitle);

            for (int i = 0; issues != null && i < issues.length; i++) {
                if (issues[i].isAlreadyDownloaded() && PDFController.getInstance().getIssueCover(getActivity(), issues[i].getId()) == null) {
                    issues[i].setAlreadyDownloaded(false);
                    downloaded.setElementAt(true, i);
                }
            }

            if (warning != null) {
                warning.setVisibility(View.GONE);
                getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
            }

            if (mEdicolaGridLevel2 != null) {
                mEdicolaGridLevel2.invalidateViews();
            }
        } else {
            // The warning is hidden only when products exist, so an empty-state message already
            // shown stays visible.
            if (warning != null && products != null && products.size() > 0) {
                warning.setVisibility(View.GONE);
                getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);
            }

            if (products != null) {
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).isDownloaded() && products.get(i).getProductDetails() != null
                            && PDFController.getInstance().getIssueInfo(getActivity(), products.get(i).getProductDetails().getId()) == null) {
                        products.get(i).setDownloaded(false);
                        products.get(i).setProductDetails(null);
                        mGridAdapterLevel1.notifyDataSetChanged();
                    }
                }

            }
        }

        ((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();
    }

    /**
     * Returns the first index whose product code and last-issue hash equal those of
     * products[position], so duplicates resolve to the earliest one. It returns -1 when products
     * is null or any lookup throws, for example on an out-of-range position or a missing last
     * issue.
     */
    public int getProductPosition(int position) {
        try {
            for (int i = 0; products != null && i < products.size(); i++) {
                if ((products.get(i).getProductCode().equals(products.get(position).getProductCode())) &&
                        (products.get(i).getLastIssue().getLastIssueHash().equals(products.get(position).getLastIssue().getLastIssueHash())))
                    return i;
            }
        } catch (Exception exc) {
            exc.getMessage();
        }
        return -1;
    }

    /**
     * Stores downloaded cover bytes on the model, first checking that url contains the model's
     * image URL so a late result for another item is ignored. On level two, the bytes go on
     * issues[position]. On level one, they go on the product found through getProductPosition;
     * when they are non-null, its saved cover is deleted and either given to the last issue (same
     * cover file) or saved again for the product.
     */
    public void onImageLoadingComplete(int downloadMode, int position, Bitmap imageBitmap, byte[] image, String url) {
        if (!firstLevel && issues != null && issues.length > position && url.contains(issues[position].getImageUrl())) {
            issues[position].setCover(image);
            return;
        }

        if (firstLevel) {
            int index = getProductPosition(position);
            if (products != null && index != -1 && url.contains(products.get(index).getImageUrl())) {
                products.get(index).setCover(image);
                if (image != null) {
                    MobileReplicaController.getNewInstance().deleteProductCover(getActivity(), products.get(index).getProductCode());

                    if (products.get(index).getLastIssue() != null) {
                        if (products.get(index).getLastIssue().getCoverFileName() != null && products.get(index).getLastIssue().getCoverFileName().equals(products.get(index).getCoverFileName())) {
                            products.get(index).getLastIssue().setCover(image);
                        } else {
                            MobileReplicaController.getNewInstance().insertProductCover(getActivity(), products.get(index).getProductCode(), image);
                        }
                    }
                }
                // The product list is saved as backup after every matching cover, whether or not
                // bytes arrived.
                MobileReplicaController.setEdicolaProductsBackup(products);
            }
        }
    }

    /**
     * Reloads the first level unless data is already present and neither
     * DataHolder.mShouldReloadEdicola nor DataHolder.sFiltreChanged is set. A reload clears both
     * lists, switches to level one and starts LoadEdicolaLevel1Task with UserDataResult[1] and the
     * search text. Offline, it shows the connectivity error instead. With a detected wrong
     * password, it first asks for the password and loads only on confirm.
     */
    public void renewSession(final String searchText) {
        if (getActivity() == null) {
            return;
        }

        // Offline with products present, this only shows a dialog; the method still goes on to the
        // checks below.
        if (!SettingsController.isOnline(getActivity()) && products != null) {
            new MobileReplicaDialog(getActivity(), getString(R.string.connection_problem_message)).show();
        }

        if (((products != null && products.size() > 0) || (issues != null && issues.length > 0)) &&
                (!DataHolder.mShouldReloadEdicola && !DataHolder.sFiltreChanged)) {
            return;
        } else {
            products = null;
            issues = null;
            firstLevel = true;

            String[] UserDataResult = MobileReplicaController.getNewInstance().getUserData(getActivity());

            if (!SettingsController.isOnline(getActivity())) {
                if (isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);

                showErrorInEdicola(getString(R.string.connectivity_error_message), false);
                return;
            }

            // Both entries equal to the literal string "null" mean no stored user, and
            // DataHolder.mUser becomes empty before the load.
            if (UserDataResult[0].equals("null") && UserDataResult[1].equals("null")) {
                DataHolder.mUser = "";
            } else {  // password changed in the website need to reflect on the device
                if (DataHolder.mWrongPasswordDetected) {
                    LoginDialog.showPasswordDialog(getContext(), DataHolder.mUser, new LoginDialog.PasswordChangeListener() {
                        @Override
                        public void onConfirmListener() {
                            new LoadEdicolaLevel1Task(getActivity(), EdicolaFragment.this, UserDataResult[1], searchText).
                                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onCancelListener() {

                        }
                    });
                    // This path returns before the reload flags below are cleared, so they stay
                    // set until a later direct load.
                    return;
                }
                DataHolder.mUser = UserDataResult[0];
            }

            new LoadEdicolaLevel1Task(getActivity(), EdicolaFragment.this, UserDataResult[1], searchText).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Both flags are cleared as soon as the task starts, not when it finishes.
            DataHolder.sFiltreChanged = false;
            DataHolder.mShouldReloadEdicola = false;
        }
    }

    @Override
    public void onEdicolaLoaded() {
        try {
            if (!taskCanceled) {
                resetProductsVariables();
            }
            updateDataToShow();// Update edicola view
            updateScreenData();
            mGridAdapterLevel1.setData(products);
            startBackgroundTaskQueue();
            mGridAdapterLevel1.notifyDataSetChanged();
            ((MobileReplicaActivity) getActivity()).onEdicolaReloaded();
        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    @Override
    public void showErrorInEdicola(String errorMessage, boolean reload) {
        firstLevel = true;
        if (reload) {
            updateDataToShow();
        } else {
            if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setVisibility(View.GONE);
            if (getActivity() == null) 
                return;
            
            warning = (TextView)getActivity().findViewById(R.id.empty_message);
            if (warning != null) {
                SpannableString spannableString = new SpannableString(errorMessage);
                // The bold span covers the whole text, from 0 to its length.
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, errorMessage.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                warning.setText(spannableString);

                warning.setVisibility(View.VISIBLE);
            }

            // message_holder and its retry_button come from the activity layout.
            LinearLayout parentLayout = (LinearLayout)getActivity().findViewById(R.id.message_holder);
            Button retryButton = (Button)parentLayout.findViewById(R.id.retry_button);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    renewSession(null);
                }
            });
            if (DataHolder.showCloseSearch) {
                retryButton.setVisibility(View.GONE);
                ((MobileReplicaActivity) getActivity()).toggleDrawerIndicator();
            }
        }
    }

    @Override
    public void onIssueInfoLoaded(Issue result, int position, boolean updateImage, View v, int downloadMode) {
        try {
            if (updateImage || downloadMode == 1) {
                if (downloadMode == 1) {
                    // A product matches on both product code and last-issue hash, so only the
                    // product showing this exact issue takes the details.
                    for (int i = 0; i < products.size(); i++) {
                        if (products.get(i).getProductCode().equals(result.getProdCode()) && products.get(i).getLastIssue().getLastIssueHash().equals(result.getLastIssueHash())) {
                            products.get(i).setProductDetails(result);
                            // Zero-size issues, and issues whose render style comes after the
                            // third constant of its enum, reuse the product's cover bytes.
                            if (result.getPdfSize() == 0 || result.getRenderStyle().ordinal() > 2) {
                                result.setCover(products.get(i).getCover());
                            }
                            break;
                        }
                    }
                }


                final Issue finalResult = result;
                final int finalPosition = position;
                final int finalDownloadMode = downloadMode;
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes: a 6,000,000-byte issue on mobile
                // data asks first, and a 4,000,000-byte one does not.
                if (finalResult.getPdfSize() > 1024 * 1024 * 5  && !(SettingsController.wifiConnection(getActivity())) // 5 MB
                        ) {
                    final View grid_cell = v;
                    final OnClickListener onOK = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadPdf(grid_cell, finalResult, finalPosition, finalDownloadMode);
                        }};
                    new MobileReplicaDialog(getActivity(), getString(R.string.download_pdf_confirm), getString(R.string.button_continue), onOK, getString(R.string.button_cancel), null).show();
                } else if (!(MRConstants.STREAM_MODE.contains(result.getRenderStyle()) ||
                        result.getRenderStyle() == MRConstants.RenderStyle.WEBAPP)) {
                    downloadPdf(v, result, position, downloadMode);
                } else {
                    v.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
                    PDFController.getInstance().insertIssue(getActivity(), result);
                    onDownloadFinishedSuccessfully(finalPosition, finalDownloadMode, result.getProdCode(), result.getLastIssueHash());
                    processIssue(result, false, position, v);
                }
            } else if (downloadMode == 2) {
                v.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
                processIssue(result, true, position, v);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onRefreshEdicola(boolean showRefreshing, String searchText) {
        EdicolaThreadPoolManager.getInstance().cancelAllTasks();
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            DataHolder.mShouldReloadEdicola = true;
            if (showRefreshing) {
                // Records through DataHolder.setShowDialogRefresh whether the empty message was
                // visible when the refresh began.
                DataHolder.setShowDialogRefresh(getActivity().findViewById(R.id.empty_message).getVisibility() == View.VISIBLE);
                // Posted, so the spinner is set after the swipe layout has been laid out.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SettingsController.isOnline(getActivity())) {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    }
                });
            }

            products = null;
            if (!firstLevel) {
                issues = null;
                DataHolder.issues = null;
                // On level two the holder is emptied when it has no children or its first child is
                // a GridView or a LinearLayout.
                if ((fragmentLayout.getChildCount() > 0 && (fragmentLayout.getChildAt(0) instanceof GridView
                        || fragmentLayout.getChildAt(0) instanceof LinearLayout)) || fragmentLayout.getChildCount() == 0) {
                    fragmentLayout.removeAllViews();
                }
            }

            renewSession(searchText);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Orders 4, 5 and 6 share the same steps. Each records DataHolder.currentOrder, saves it as
     * "OrderType" in "MyPref" (or 5 when R.bool.save_last_oder is off), sorts the current level
     * through MobileReplicaController, stores the result back in DataHolder and rebuilds that
     * level. Other values do nothing, and so does every order when products is null or empty, even
     * on level two.
     */
    public void orderScreenContent(int orderType) {
        MobileReplicaController controller = MobileReplicaController.getNewInstance();

        if (orderType == 4) {
            if (products == null || products.size() == 0) {
                return;
            }

            DataHolder.currentOrder = 4;
            if (getResources().getBoolean(R.bool.save_last_oder)) {
                // commit() writes the preference synchronously before the level is rebuilt.
                getActivity().getSharedPreferences("MyPref", 0).edit().putInt("OrderType", DataHolder.currentOrder).commit();
            } else {
                // even if an other order was made, if this option is not available, lets keep the original order
                getActivity().getSharedPreferences("MyPref", 0).edit().putInt("OrderType", 5).commit();
            }

            if (firstLevel) {
                products = controller.orderProducts(getActivity(), products, 4);
                DataHolder.mEdicolaProducts = products;
                updateDataToShow();
            } else {
                // The issues are sorted and written back to DataHolder.issues, because
                // updateDetailDataToShow reads them from there.
                issues = controller.orderIssues(issues, 4);
                DataHolder.issues = issues;
                updateDetailDataToShow();
            }

        } else if (orderType == 5) {
            if (products == null || products.size() == 0) {
                return;
            }

            DataHolder.currentOrder = 5;
            if (getResources().getBoolean(R.bool.save_last_oder)) {
                getActivity().getSharedPreferences("MyPref", 0).edit().putInt("OrderType", DataHolder.currentOrder).commit();
            } else {
                // even if an other order was made, if this option is not available, lets keep the original order
                getActivity().getSharedPreferences("MyPref", 0).edit().putInt("OrderType", 5).commit();
            }


            if (firstLevel) {
                products = controller.orderProducts(getActivity(), products, 5);
                DataHolder.mEdicolaProducts = products;
                updateDataToShow();
            } else {
                issues = controller.orderIssues(issues, 5);
                DataHolder.issues = issues;
                updateDetailDataToShow();
            }
        } else if (orderType == 6) {
            if (products == null || products.size() == 0) {
                return;
            }

            DataHolder.currentOrder = 6;
            if (getResources().getBoolean(R.bool.save_last_oder)) {
                getActivity().getSharedPreferences("MyPref", 0).edit().putInt("OrderType", DataHolder.currentOrder).commit();
            } else {
                // even if an other order was made, if this option is not available, lets keep the original order
                getActivity().getSharedPreferences("MyPref", 0).edit().putInt("OrderType", 5).commit();
            }

            if (firstLevel) {
                products = controller.orderProducts(getActivity(), products, 6);
                DataHolder.mEdicolaProducts = products;
                updateDataToShow();

            } else {
                issues = controller.orderIssues(issues, 6);
                DataHolder.issues = issues;
                updateDetailDataToShow();
            }
        }
    }

    /**
     * Starts a DownloadPdfTask for one issue. Modes 1 and 2 are level-one downloads, tracked by
     * product code and last-issue hash with the cell's holder. Any other mode, as used for level
     * two, starts only if the cell still shows finalPosition, and is tracked by position. The
     * screen is kept on until removeDownloadTask finds no downloads.
     */
    private void downloadPdf(final View grid_cell, final Issue finalResult,
                             final int finalPosition, final int finalDownloadMode) {
        if (finalDownloadMode == 1 || finalDownloadMode == 2) {
            // The cell's tag must be an EdicolaViewHolder, which both adapters set on every
            // inflated cell.
            EdicolaViewHolder holder = (EdicolaViewHolder)grid_cell.getTag();
            final DownloadProgressInfo newDownload = new DownloadProgressInfo();
            newDownload.setCode(finalResult.getProdCode());
            newDownload.setHash(finalResult.getLastIssueHash());
            newDownload.setEdicolaViewHolder(holder);
            mLevel1DownloadProgressInfoList.add(newDownload);

            DownloadPdfTask task = new DownloadPdfTask(getActivity(), finalResult, finalPosition, this,
                    new Callbacks.DownloadProgressListener() {
                        @Override
                        public void onProgressUpdate(int position, int progress, String productCode, String hash) {
                            // Progress is ignored once level one is no longer shown, although the
                            // entry stays listed until it finishes.
                            if (!firstLevel) return;

                            newDownload.setLastProgress(progress);
                            newDownload.getEdicolaViewHolder().progressBar.setProgress(progress);
                        }

                        @Override
                        public void onProgressFinished(int position, String productCode, boolean isOnHold, String productHash) {
                            if (!firstLevel) return;

                            DownloadProgressInfo temp = newDownload;
                            temp.setOnHold(isOnHold);
                            // Removal goes by object, and the redraw then hides the bar because no
                            // entry matches the product any more.
                            mLevel1DownloadProgressInfoList.remove(temp);

                            mGridAdapterLevel1.notifyDataSetChanged();
                        }
                    }, finalDownloadMode);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            EdicolaViewHolder type = (EdicolaViewHolder) grid_cell.getTag();
            // A recycled cell that now shows another issue is skipped, so in that case no download
            // starts.
            if (type.position == finalPosition) {
                type.progressBar.setVisibility(View.VISIBLE);
                // An empty-string tag is set on the bar whenever a level-two download shows it.
                type.progressBar.setTag("");
                type.progressBar.setProgress(0);

                DownloadProgressListener listener = new DownloadProgressListener() {
                    @Override
                    public void onProgressUpdate(final int position, final int progress, String productCode, String hash) {
                        try {
                            for (int j = 0; j < mLevel2DownloadProgressInfoList.size(); j++) {
                                if (mLevel2DownloadProgressInfoList.get(j).getPosition() == position) {
                                    mLevel2DownloadProgressInfoList.get(j).setLastProgress(progress);
                                    mLevel2DownloadProgressInfoList.get(j).getViewHolder().progressBar.setProgress(progress);
                                    type.progressBar.setProgress(progress);
                                    // When the holder attached to this entry has hidden its bar
                                    // but still shows the same position, the bar is made visible
                                    // again and the grid redrawn on the main thread.
                                    if (mLevel2DownloadProgressInfoList.get (j).getViewHolder().progressBar.getVisibility () == View.GONE &&
                                            mLevel2DownloadProgressInfoList.get (j).getPosition() == mLevel2DownloadProgressInfoList.get (j).getViewHolder().position) {

                                        final DownloadProgressInfo mInfo = mLevel2DownloadProgressInfoList.get(j);
                                        getActivity ().runOnUiThread( new Runnable() {
                                            public void run() {
                                                mInfo.getViewHolder().progressBar.setVisibility(View.VISIBLE);
                                                if (mEdicolaGridLevel2 != null) mEdicolaGridLevel2.invalidateViews();
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }

                    @Override
                    public void onProgressFinished(int position, String productCode, boolean isOnHold, String productHash) {
                        try {
                            for (int j = 0; j < mLevel2DownloadProgressInfoList.size(); j++) {
                                if (mLevel2DownloadProgressInfoList.get(j).getPosition() == position) {
                                    // On finish, both the holder attached to the entry and the
                                    // holder captured at start hide their bars. The entry stays
                                    // listed until removeDownloadTask drops it.
                                    mLevel2DownloadProgressInfoList.get(j).getViewHolder().progressBar.setVisibility(View.GONE);
                                    mLevel2DownloadProgressInfoList.get(j).setOnHold(isOnHold);
                                    type.progressBar.setVisibility(View.GONE);
                                    break;
                                }
                            }
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                };
                // The task downloads issues[finalPosition], not finalResult; level-two callers
                // always pass that same issue.
                DownloadPdfTask task = new DownloadPdfTask(getActivity(), issues[finalPosition],
                        finalPosition, EdicolaFragment.this, listener, finalDownloadMode);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                DownloadProgressInfo newDownload = new DownloadProgressInfo();
                newDownload.setPosition(finalPosition);
                newDownload.setViewHolder(type);
                mLevel2DownloadProgressInfoList.add(newDownload);
            }
        }
        // Set for every call, including a level-two call that started nothing because the cell had
        // been recycled.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void processIssue(Issue result, boolean updateImage, int position, View v) {
        try {
            if (v == null && firstLevel) {
                // a finished preview download hands no cell: the grid's cell of the product
                v = mEdicolaGridLevel1.getChildAt(position - mEdicolaGridLevel1.getFirstVisiblePosition());
            }
            // For example, an updateImage call 4000 ms after the last open is dropped, while one
            // 7000 ms after it goes ahead.
            if (result.getPdfFileName() == null || (updateImage && System.currentTimeMillis() - lastPDFShownTime < 6000))
                return;

            // An expired session stops here only when R.bool.use_msad_login is on and
            // onMSADSessionExpired returns true; otherwise it is just logged and opening
            // continues.
            if(result.isReserved() && MobileReplicaController.isUserExpired(getContext())) {
                Log.d("TAG","Session is expired");
                if (getResources().getBoolean(R.bool.use_msad_login)) {
                    if (MSADUserController.onMSADSessionExpired(getContext())) {
                        return;
                    }
                }
            }

            // The full path is the folder returned for the file name, followed by the file name
            // itself.
            String pdffilepath = PDFController.getInstance().getAppPdfFolderPath(getActivity(), result.getPdfFileName());
            pdffilepath += result.getPdfFileName();

            CheckIssueVersionTask checkPDFTask = new CheckIssueVersionTask(getActivity());
            final int finalPosition = position;
            final String finalPdffilepath = pdffilepath;
            final View grid_cell = v;
            final DownloadProgressInfo newDownload = new DownloadProgressInfo();
            newDownload.setCode(result.getProdCode());
            newDownload.setHash(result.getLastIssueHash());
            newDownload.setId(result.getId());
            checkPDFTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    result, finalPdffilepath, -1, 0, finalPosition, updateImage,
                    new IssueVersionUpdateListener() {
                        @Override
                        public void onIssueVersionUpdated(int mode, int position, String pdffilepath, byte[] coverBytes, Bitmap cover, String fileFullPath) {
                            try {
                                // The level is chosen by firstLevel when the callback runs, and
                                // position indexes products or issues accordingly.
                                if (firstLevel) {
                                    products.get(position).setCover(coverBytes);
                                    if (products.get(position).getLastIssue() != null) {
                                        products.get(position).getLastIssue().setCover(coverBytes);
                                    }
                                    // The new bitmap replaces the placeholder, and the product
                                    // list is saved as backup with the new bytes.
                                    issuesCovers.setElementAt(cover, position);
                                    MobileReplicaController.setEdicolaProductsBackup(products);

                                    if (mEdicolaGridLevel1 != null) mEdicolaGridLevel1.invalidateViews();
                                } else {
                                    issues[position].setCover(coverBytes);
                                    changeImageAt(position, cover);
                                    if (mEdicolaGridLevel2 != null) mEdicolaGridLevel2.invalidateViews();
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    },
                    new DownloadProgressListener() {
                        @Override
                        public void onProgressUpdate(int position, int progress, String productCode, String hash) {

                            newDownload.setLastProgress(progress);
                            if (firstLevel) {
                                // The bar is made visible on the first report of 0, then follows
                                // the progress.
                                if (progress == 0) {
                                    newDownload.getEdicolaViewHolder().progressBar.setVisibility(View.VISIBLE);
                                }
                                newDownload.getEdicolaViewHolder().progressBar.setProgress(progress);
                            } else {
                                if (progress == 0) {
                                    newDownload.getViewHolder().progressBar.setVisibility(View.VISIBLE);
                                }
                                newDownload.getViewHolder().progressBar.setProgress(progress);
                            }
                        }

                        @Override
                        public void onProgressFinished(int position, String productCode, boolean isOnHold, String productHash) {
                            if (firstLevel) {
                                ((EdicolaViewHolder) grid_cell.getTag()).progressBar.setVisibility(View.GONE);
                            } else {
                                ((EdicolaViewHolder) grid_cell.getTag()).progressBar.setVisibility(View.GONE);
                            }
                            if (firstLevel) {
                                newDownload.getEdicolaViewHolder().progressBar.setVisibility(View.GONE);
                            } else {
                                newDownload.getViewHolder().progressBar.setVisibility(View.GONE);
                            }

                            // The entry leaves the level-one list on both levels, because
                            // processIssue always lists it there.
                            mLevel1DownloadProgressInfoList.remove(newDownload);
                        }
                    });

            // The holder is attached after the task is submitted, using the tag of the cell passed
            // in; the level chooses which holder field of the entry receives it.
            if (firstLevel) {
                newDownload.setEdicolaViewHolder((EdicolaViewHolder) v.getTag());
            } else {
                newDownload.setViewHolder((EdicolaViewHolder) v.getTag());
            }
            mLevel1DownloadProgressInfoList.add(newDownload);

            // Recorded only when the open was started, which makes the 6-second window count from
            // this call.
            lastPDFShownTime = System.currentTimeMillis();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Binds products to level-one cells inflated from edicola_layout_2. Listeners are set once per
     * inflated cell and read the position from the clicked view's tag, which getView rewrites on
     * every bind, so a recycled cell always acts on the product it currently shows.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Vector<Product> mProductDataSet;

        /**
         * Replaces the bound list without notifying; callers call notifyDataSetChanged afterwards.
         */
        public void setData(Vector<Product> dataSet) {
            mProductDataSet = dataSet;
        }

        ImageAdapter(Context c, Vector<Product> dataSet) {
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mProductDataSet = dataSet;
        }

        /**
         * Returns the size of the data set, or 0 when it is null. When the set is empty and the
         * warning view has already been looked up, it also shows the empty message each time the
         * grid asks for its count.
         */
        public int getCount() {
            int productCount = 0;
            try {
                if (mProductDataSet == null || mProductDataSet.size() == 0) {
                    if (warning != null) {
                        String errorMessage = DataHolder.mShowGoogleError ? getString(R.string.edicola_empty_google_warning) : getString(R.string.edicola_empty_warning);
                        showErrorInEdicola(errorMessage, false);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            if (mProductDataSet != null) {
                productCount = mProductDataSet.size();
            }
            return productCount;
        }

        public Object getItem(int position) {
            return mProductDataSet.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates and wires a cell the first time, then on every bind sets the tags, cover,
         * button text and colors, badges, price or version line, spinner and download progress
         * from the product's state and the resource flags.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final EdicolaViewHolder holder;
            View view = convertView;
            try {
                if (view == null) {
                    view = inflater.inflate(R.layout.edicola_layout_2, null);
                    holder = new EdicolaViewHolder();
                    holder.background = view.findViewById(R.id.background);
                    holder.price = (TextView) view.findViewById(R.id.price);
                    holder.cover = (ImageView) view.findViewById(R.id.cover);
                    holder.country = (ImageView) view.findViewById(R.id.country);
                    holder.description = (TextView) view.findViewById(R.id.descr);
                    holder.title = (TextView) view.findViewById(R.id.image_title);
                    holder.category = (TextView) view.findViewById(R.id.category);
                    holder.numYear = (TextView) view.findViewById(R.id.number_year);
                    holder.openButton = (Button) view.findViewById(R.id.button_open);
                    holder.spinner = (ImageView) view.findViewById(R.id.spinner_icon);
                    holder.previewButton = (Button) view.findViewById(R.id.preview_button);
                    holder.purchaseButton = (Button)view.findViewById(R.id.purchase_button);
                    holder.details = (RelativeLayout) view.findViewById(R.id.details_holder);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.download_progressBar);
                    holder.downloadProgressMessage = (TextView) view.findViewById(R.id.download_progress_message);
                    holder.ribbon = (TextView)view.findViewById(R.id.ribbon_overlay);
                    holder.shareMessageIcon = (ImageView)view.findViewById(R.id.share_message_icon);
                    holder.shareIcon = (ImageView)view.findViewById(R.id.share_icon);

                    // The bar is six sevenths of the cover width: a 210 px cover gives 210 - 30 =
                    // 180 px. A width of -1 (match parent) gives -1 - 0 = -1, so it stays match
                    // parent.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();
                    LayoutParams progressBarLayoutParams = holder.progressBar.getLayoutParams();
                    progressBarLayoutParams.width = params.width - params.width / 7;
                    holder.progressBar.setLayoutParams(progressBarLayoutParams);

                    holder.cover.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                int position = (int) v.getTag();

                                // Taps on the cover react only for "non_consumable" and
                                // "subscription" products; other types use the preview and
                                // purchase buttons.
                                if (mProductDataSet != null && mProductDataSet.get(position) != null &&
                                        (mProductDataSet.get(position).getType().equalsIgnoreCase("non_consumable")
                                                || mProductDataSet.get(position).getType().equalsIgnoreCase("subscription"))) {
                                    handleItemClickAction(position, v);
                                }

                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    });

                    holder.cover.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int position = (int) v.getTag();
                            if (mProductDataSet != null && mProductDataSet.get(position) != null) {
                                // Long presses on the cover, the background and the open button
                                // all lead to the collection download dialog.
                                handleItemLongClickAction(mProductDataSet.get(position));
                            }
                            return true;
                        }
                    });

                    holder.background.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                int position = (int) v.getTag();
                                if (mProductDataSet != null && mProductDataSet.get(position) != null &&
                                        (mProductDataSet.get(position).getType().equalsIgnoreCase("non_consumable") ||
                                                mProductDataSet.get(position).getType().equalsIgnoreCase("subscription"))) {
                                    handleItemClickAction(position, v);
                                }

                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    });

                    holder.background.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int position = (int) v.getTag();
                            if (mProductDataSet != null && mProductDataSet.get(position) != null) {
                                handleItemLongClickAction(mProductDataSet.get(position));
                            }
                            return true;
                        }
                    });

                    holder.openButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mProductDataSet != null && mProductDataSet.get((int) v.getTag()) != null) {
                                Product product = mProductDataSet.get((int) v.getTag());
                                // While a collection download is running for this product, the
                                // open button acts as its cancel button.
                                if (isCollectionDownloading(product.getHash())) {
                                    cancelCollectionDownload(product);
                                    return;
                                }
                                handleItemClickAction((int) v.getTag(), v);
                            }
                        }
                    });

                    holder.openButton.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            int position = (int) v.getTag();
                            if (mProductDataSet != null && mProductDataSet.get(position) != null) {
                                handleItemLongClickAction(mProductDataSet.get(position));
                            }
                            return true;
                        }
                    });

                    holder.previewButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Preview and purchase clicks are ignored while the activity's main
                            // case view is shown.
                            if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown()) {
                                return;
                            }
                            startDownloadProcess((int) v.getTag(), 2, v);
                        }
                    });

                    holder.purchaseButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown()) {
                                return;
                            }
                            // The product code is saved first, because startPurchaseProcedure
                            // finds the product by it.
                            mPurchaseProdCode = mProductDataSet.get((int) v.getTag()).getProductCode();
                            startPurchaseProcedure();
                        }
                    });

                    if (getResources().getBoolean(R.bool.show_document_version_number)) {
                        holder.price.setTextColor(ContextCompat.getColor(getActivity(), R.color.price_color));
                    } else {
                        holder.price.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    }

                    // The details and background take the cover's height. With a shadow mode above
                    // 0, the background takes the details' width and is 7 dp shorter: a 300 px
                    // cover at density 2 gives 300 - 14 = 286 px.
                    LayoutParams detailsParams = holder.details.getLayoutParams();
                    detailsParams.height = params.height;
                    holder.details.setLayoutParams(detailsParams);

                    LayoutParams backgroundParams = holder.background.getLayoutParams();
                    backgroundParams.height = params.height;

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    if (getResources().getInteger(R.integer.shadow_mode) > 0) {
                        backgroundParams.width = detailsParams.width;
                        backgroundParams.height = (int) ((float)params.height - 7f * metrics.density);
                    }

                    if (getResources().getInteger(R.integer.shadow_mode) == 2) {
                        holder.cover.setBackgroundResource(R.drawable.shadow);
                        // Four dp become pixels through the density: at density 3 each side gets
                        // 12 px of padding inside the shadow.
                        int padding = (int) (4f * metrics.density); // convert dps to pixels
                        holder.cover.setPadding(padding, padding, padding, padding);

                        holder.title.setTextColor(ContextCompat.getColor(getActivity(), R.color.title_color));
                    }

                    holder.background.setLayoutParams(backgroundParams);

                    view.setTag(holder);
                } else {
                    holder = (EdicolaViewHolder) view.getTag();
                }

                // A cell moving to another position hides its bar; the loop at the end shows it
                // again when a download matches the new product.
                if (holder.position != position) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                Product product = mProductDataSet.get(position);
                holder.position = position;
                holder.cover.setTag(position);
                holder.background.setTag(position);
                holder.openButton.setTag(position);
                holder.previewButton.setTag(position);
                holder.purchaseButton.setTag(position);

                String title = product.getProductTitle();
                if (title != null) {
                    holder.title.setText(title);
                }

                if (issuesCovers != null && issuesCovers.size() > 0) {
                    holder.cover.setImageBitmap(issuesCovers.get(position));
                }

                // Products whose details are still placeholders get a disabled, empty open button
                // until onDetailTaskCompleted redraws them.
                if (product.getDetailStatus() == DetailStatus.PLACEHOLDER) {
                    holder.openButton.setEnabled(false);
                    holder.openButton.setText("");
                } else {
                    holder.openButton.setEnabled(true);
                    holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));

                    // Button text is chosen in order. Collections show "open". Downloaded products
                    // show "start" for web apps, "play" for streamed or video issues and "read"
                    // otherwise. Not-downloaded products show preview when getOnlyShop() is 1,
                    // then "play", "start" or "download" by render style.
                    if (product.getIssuesCount() > 1) {
                        holder.openButton.setText(R.string.open);
                        if (getResources().getBoolean(R.bool.special_handle_docs_2_levels)) {
                            holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.documents_button_color));
                        }

                        if (getResources().getInteger(R.integer.shadow_mode) > 0) {
                            holder.title.setMaxLines(4);
                        }

                        // A running collection download turns the collection's open button into
                        // "cancel".
                        if (isCollectionDownloading(product.getHash())) {
                            holder.openButton.setText(R.string.cancel_button);
                        }
                    } else if (product.isDownloaded()) {
                        RenderStyle renderStyle = product.getLastIssue().getRenderStyle();
                        if (renderStyle == RenderStyle.WEBAPP) {
                            holder.openButton.setText(R.string.start);
                        } else if (MRConstants.STREAM_MODE.contains(renderStyle) || renderStyle == RenderStyle.VIDEO) {
                            holder.openButton.setText(R.string.play);
                        } else {
                            holder.openButton.setText(R.string.read);
                        }
                        holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
                    } else {
                        if (product.getOnlyShop() != null && mProductDataSet.get(position).getOnlyShop() == 1) {
                            holder.openButton.setText(R.string.preview_btn);
                            holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
                        } else if (MRConstants.STREAM_MODE.contains(product.getLastIssue().getRenderStyle())) {
                            holder.openButton.setText(R.string.play);
                            holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
                        } else if (product.getLastIssue().getRenderStyle() == RenderStyle.WEBAPP) {
                            holder.openButton.setText(R.string.start);
                            holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
                        } else {
                            holder.openButton.setText(R.string.download);
                            holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.edicola_button_color));
                        }
                    }

                    // The badge is shown when any document id recorded under this product's hash
                    // in DataHolder.newEdicolaRecords is not yet downloaded according to
                    // IssuesController.
                    if (getContext() != null && getResources().getBoolean(R.bool.show_new_document_badge_edicola)) {
                        holder.ribbon.setText(product.getIssuesCount() > 1 ? R.string.new_issues : R.string.new_issue);
                        holder.ribbon.setBackgroundColor(getResources().getColor(R.color.yellow_ribbon));
                        holder.ribbon.setTextColor(getResources().getColor(R.color.ribbon_text_color));
                        boolean isNew = false;
                        if (DataHolder.newEdicolaRecords.containsKey(product.getHash())) {
                            String[] docs = DataHolder.newEdicolaRecords.get(product.getHash());
                            if (docs != null) {
                                for (String docId : docs) {
                                    if (!IssuesController.isIssueDownloaded(getContext(), docId)) {
                                        isNew = true;
                                    }
                                }
                            }
                        }
                        holder.ribbon.setVisibility(isNew ? View.VISIBLE : View.GONE);
                    }

                    String numYearStr;
                    // The second line is the last issue's title, or the localized "number" word in
                    // upper case followed by the issue number and year.
                    if (getResources().getBoolean(R.bool.show_title_in_first_level)) {
                        numYearStr = product.getLastIssue().getIssueTitle();
                    } else {
                        numYearStr = getString(R.string.number).toUpperCase(Locale.getDefault()) + " " +
                                product.getLastIssue().getIssueNumber() + " - " + product.getLastIssue().getIssueYear();
                    }
                    holder.numYear.setText(numYearStr);

                    // With R.bool.show_category_first_level_libreria off, only single-issue
                    // products show a category. With it on, either the number and year replace the
                    // title or every product shows its category.
                    if (!getResources().getBoolean(R.bool.show_category_first_level_libreria)) {
                        if (product.getIssuesCount() == 1) {
                            holder.category.setVisibility(View.VISIBLE);
                            if (product.getLastIssue().getCategoryColor() != null) {
                                // A category color that is set must be a string Color.parseColor
                                // accepts, or the exception ends this bind.
                                holder.category.setBackgroundColor(Color.parseColor(product.getLastIssue().getCategoryColor()));
                            }
                            holder.category.setText(product.getLastIssue().getCategory());
                        } else {
                            holder.category.setVisibility(View.GONE);
                        }
                    } else // to avoid duplication we show the year and number respectively
                    {
                        if (getResources().getBoolean(R.bool.show_number_and_year_instead_of_title)) {
                            holder.numYear.setVisibility(View.VISIBLE);
                            String numberTitle = getString(R.string.number).toUpperCase(Locale.getDefault()) + " " + product.getLastIssue().getIssueNumber();
                            holder.title.setText(numberTitle);
                            numYearStr = getString(R.string.order_by_category).toUpperCase(Locale.getDefault()) + " " + product.getLastIssue().getIssueYear();
                            holder.numYear.setText(numYearStr);
                        } else {
                            holder.category.setVisibility(View.VISIBLE);
                            if (product.getLastIssue().getCategoryColor() != null) {
                                holder.category.setBackgroundColor(Color.parseColor(product.getLastIssue().getCategoryColor()));
                            }
                            holder.category.setText(product.getLastIssue().getCategory());
                        }

                    }

                    // "subscription" and "non_consumable" products show only the open button.
                    // Every other type shows preview, purchase and the price.
                    if (product.getType().equalsIgnoreCase("subscription") || product.getType().equalsIgnoreCase("non_consumable")) {
                        holder.price.setVisibility(View.GONE);
                        holder.openButton.setVisibility(View.VISIBLE);
                        holder.previewButton.setVisibility(View.GONE);
                        holder.purchaseButton.setVisibility(View.GONE);
                    } else {
                        holder.openButton.setVisibility(View.GONE);
                        holder.previewButton.setVisibility(View.VISIBLE);
                        holder.purchaseButton.setVisibility(View.VISIBLE);
                        holder.price.setVisibility(View.VISIBLE);

                        String priceText = getString(R.string.price);
                        // With more than one store entry, the price reads as a starting price: two
                        // StoreInfo items use starting_from followed by getPriceToShow().
                        if (product.getStoreInfos() != null && mProductDataSet.get(position).getStoreInfos().size() > 1) {  // if some products with price then that starting from word too;
                            priceText = getString(R.string.starting_from);
                        }

                        if(product.getType().equalsIgnoreCase("inapp_subscription")) {
                            holder.purchaseButton.setText(R.string.subscribe_btn);
                        } else {
                            holder.purchaseButton.setText(R.string.purchase_btn);
                        }

                        priceText += " " + product.getPriceToShow();

                        holder.price.setText(priceText);
                    }

                    // if the issue to display have a version number to show, and the option show_document_version_number is enabled,
                    // show this in the price place (first level documents);
                    if (getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(product.getLastIssue().getIssueVersion())) {
                        holder.price.setVisibility(View.VISIBLE);
                        String version = getString(R.string.version_number, product.getLastIssue().getIssueVersionToShow());
                        holder.price.setText(version);
                    }

                    // With dates enabled, the price line is overwritten again. An issue whose
                    // render style is among the first three constants and has a version shows the
                    // version; any other issue shows its date.
                    if (getResources().getBoolean(R.bool.show_date_edicola_libreria) && product.getLastIssue().getIssueDate() != null) {
                        holder.price.setVisibility(View.VISIBLE);
                        if (product.getLastIssue().getRenderStyle().ordinal() < 3 && product.getLastIssue() != null && StringUtils.isNotEmpty(product.getLastIssue().getIssueVersion())) {
                            String version = getString(R.string.version_number, product.getLastIssue().getIssueVersionToShow());
                            holder.price.setText(version);
                        } else {
                            holder.price.setText(Common.getStringFromDate(product.getLastIssue().getIssueDate()));
                        }

                    }

                    if (getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(product.getLastIssue().getIssueCountry())) {
                        String country = product.getLastIssue().getIssueCountry();
                        // The flag drawable is read from the file path LanguageController gives;
                        // when it cannot be loaded, the flag is hidden.
                        Drawable d = Drawable.createFromPath(LanguageController.getLangImageName(getActivity(), country, false));
                        if (d != null) {
                            holder.country.setVisibility(View.VISIBLE);
                            holder.country.setImageDrawable(d);
                        } else {
                            holder.country.setVisibility(View.GONE);
                        }
                    }

                    if(product.getDownloadSize() > 0) {
                        String downloadSize = Common.formatFileSize(getActivity(), product.getDownloadSize());
                        if (StringUtils.isNotEmpty(downloadSize)) {
                            holder.description.setVisibility(View.VISIBLE);
                            // The "§" in the size string is replaced by the formatted size.
                            String message = getString(R.string.download_size).replace("§", downloadSize + "");
                            holder.description.setText(message);
                        }
                    }

                    if (getResources().getBoolean(R.bool.show_issue_title_in_archive) && mProductDataSet != null && product.getLastIssue() != null) {
                        holder.numYear.setVisibility(View.VISIBLE);
                        holder.numYear.setText(product.getLastIssue().getIssueTitle());
                    }

                    // With R.bool.special_handle_docs_2_levels, a collection hides the extra lines
                    // and shows its document count in the price line.
                    if (getResources().getBoolean(R.bool.special_handle_docs_2_levels) && product.getIssuesCount() > 1) {
                        holder.numYear.setVisibility(View.GONE);
                        holder.description.setVisibility(View.GONE);
                        holder.country.setVisibility(View.GONE);
                        holder.price.setText(getString(R.string.available_documents, product.getIssuesCount()));
                    } else {
                        // The second line is hidden when the title text matches the numYear text
                        // taken as a regular expression, which for plain text means the two are
                        // equal.
                        if (holder.title.getText().toString().matches(holder.numYear.getText().toString())) {
                            holder.numYear.setVisibility(View.GONE);
                        } else {
                            holder.numYear.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if(getResources().getBoolean(R.bool.show_shareable_icon)) {
                    // Collections and products that are not downloaded get no share icon.
                    // Otherwise the icon is shown at 40% alpha when sharing is off.
                    if (product.isACollection() || !product.isDownloaded()) {
                        holder.shareIcon.setVisibility(View.GONE);
                    } else {
                        holder.shareIcon.setVisibility(View.VISIBLE);
                        if(product.getLastIssue().isShare()) {
                            holder.shareIcon.setAlpha(1.f);
                        } else {
                            holder.shareIcon.setAlpha(0.4f);
                        }
                    }
                } else {
                    holder.shareIcon.setVisibility(View.GONE);
                }


                if(getResources().getBoolean(R.bool.show_message_shareable_icon)) {
                    if (product.isACollection() || !product.isDownloaded()) {
                        holder.shareMessageIcon.setVisibility(View.GONE);
                    } else {
                        holder.shareMessageIcon.setVisibility(View.VISIBLE);
                        if(product.getLastIssue().isShareMessage()) {
                            holder.shareMessageIcon.setAlpha(1.f);
                        } else {
                            holder.shareMessageIcon.setAlpha(0.4f);
                        }
                    }
                } else {
                    holder.shareMessageIcon.setVisibility(View.GONE);
                }

                // The spinner follows needToDownloadCover, and only for positions inside that
                // vector.
                if (needToDownloadCover != null && needToDownloadCover.size() > 0) {
                    if (position < needToDownloadCover.size()) {
                        if (needToDownloadCover.get(position)) {
                            if (mTabletMode) {
                                holder.spinner.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_spin, null));
                            } else {
                                holder.spinner.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icn_spin_small, null));
                            }

                            // The rotation starts only when the spinner goes from hidden to
                            // visible, so rebinds do not restart it.
                            if (holder.spinner.getVisibility() == View.GONE) {
                                holder.spinner.setVisibility(View.VISIBLE);
                                holder.spinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                            }

                        } else {
                            holder.spinner.clearAnimation();
                            holder.spinner.setVisibility(View.GONE);
                        }
                    }
                }

                // Stays true when no active, not-on-hold download matches this product, in which
                // case the message and the bar are cleared. Collections match their product hash
                // and show "queued" at 0 progress or "x of n" files; single issues match the
                // last-issue hash.
                boolean found = true;
                for (int i = 0; mLevel1DownloadProgressInfoList != null && i < mLevel1DownloadProgressInfoList.size(); i++) {
                    DownloadProgressInfo downloadProgressInfo = mLevel1DownloadProgressInfoList.get(i);

                    if (product.isACollection() &&
                            downloadProgressInfo.getCode() != null &&
                            downloadProgressInfo.getCode().equals(product.getProductCode()) &&
                            downloadProgressInfo.getHash() != null &&
                            downloadProgressInfo.getHash().equals(product.getHash()) &&
                            !downloadProgressInfo.isOnHold()) {

                        holder.downloadProgressMessage.setVisibility(View.VISIBLE);
                        String textToSet = downloadProgressInfo.getLastProgress() == 0 ?
                                getString(R.string.download_queued) :
                                getString(R.string.download_x_of_n, downloadProgressInfo.getDownladedFiles(), downloadProgressInfo.getNoOfFiles());
                        holder.downloadProgressMessage.setText(textToSet);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(downloadProgressInfo.getLastProgress());
                        // The entry is moved to the holder now showing the product, so that later
                        // progress reaches the right cell.
                        mLevel1DownloadProgressInfoList.get(i).setEdicolaViewHolder(holder);
                        found = false;
                    } else if (downloadProgressInfo.getCode() != null &&
                            downloadProgressInfo.getCode().equals(product.getProductCode()) &&
                            downloadProgressInfo.getHash() != null &&
                            downloadProgressInfo.getHash().equals(product.getLastIssue().getLastIssueHash()) &&
                            !downloadProgressInfo.isOnHold()) {

                        holder.progressBar.setVisibility(View.VISIBLE);

                        if (downloadProgressInfo.getCode().equals(product.getProductCode())) {
                            // Progress is copied only when the entry pointed to another holder, so
                            // that a bind does not reset a bar that is already live.
                            if(downloadProgressInfo.getEdicolaViewHolder() != holder) {
                                holder.progressBar.setProgress(downloadProgressInfo.getLastProgress());
                                downloadProgressInfo.setEdicolaViewHolder(holder);
                            }
                        }
                        found = false;
                    }
                }

                if (found) {
                    holder.downloadProgressMessage.setText("");
                    holder.downloadProgressMessage.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }

            } catch (Exception exc) {
                exc.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Binds issues to level-two cells. The reported count is itemsCount, and binding the last
     * counted cell grows it by gridVisibleThreshold: with 30 issues and a threshold of 12 it goes
     * 12, 24, 30. getItem returns null, so callers read issues directly.
     */
    public class Level2ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        Level2ImageAdapter(Context c) {
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Writes the fragment's itemsCount and notifies this adapter directly.
         */
        void setItemsCount(int count) {
            itemsCount = count;
            notifyDataSetChanged();
        }

        public int getCount() {
            return itemsCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            EdicolaViewHolder holder;
            View view = convertView;
            try {
                // The next page is added when the last counted cell is bound and more titles
                // exist, capped at the title count.
                if (position == (getCount() - 1) && imagesTitles != null && itemsCount < imagesTitles.size()) {
                    int newCount = itemsCount + gridVisibleThreshold;
                    if (newCount > imagesTitles.size()) {
                        newCount = imagesTitles.size();
                    }
                    setItemsCount(newCount);
                }

                if (view == null) {
                    // R.integer.edicola_layout chooses between the level-one cell layout and
                    // image_edicola.
                    if (getResources().getInteger(R.integer.edicola_layout) == 2) {
                        view = inflater.inflate(R.layout.edicola_layout_2, null);
                    } else {
                        view = inflater.inflate(R.layout.image_edicola, null);
                    }

                    holder = new EdicolaViewHolder();
                    holder.background = view.findViewById(R.id.background);
                    holder.price = (TextView) view.findViewById(R.id.price);
                    holder.cover = (ImageView) view.findViewById(R.id.cover);
                    holder.status = (ImageView) view.findViewById(R.id.status);
                    holder.country = (ImageView) view.findViewById(R.id.country);
                    holder.description = (TextView) view.findViewById(R.id.descr);
                    holder.title = (TextView) view.findViewById(R.id.image_title);
                    holder.category = (TextView) view.findViewById(R.id.category);
                    holder.numYear = (TextView) view.findViewById(R.id.number_year);
                    holder.openButton = (Button) view.findViewById(R.id.button_open);
                    holder.spinner = (ImageView) view.findViewById(R.id.spinner_icon);
                    holder.details = (RelativeLayout) view.findViewById(R.id.details_holder);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.download_progressBar);
                    holder.ribbon = (TextView)view.findViewById(R.id.ribbon_overlay);
                    holder.shareIcon = (ImageView) view.findViewById(R.id.share_icon);
                    holder.shareMessageIcon = (ImageView) view.findViewById(R.id.share_message_icon);

                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();
                    LayoutParams progressBarLayoutParams = holder.progressBar.getLayoutParams();
                    progressBarLayoutParams.width = params.width - params.width / 7;
                    holder.progressBar.setLayoutParams(progressBarLayoutParams);

                    holder.cover.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Clicks pass the whole cell to handleItemClickAction: the cover
                                // and the open button pass their grandparent and the background
                                // passes its parent, which follows from how the cell layouts nest
                                // them.
                                handleItemClickAction((int) v.getTag(), (View)v.getParent().getParent());
                            } catch (Exception exc) {
                                exc.getMessage();
                            }
                        }
                    });

                    holder.background.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                handleItemClickAction((int) v.getTag(), (View)v.getParent());
                            } catch (Exception exc) {
                                exc.getMessage();
                            }
                        }
                    });

                    holder.openButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                handleItemClickAction((int) v.getTag(), (View)v.getParent().getParent());
                            } catch (Exception exc) {
                                exc.getMessage();
                            }
                        }
                    });

                    if (getResources().getBoolean(R.bool.hide_status_icon)) {
                        holder.status.setVisibility(View.GONE);
                    } else {
                        holder.status.setVisibility(View.VISIBLE);
                    }

                    if (getResources().getBoolean(R.bool.show_document_version_number)) {
                        holder.price.setTextColor(getResources().getColor(R.color.price_color));
                    } else {
                        holder.price.setTextColor(getResources().getColor(R.color.red));
                    }

                    LayoutParams detailsParams = holder.details.getLayoutParams();
                    detailsParams.height = params.height;
                    holder.details.setLayoutParams(detailsParams);

                    LayoutParams backgroundParams = holder.background.getLayoutParams();
                    backgroundParams.height = params.height;

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    if (getResources().getInteger(R.integer.shadow_mode) > 0) {
                        backgroundParams.width = detailsParams.width;
                        backgroundParams.height = (int) ((float)params.height - 7f * metrics.density);
                        holder.title.setMaxLines(4);
                    }

                    holder.background.setLayoutParams(backgroundParams);

                    if (getResources().getInteger(R.integer.shadow_mode) == 2) {
                        holder.cover.setBackgroundResource(R.drawable.shadow);
                        int padding = (int) (4f * metrics.density); // convert dps to pixels
                        holder.cover.setPadding(padding, padding, padding, padding);

                        holder.title.setTextColor(getResources().getColor(R.color.title_color));
                    }

                    holder.title.setAllCaps(false);
                    // The dimension is already in pixels, so it is applied with the pixel unit.
                    holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.edicola_2nd_title_text_size));

                    view.setTag(holder);
                } else {
                    holder = (EdicolaViewHolder) view.getTag();
                }

                if (holder.position != position) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                holder.position = position;
                holder.cover.setTag(position);
                holder.background.setTag(position);
                holder.openButton.setTag(position);

                // The trimmed title is split at the first newline: "Guide (EN)\n2024" would give
                // the title "Guide (EN)" and the second line "2024".
                if (imagesTitles != null && imagesTitles.size() > position) {
                    String fullTitle = imagesTitles.get(position).trim();
                    if (fullTitle.contains("\n")) {
                        String issueTitle = fullTitle.substring(0, fullTitle.indexOf("\n"));
                        String issueNumberAndYear = fullTitle.substring(fullTitle.indexOf("\n") + 1, fullTitle.length());
                        holder.title.setText(issueTitle);
                        holder.numYear.setText(issueNumberAndYear);
                    }
                }

                if (getContext() != null && getResources().getBoolean(R.bool.show_new_document_badge_edicola)) {
                    holder.ribbon.setText(R.string.new_issue);
                    holder.ribbon.setBackgroundColor(getResources().getColor(R.color.yellow_ribbon));
                    holder.ribbon.setTextColor(getResources().getColor(R.color.ribbon_text_color));
                    boolean isNew = false;
                    // An issue that is not downloaded is new when its last-issue hash appears
                    // among the document ids of any record in DataHolder.newEdicolaRecords.
                    if (!issues[position].isAlreadyDownloaded()) {
                        Set<String> keys = DataHolder.newEdicolaRecords.keySet();
                        Iterator<String> it = keys.iterator();
                        while (it.hasNext()) {
                            String productHash = it.next();
                            String[] docIds = DataHolder.newEdicolaRecords.get(productHash);
                            for (int k = 0; k < docIds.length; k++) {
                                if (docIds[k].equals(issues[position].getLastIssueHash())) {
                                    isNew = true;
                                }
                            }
                        }
                    }
                    holder.ribbon.setVisibility(isNew ? View.VISIBLE : View.GONE);
                }

                if(getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(issues[position].getIssueVersion())) {
                    holder.price.setVisibility(View.VISIBLE);
                    String version = getString(R.string.version_number, issues[position].getIssueVersionToShow());
                    holder.price.setText(version);
                }

                if (getResources().getBoolean(R.bool.show_date_edicola_libreria) && issues[position].getIssueDate() != null) {
                    holder.price.setVisibility(View.VISIBLE);
                    // An issue whose render style is among the first three constants and has a
                    // version shows the version; any other issue shows its date.
                    if (issues[position].getRenderStyle().ordinal() < 3 && StringUtils.isNotEmpty(issues[position].getIssueVersion())) {
                        String version = getString(R.string.version_number, issues[position].getIssueVersionToShow());
                        holder.price.setText(version);
                    } else {
                        holder.price.setText(Common.getStringFromDate(issues[position].getIssueDate()));
                    }
                }

                if(getResources().getBoolean(R.bool.show_download_size_second_level) && issues[position].getPdfSize() > 0) {
                    String downloadSize = Common.formatFileSize(getActivity(), issues[position].getPdfSize());
                    if (StringUtils.isNotEmpty(downloadSize)) {
                        holder.description.setVisibility(View.VISIBLE);
                        String message = getString(R.string.download_size).replace("§", downloadSize + "");
                        holder.description.setText(message);
                    }
                }

                if (getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(issues[position].getIssueCountry())) {
                    String country = issues[position].getIssueCountry();
                    Drawable d = Drawable.createFromPath(LanguageController.getLangImageName(getActivity(), country, false));
                    if (d != null) {
                        holder.country.setVisibility(View.VISIBLE);
                        holder.country.setImageDrawable(d);
                    } else {
                        holder.country.setVisibility(View.GONE);
                    }
                }

                if(getResources().getBoolean(R.bool.show_shareable_icon)) {
                    holder.shareIcon.setVisibility(View.VISIBLE);
                    if(issues[position].isShare()) {
                        holder.shareIcon.setAlpha(1.f);
                    } else {
                        holder.shareIcon.setAlpha(0.4f);
                    }
                } else {
                    holder.shareIcon.setVisibility(View.GONE);
                }

                if(getResources().getBoolean(R.bool.show_message_shareable_icon)) {
                    holder.shareMessageIcon.setVisibility(View.VISIBLE);
                    if(issues[position].isShareMessage()) {
                        holder.shareMessageIcon.setAlpha(1.f);
                    } else {
                        holder.shareMessageIcon.setAlpha(0.4f);
                    }
                } else {
                    holder.shareMessageIcon.setVisibility(View.GONE);
                }


                // A bitmap already on the issue wins over the placeholder and stops the spinner
                // for that position.
                if (issues[position].getBitmapCover() != null) {
                    holder.cover.setImageBitmap(issues[position].getBitmapCover());
                    // set the image as downloaded to stop asynchtask refresh
                    showIcon.set(position, false);

                } else {
                    holder.cover.setImageBitmap(imagesToShow.get(position));
                }

                if (showIcon != null && position < showIcon.size()) {
                    if (showIcon.get(position)) {
                        // error or loading background
                        if (imagesTitles != null) {
                            holder.status.setImageResource(R.drawable.download);
                        }

                        if (mTabletMode) {
                            holder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin));
                        } else {
                            holder.spinner.setImageDrawable(getResources().getDrawable(R.drawable.icn_spin_small));
                        }

                        if (holder.spinner.getVisibility() == View.GONE) {
                            holder.spinner.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
                            holder.spinner.setVisibility(View.VISIBLE);
                        }

                    } else {
                        holder.spinner.clearAnimation();
                        holder.spinner.setVisibility(View.GONE);
                    }
                }

                if (getResources().getBoolean(R.bool.special_handle_docs_2_levels)) {
                    holder.numYear.setVisibility(View.GONE);
                }

                // Placeholder issues get a disabled, empty open button. Only complete issues get
                // the text and status icon set below.
                if(issues[position].getDetailStatus() == DetailStatus.PLACEHOLDER) {
                    holder.openButton.setEnabled(false);
                    holder.openButton.setText("");
                }

                if(issues[position].getDetailStatus() == DetailStatus.COMPLETE) {
                    holder.openButton.setEnabled(true);

                    if (getResources().getBoolean(R.bool.show_category_second_level_libreria)) {
                        holder.category.setVisibility(View.VISIBLE);
                        holder.category.setBackgroundColor(Color.parseColor(issues[position].getCategoryColor()));
                        holder.category.setText(issues[position].getCategory());
                    }

                    // Issues not yet downloaded show "play", "start" or "download" by render
                    // style. Downloaded issues with a "pdf", "web" or "wapp" extension show "read"
                    // (or "start" for web apps), and any other extension shows "play".
                    if (!issues[position].isAlreadyDownloaded()) {
                        if (MRConstants.STREAM_MODE.contains(issues[position].getRenderStyle())) {
                            holder.openButton.setText(R.string.play);
                            holder.status.setImageResource(R.drawable.video);
                        } else if (issues[position].getRenderStyle() == RenderStyle.WEBAPP) {
                            holder.openButton.setText(R.string.start);
                            holder.status.setImageResource(R.drawable.issue_detail_view);
                        } else {
                            holder.openButton.setText(R.string.download);
                            holder.status.setImageResource(R.drawable.download);
                        }
                    } else {
                        String extension = Common.getFileExtension(issues[position].getPdfFileName());
                        if (extension.equalsIgnoreCase("pdf") ||
                                Common.getFileExtension(fileNames.get(position)).equalsIgnoreCase("web") ||
                                Common.getFileExtension(issues[position].getPdfFileName()).equalsIgnoreCase("wapp")) {
                            if (issues[position].getRenderStyle() == RenderStyle.WEBAPP) {
                                holder.openButton.setText(R.string.start);
                            } else {
                                holder.openButton.setText(R.string.read);
                            }
                            holder.status.setImageResource(R.drawable.issue_detail_view);
                        } else {
                            holder.openButton.setText(R.string.play);
                            holder.status.setImageResource(R.drawable.video);
                            if (getResources().getBoolean(R.bool.icon_color_from_the_button)) {
                                holder.status.setColorFilter(getContext().getResources().getColor(R.color.documents_button_color));
                            }
                        }
                    }

                    // This colors the status icon with SRC_IN, which replaces the filter set in
                    // the video branch above.
                    if(getResources().getBoolean(R.bool.icon_color_from_the_button)){
                        holder.status.setColorFilter(getContext().getResources().getColor(R.color.documents_button_color), PorterDuff.Mode.SRC_IN);
                    }

                }

                // Every active, not-on-hold download at this position shows its last progress, and
                // its entry is moved to this holder.
                for (int j = 0; mLevel2DownloadProgressInfoList != null && j < mLevel2DownloadProgressInfoList.size(); j++) {
                    if (mLevel2DownloadProgressInfoList.get(j).getPosition() == position
                            && !mLevel2DownloadProgressInfoList.get(j).isOnHold()) {
                        holder.progressBar.setTag("");
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(mLevel2DownloadProgressInfoList.get(j).getLastProgress());
                        mLevel2DownloadProgressInfoList.get(j).setViewHolder(holder);
                    }
                }

            } catch (Exception exc) {
                exc.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Handles a tap on either level while no main case view is shown. On level one, a collection
     * opens level two, a downloaded single issue opens, and otherwise the download or unblock path
     * runs. On level two, an issue not yet downloaded goes through the offline, duplicate,
     * local-preview, size and render-style checks before it downloads or opens; a downloaded issue
     * simply opens.
     */
    protected void handleItemClickAction(int position, View view) {
        if (getActivity() != null && ((MobileReplicaActivity) getActivity()).isMainCaseViewShown()) {
            return;
        }

        if(firstLevel) {
            // During a refresh, a tap is ignored unless DataHolder.stopRefresh allows stopping the
            // refresh. In that case the spinner stops and taskCanceled makes onEdicolaLoaded keep
            // the current data.
            if (isRefreshing()) {
                if (!DataHolder.stopRefresh) {
                    return;
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                    taskCanceled = true;
                }
            }

            if (products == null) {
                return;
            }

            Product product = products.get(position);

            // A collection opens level two through LoadEdicolaLevel2Task, which is refused while
            // downloads run. The product list is saved as backup so that an empty level two can
            // return to it.
            if (product.getIssuesCount() > 1) {
                if (checkDownloadInProgress()) {
                    String message = getString(R.string.download_in_progess_warning);
                    new MobileReplicaDialog(getActivity(), message).show();
                    return;
                }
                new LoadEdicolaLevel2Task(
                        getActivity(),
                        product,
                        EdicolaFragment.this,
                        true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                MobileReplicaController.setEdicolaProductsBackup(products);
            } else {
                Issue lastIssue = product.getLastIssue();

                // The cell is the grandparent when that is a RelativeLayout, otherwise the parent,
                // so that processIssue gets the cell whose tag is the holder.
                if (lastIssue != null && product.isDownloaded()) {
                    // just reading the issue and providing the updated cover in background
                    View parentView = (View) (view.getParent().getParent() instanceof RelativeLayout ?
                            view.getParent().getParent() : view.getParent());
                    processIssue(lastIssue, false, position, parentView);
                } else {
                    // A reserved issue whose user has expired calls only the MSAD handler when
                    // R.bool.use_msad_login_to_unblock is on; in every other case the download
                    // starts.
                    if (getResources().getBoolean(R.bool.handle_unblock_end_date) && !DeviceStatController.isIndustrialDevice(getActivity()) && lastIssue.isReserved()) {
                        if (MobileReplicaController.isUserExpired(getContext())) {
                            if(getResources().getBoolean(R.bool.use_msad_login_to_unblock)) {
                                MSADUserController.onMSADSessionExpired(getContext());
                            } else {
                                startDownloadProcess(position, 1, view);
                            }
                        } else {
                            startDownloadProcess(position, 1, view);
                        }
                    }else{
                        startDownloadProcess(position, 1, view);
                    }
                }
            }
        } else {
            // second level
            if (!issues[position].isAlreadyDownloaded()) {
                if(!SettingsController.isOnline(getActivity())) {
                    new MobileReplicaDialog(getActivity(), getString(R.string.connectivity_error_message)).show();
                    return;
                }else{
                    // A URL entry that contains "NoLoad--Error" clears the stored cover before the
                    // download goes on.
                    if(imageUrls[position].contains("NoLoad--Error")) {
                        issues[position].setCover(null);
                    }
                }

                // A position that already has a download entry ignores further taps.
                for(int j = 0; mLevel2DownloadProgressInfoList != null && j < mLevel2DownloadProgressInfoList.size(); j++) {
                    if(mLevel2DownloadProgressInfoList.get(j).getPosition() == position) {
                        return;
                    }
                }

                FragmentActivity activity = getActivity();
                // When PDFController finds a preview file of the expected size, the issue is
                // registered, opened and marked downloaded without any network access.
                boolean exists = PDFController.getInstance().checkPreviewFile(activity, issues[position].getPdfFileName(), issues[position].getPdfSize());
                if (exists) {
                    PDFController.getInstance().insertIssue(activity, issues[position]);
                    processIssue(issues[position], false, position, view);
                    downloaded.setElementAt(false, position);
                    issues[position].setAlreadyDownloaded(true);
                    showIcon.set(position, false);
                    if (mEdicolaGridLevel2 != null) mEdicolaGridLevel2.invalidateViews();
                    return;
                }

                // Same 5 MB rule as on level one: above 5,242,880 bytes without Wi-Fi, the
                // download waits for confirmation.
                if (issues[position].getPdfSize() > 1024 * 1024 * 5 // 5 MB
                        && !(SettingsController.wifiConnection(activity))) {

                    final OnClickListener onOK = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View grid_cell = view;
                            downloadPdf(grid_cell, issues[position], position, 3);
                        }};

                    final String title = getString(R.string.download_pdf_confirm);
                    new MobileReplicaDialog(activity, title, getString(R.string.button_continue), onOK, getString(R.string.button_cancel), null).show();
                } else {
                    // Streamed and web-app issues are registered, marked finished through mode 3
                    // and opened, without any file download.
                    if (MRConstants.STREAM_MODE.contains(issues[position].getRenderStyle()) ||
                            issues[position].getRenderStyle() == RenderStyle.WEBAPP) {
                        PDFController.getInstance().insertIssue(activity, issues[position]);
                        onDownloadFinishedSuccessfully(position, 3, issues[position].getProdCode(), issues[position].getLastIssueHash());
                        processIssue(issues[position], false, position, view);
                    } else { // download base file;
                        // The single & evaluates both operands, and the result is the same as with
                        // &&.
                        if (getResources().getBoolean(R.bool.handle_unblock_end_date) && !DeviceStatController.isIndustrialDevice(getActivity()) & issues[position].isReserved()) {
                            if (getContext() == null || MobileReplicaController.isUserExpired(getContext())) {
                                if(getResources().getBoolean(R.bool.use_msad_login_to_unblock)) {
                                    MSADUserController.onMSADSessionExpired(getContext());
                                } else {
                                    downloadPdf(view, issues[position], position, 3);
                                }
                            } else {
                                downloadPdf(view, issues[position], position, 3);
                            }
                        } else {
                            downloadPdf(view, issues[position], position, 3);
                        }
                    }
                }
            } else {
                processIssue(issues[position], false, position, view);
            }
        }
    }

    /**
     * Only with R.bool.support_folder_massive_download, and only for a collection. A running
     * collection download offers to cancel. Otherwise a confirmation lists a DownloadProgressInfo
     * built from the product at progress 0, redraws the grid and asks the listener to start the
     * download.
     */
    private void handleItemLongClickAction(Product product) {
        if (getResources().getBoolean(R.bool.support_folder_massive_download)
                && product != null && product.getIssuesCount() > 1 && getActivity() != null) {

            if (isCollectionDownloading(product.getHash())) {
                cancelCollectionDownload(product);
                return;
            }

            new MobileReplicaDialog(
                    getActivity(),
                    getString(R.string.start_collection_massive_download, product.getProductTitle()),
                    getString(R.string.yes),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DownloadProgressInfo mInfo = new DownloadProgressInfo(product);
                            mInfo.setLastProgress(0);
                            mLevel1DownloadProgressInfoList.add(mInfo);
                            mGridAdapterLevel1.notifyDataSetChanged();
                            mEdicolaFragmentListener.onCollectionDownloadRequested(product);
                        }
                    },
                    getString(R.string.no),
                    null).show();
        }
    }

    /**
     * Updates every level-one entry whose hash equals productHash. For example, progress 30 with 3
     * of 10 files makes the cell read "3 of 10" on the next redraw.
     */
    public void updateDownloadCollectionProgressInfo(String productHash, int progress, int nofiles, int totalfiles) {
        for (DownloadProgressInfo info : mLevel1DownloadProgressInfoList) {
            if (info.getHash().equals(productHash)) {
                info.setLastProgress(progress);
                info.setDownladedFiles(nofiles);
                info.setNoOfFiles(totalfiles);
            }
        }

        mGridAdapterLevel1.notifyDataSetChanged();
    }

    /**
     * Drops the collection's entry. The completion toast appears only when the download succeeded
     * and the fragment is visible.
     */
    public void notifyDownloadCollectionTaskFinished(String collectionHash, boolean downloadResult) {
        removeDownloadInfo(collectionHash);
        if (getContext() != null && isVisible() && downloadResult) {
            Toast.makeText(getContext(), getText(R.string.folder_download_complete), Toast.LENGTH_SHORT).show();
        }

        mGridAdapterLevel1.notifyDataSetChanged();
    }

    /**
     * After confirmation, the listener is asked to cancel, and the entry is removed at once rather
     * than waiting for the task to report.
     */
    private void cancelCollectionDownload(final Product product) {
        // stop collection download if don't want to wait
        if (getContext() != null) {
            new MobileReplicaDialog(getContext(),
                    getString(R.string.stop_collection_massive_download, product.getProductTitle()),
                    getString(R.string.yes),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mEdicolaFragmentListener.onCancelCollectionDownloadRequested(product);
                            removeDownloadInfo(product.getHash());
                            mGridAdapterLevel1.notifyDataSetChanged();
                        }
                    }, getString(R.string.no), null).show();
        }
    }

    /**
     * Removes only the first entry with this hash; the iterator is used so that removal during the
     * loop is allowed.
     */
    private void removeDownloadInfo(String collectionHash) {
        for (Iterator<DownloadProgressInfo> iterator = mLevel1DownloadProgressInfoList.iterator(); iterator.hasNext(); ) {
            DownloadProgressInfo info = iterator.next();
            if (info.getHash().equals(collectionHash)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * True when any level-one entry carries this hash. Single-issue entries hold a last-issue
     * hash, and collection entries hold the product hash.
     */
    private boolean isCollectionDownloading(String collectionHash) {
        if (mLevel1DownloadProgressInfoList != null) {
            for (DownloadProgressInfo info : mLevel1DownloadProgressInfoList) {
                if (info.getHash().equals(collectionHash)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Skips a product whose code is already in the level-one download list. A preview (type 2)
     * fetches full details with RetrieveIssueDetailsTask, which reports to onIssueInfoLoaded; any
     * other type passes the stored last issue straight to onIssueInfoLoaded. Afterwards, the
     * cell's bar is shown at 0.
     */
    private void startDownloadProcess(final int position, int downloadType,final  View view) {
        try {

            mPurchaseProdCode = products.get(position).getProductCode();
            for (int i = 0;  mLevel1DownloadProgressInfoList != null && i < mLevel1DownloadProgressInfoList.size(); i++) {
                if (mLevel1DownloadProgressInfoList.get(i).getCode() != null && mLevel1DownloadProgressInfoList.get(i).getCode().equals(mPurchaseProdCode)) {
                    return;
                }
            }

            View parentView = (View) (view.getParent().getParent() instanceof RelativeLayout ?
                    view.getParent().getParent() : view.getParent());

            Product product = products.get(position);
            Issue lastIssue = product.getLastIssue();

            if (downloadType == 2 && lastIssue != null) {
                // the preview's sample_pages come with the issue details
                new RetrieveIssueDetailsTask(getActivity(), product.getIssuesUrl(), position, this, parentView, downloadType,
                        product.getProductCode(), product.getProductTitle(), lastIssue, product.getCrc())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                onIssueInfoLoaded(product.getLastIssue(), position, false, parentView, downloadType);
            }

            ProgressBar progressBar = (ProgressBar) parentView.findViewById(R.id.download_progressBar);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setTag("");
            progressBar.setProgress(0);

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Reloads through renewSession when a reload is pending, products are missing or the filter
     * changed, but only while the activity reports the edicola as its current section. Level two,
     * or a missing product list, then makes resetFragmentVariables set up the level-two layout.
     * The title is always refreshed.
     */
    public void updateScreenData() {
        if (  (DataHolder.mShouldReloadEdicola || products == null || DataHolder.sFiltreChanged) && ((MobileReplicaActivity)getActivity()).isEdicolaCurrentSection() ) {
            // After a filter change, the filtered DataHolder list is taken first, so renewSession
            // decides from it whether to reload.
            if (DataHolder.sFiltreChanged) {
                products = DataHolder.mEdicolaProducts;
            }
            renewSession(null);
        }

        if (!firstLevel || products == null) {
            resetFragmentVariables();
        }

        updateScreenTitle();
    }

    /**
     * Shows a dialog when the in-app service did not connect. Otherwise, for each product whose
     * code equals mPurchaseProdCode, it saves the first store's purchase URL and either launches
     * the PurchaseManager flow (for "inapp_non_consumable") or starts the subscription activity
     * for a result (for "inapp_subscription"), handing the product over in
     * DataHolder.mProductToPurchase.
     */
    private void startPurchaseProcedure() {
        try {
            if (!PurchaseManager.mIapSuccess) {
                new MobileReplicaDialog(getActivity(),
                        getString(R.string.inapp_cannot_connect_title),
                        PurchaseManager.mIapError).show();
            } else {
                for (int i = 0; i < products.size(); i++) {
                    Product product = products.get(i);
                    if (product.getProductCode().equals(mPurchaseProdCode)) {
                        // set purchase url
                        mPurchaseProdUrl = ((StoreInfo) product.getStoreInfos().get(0)).getPurchaseUrl();
                        if (product.getType().equalsIgnoreCase("inapp_non_consumable")) {
                            // launch purchase procedure
                            PurchaseManager.launchPurchaseFlow(getActivity(), ((StoreInfo) products.get(i).getStoreInfos().get(0)).getStoreProductId(), 12575, this);
                        }
                        if (product.getType().equalsIgnoreCase("inapp_subscription")) {
                            // start subscription procedure
                            DataHolder.mProductToPurchase = products.get(i);
                            Intent intent = new Intent(getString(R.string.subscription_activity_action));
                            startActivityForResult(intent, 11111);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    @Override
    public void onPurchaseFlowFinished(boolean success, String errorMessage, String purchaseToken, String productId, long purchaseTime, String orderId) {
        try {
            if (!success) {
                new MobileReplicaDialog(getActivity(), getString(R.string.inapp_purchase_canceled) + ": " + errorMessage).show();
            } else {
                // Three zero values are stored with the token; the saved purchase URL must already
                // be set by startPurchaseProcedure.
                MobileReplicaController.getNewInstance().updatePurchaseInfo(getActivity(), productId, purchaseToken, 0, 0, 0);
                // start asynchTask for sending unlock request to server
                new HandlePurchaseTask(getActivity()).execute(new Object[]{purchaseToken, mPurchaseProdUrl, this, productId, null});
            }
        }catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Inflates the swipe layout only once and reuses it, but rewires the refresh listener,
     * adapter, click and scroll listeners and paddings on every call, so each call creates a new
     * adapter over DataHolder.mEdicolaProducts.
     */
    private void initEdicolaLayout(LayoutInflater inflater) {

        if (mSwipeRefreshLayout == null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout)inflater.inflate(R.layout.edicola_list, null);
        }

        // Set the color scheme of the SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh runs only online and with no download running, using the current
                // search filter. In every other case it shows a dialog and stops the spinner.
                if (SettingsController.isOnline(getActivity())) {
                    if (checkDownloadInProgress()) {
                        String message = getString(R.string.download_in_progess_warning);
                        new MobileReplicaDialog(getActivity(), message).show();
                        mSwipeRefreshLayout.setRefreshing(false);
                        return;
                    } else {
                        DataHolder.setShowDialogRefresh(false);
                        onRefreshEdicola(false, DataHolder.mSearchFilter);
                    }
                } else {
                    String title = getString(R.string.dialog_title);
                    String body = getString(R.string.impossibile_aggiornare) + getString(R.string.connectivity_error_message) + "!";
                    new MobileReplicaDialog(getActivity(), title, body).show();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The adapter is bound to the DataHolder list, which also becomes the fragment's products.
        products = DataHolder.mEdicolaProducts;
        mEdicolaGridLevel1 = (GridView)mSwipeRefreshLayout.findViewById(R.id.grid_view);
        mGridAdapterLevel1 = new ImageAdapter(getActivity(), products);
        mEdicolaGridLevel1.setAdapter(mGridAdapterLevel1);

        mEdicolaGridLevel1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                handleItemClickAction(position, v);
            }
        });

        // Set grid columns width
        int dimen = getResources().getDimensionPixelSize(R.dimen.level_1_column_width);
        mEdicolaGridLevel1.setColumnWidth(dimen);


        mEdicolaGridLevel1.setOnScrollListener(new AbsListView.OnScrollListener() {
            static final int ITEMS_THRESHOLD = 1;
            int lastFvi = 0;

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the top (first item 0) the flag is 0, and further down it is
                // Integer.MAX_VALUE. The mode is MIN_VALUE when the first visible item moved up,
                // MAX_VALUE when it moved down and 0 when unchanged: going from 5 to 3 gives
                // MIN_VALUE.
                int hideStatusBarFlag = firstVisibleItem < ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
                int mode;
                if (lastFvi - firstVisibleItem > 0) {
                    mode = Integer.MIN_VALUE;
                } else if (lastFvi != firstVisibleItem){
                    mode = Integer.MAX_VALUE;
                } else {
                    mode = 0;
                }
                MobileReplicaActivity.onMainContentScrolled(hideStatusBarFlag, mode);
                lastFvi = firstVisibleItem;
                // The position and count are also published in DataHolder for use outside this
                // fragment.
                DataHolder.firstVisibleItem = firstVisibleItem;
                DataHolder.visibleItemCount = visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // SCROLL_STATE_FLING == 2 and SCROLL_STATE_IDLE == 0
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // Touch scrolling cancels queued work, so the old visible range does not keep
                    // loading.
                    stopBackgroundTaskQueue();
                }
                // Idle (0) refills the queue for the new visible range; a fling changes nothing.
                if (scrollState == 0) {
                    startBackgroundTaskQueue();
                }
            }
        });

        TypedValue tv = new TypedValue();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            // The top padding is the action bar height plus 17 dp, and the bottom is 10 dp. A 56
            // dp bar at density 2 gives 112 + 34 = 146 px on top and 20 px at the bottom, and the
            // refresh spinner ends at that same offset.
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,dm);
            int actionBarVerticalEndPaddingDP = 17;// including borders
            int bottomEndPaddingDP = 10;// including borders
            int actionBarVerticalEndPadding = (int) (dm.density * actionBarVerticalEndPaddingDP);
            int bottomEndPadding = (int) (dm.density * bottomEndPaddingDP);
            mEdicolaGridLevel1.setPadding(0, actionBarHeight + actionBarVerticalEndPadding, 0, bottomEndPadding);
            mSwipeRefreshLayout.setProgressViewOffset(false, 0,
                    actionBarHeight + actionBarVerticalEndPadding);
        }

    }

    /**
     * Returns the open button for "subscription" and "non_consumable" products, otherwise the
     * preview button, of the first visible cell. It returns null when there is no grid or any
     * lookup throws.
     */
    public View getFirstItemButton() {
        try {
            if (mEdicolaGridLevel1 != null) {
                int firstVisibleItemPosition = mEdicolaGridLevel1.getFirstVisiblePosition();
                // child views are indexed relative to the first visible position
                if (products.get(firstVisibleItemPosition).getType().equalsIgnoreCase("subscription") ||
                        products.get(firstVisibleItemPosition).getType().equalsIgnoreCase("non_consumable")) {
                    return mEdicolaGridLevel1.getChildAt(0).findViewById(R.id.button_open);
                } else {
                    return mEdicolaGridLevel1.getChildAt(0).findViewById(R.id.preview_button);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * True only on level one with at least one product.
     */
    public boolean canShowCaseView() {
        if (firstLevel && products != null && products.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Refused while downloads run. On level one it reloads with the search text and shows the
     * spinner; on level two it does nothing.
     */
    public void handleSearch(String text) {
        if (checkDownloadInProgress()) {
            final MobileReplicaDialog warningDialog = new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning));
            warningDialog.show();
            return;
        }

        if (firstLevel) { // to avoid search on 2nd level;
            onRefreshEdicola(true, text);
        }

    }

    /**
     * The selection is saved under the filter named by the key, and unknown keys save nothing.
     * Level one then reloads with the current search filter after resetting
     * DataHolder.stopRefresh. Level two reapplies only the category through applyCategoryFilter.
     */
    public void handleFilters(String selection, String filter) {
        if (checkDownloadInProgress()) {
            final MobileReplicaDialog warningDialog = new MobileReplicaDialog(getActivity(), getString(R.string.download_in_progess_warning));
            warningDialog.show();
            return;
        }

        switch (filter) {
            case "CATEGORIES_FILTER":
                AreaCategoryController.saveCategory(getActivity(), selection);
                break;
            case "AREAS_FILTER":
                AreaCategoryController.saveArea(getActivity(), selection);
                break;
            case "LANGUAGE_FILTER":
                LanguageController.saveLanguage(getActivity(), selection);
                break;
        }

        if (firstLevel) {
            DataHolder.stopRefresh = false; //reset the state;
            onRefreshEdicola(true, DataHolder.mSearchFilter);
        } else {
            applyCategoryFilter(selection);
        }
    }

    /**
     * Rewrites the category id in the level-two product's issues URL. For example,
     * "list/category/12/issues" with id 7 becomes "list/category/7/issues", and "category/-3" is
     * matched as well. It then frees the old covers, reloads level two and sets reloadOnBack.
     */
    public void applyCategoryFilter(String categoryId) {
        String issuesUrl = DataHolder.sSecondLevelProduct.getIssuesUrl();
        String oldCategoryId = issuesUrl.replaceAll("category/(-?[\\d]+)", "category/" + categoryId);
        DataHolder.sSecondLevelProduct.setIssuesUrl(oldCategoryId);

        // The old cover bitmaps are recycled before the reload replaces them.
        setImagesToShow(null);

        new LoadEdicolaLevel2Task(getActivity(), DataHolder.sSecondLevelProduct,
                EdicolaFragment.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        reloadOnBack = true;
    }

    @Override
    public void onBackgroundImageDownload(Bitmap image) {
        // A null image keeps the current background.
        if (image != null) {
            updateBackgroundImage(image);
        }
    }

    @Override
    public void onBackgroundImageFailure(String backgroundColor) {
        // Stored without redrawing; resetFragmentVariables uses it the next time it runs.
        mBackgroundColor = backgroundColor;
    }

    /**
     * Called when a detail task finishes. It redraws the current grid and queues a priority-1
     * cover task for the matching item, but only while that item is visible. On level two the item
     * must also still lack a bitmap cover.
     */
    public void onDetailTaskCompleted(String prodHash, Object result) {
        if (firstLevel) {
            if (products != null) {
                mGridAdapterLevel1.notifyDataSetChanged();
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).getHash().equals(prodHash)
                            && i <= mEdicolaGridLevel1.getLastVisiblePosition()
                            && i >= mEdicolaGridLevel1.getFirstVisiblePosition()) {
                        String coverFileName = products.get(i).hasCustomCover() ? products.get(i).getCoverFileName() : products.get(i).getLastIssue().getCoverFileName();
                        String imageUrl = products.get(i).hasCustomCover() ? products.get(i).getImageUrl() : products.get(i).getLastIssue().getImageUrl();
                        EdicolaThreadPoolManager.getInstance().addCoverDownloadTask(imageUrl, coverFileName, products.get(i), getContext(), 1);
                    }
                }
            }
        } else {
            if (issues != null) {
                for (int i = 0; i < issues.length; i++) {
                    if (issues[i].getLastIssueHash().equals(prodHash)
                            && issues[i].getBitmapCover() == null
                            && i <= mEdicolaGridLevel2.getLastVisiblePosition()
                            && i >= mEdicolaGridLevel2.getFirstVisiblePosition()) {
                        EdicolaThreadPoolManager.getInstance().addCoverDownloadTask(issues[i].getImageUrl(), issues[i].getCoverFileName(), issues[i], getContext(), 1);
                    }
                }
                mGridAdapterLevel2.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores a downloaded cover on the current level, using the error cover when the bitmap is
     * null, stops that item's spinner and passes the bytes to onImageLoadingComplete. It returns
     * without doing anything when item is null or products is null, even on level two. Level two
     * finds the item with equals, level one with indexOf.
     */
    public void onCoverTaskCompleted(Bitmap coverBitmap, byte[] coverData, String imageUrl, String savePath, AbstractProduct item) {
        if (item == null) {
            return;
        }

        if (products == null) {
            return;
        }


        if (!firstLevel) {
            int index = -1;
            for (int i = 0; i < issues.length; i++) {
                if (issues[i].equals(item)) {
                    index = i;
                    break;
                }
            }

            if (index != -1) {
                Bitmap newCover = coverBitmap == null ? mErrorCover : coverBitmap;
                imagesToShow.set(index, newCover);
                showIcon.set(index, false);
                onImageLoadingComplete(0, index, newCover, coverData, savePath);

                mGridAdapterLevel2.notifyDataSetChanged();
            }

        } else {
            int index = products.indexOf(item);
            if (index != -1) {
                Bitmap newCover = coverBitmap == null ? mErrorCover : coverBitmap;
                issuesCovers.set(index, newCover);
                needToDownloadCover.set(index, false);
                onImageLoadingComplete(0, index, newCover, coverData, savePath);

                mGridAdapterLevel1.notifyDataSetChanged();
            }
        }

    }

    /**
     * Views of one grid cell, kept as the cell's tag. position is the adapter position last bound,
     * and download entries hold a reference to the holder so they can update its bar.
     */
    public static class EdicolaViewHolder {
        ImageView cover;
        ImageView status;
        ImageView spinner;
        Button openButton;
        Button previewButton;
        Button purchaseButton;
        TextView title;
        TextView numYear;
        TextView category;
        TextView description;
        TextView price;
        RelativeLayout details;
        public ProgressBar progressBar;
        int position;
        View background;
        TextView downloadProgressMessage;
        ImageView country;
        TextView ribbon;
        ImageView shareMessageIcon;
        ImageView shareIcon;
    }


    /**
     * Listener of the issue grid: touch scrolling cancels queued work, idle refills it, and every
     * scroll reports the same top flag and direction mode as the level-one listener.
     */
    private AbsListView.OnScrollListener mLevel2OnScrollListener = new AbsListView.OnScrollListener() {
        static final int ITEMS_THRESHOLD = 1;
        int lastFvi = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //stop downloads when the grid is in motion
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                stopBackgroundTaskQueue();
            }
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                startBackgroundTaskQueue();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int hideStatusBarFlag = firstVisibleItem < ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
            int mode;
            if (lastFvi - firstVisibleItem > 0) {
                mode = Integer.MIN_VALUE;
            } else if (lastFvi != firstVisibleItem){
                mode = Integer.MAX_VALUE;
            } else {
                mode = 0;
            }
            MobileReplicaActivity.onMainContentScrolled(hideStatusBarFlag, mode);
            lastFvi = firstVisibleItem;
        }
    };

    /**
     * Implemented by the owner to start or cancel the download of every issue of a collection;
     * this fragment only tracks progress through updateDownloadCollectionProgressInfo and
     * notifyDownloadCollectionTaskFinished.
     */
    public interface EdicolaFragmentListener {
        void onCollectionDownloadRequested(Product product);
        void onCancelCollectionDownloadRequested(Product product);
    }

    /**
     * The adapter is notified only when the level-two grid exists; otherwise the count waits for
     * the grid to be built.
     */
    public void setItemsCount(int count) {
        itemsCount = count;
        if (mEdicolaGridLevel2 != null) {
            mGridAdapterLevel2.notifyDataSetChanged();
        }
    }

    /**
     * Passing null recycles the current bitmaps, except the shared error cover, and empties the
     * old vector before it is replaced. Passing a vector just replaces the reference.
     */
    public void setImagesToShow(Vector<Bitmap> imagesToShow) {
        if (imagesToShow == null && this.imagesToShow != null) {
            for (Bitmap image : this.imagesToShow) {
                if (image != mErrorCover) image.recycle();
            }
            this.imagesToShow.clear();
        }
        this.imagesToShow = null;
        this.imagesToShow = imagesToShow;
    }

    /**
     * An index outside the vector is ignored.
     */
    public void changeImageAt(int index, Bitmap cover) {
        if (imagesToShow != null && imagesToShow.size() > index) {
            imagesToShow.set(index, cover);
        }
    }

    /**
     * Inflates grid_view_with_background, creates the level-two adapter on the fragment's counters
     * and sets the grid's top padding to the action bar height plus 17 dp and its bottom padding
     * to 10 dp. Errors are swallowed, leaving the previous views in place.
     */
    private void initLayout() {
        try {
            onScrollListener = new AbsListView.OnScrollListener() {
                static final int ITEMS_THRESHOLD = 1;
                int lastFvi = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int fvi = firstVisibleItem <= ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;
                    int mode;
                    if (lastFvi - firstVisibleItem > 0) {
                        mode = Integer.MIN_VALUE;
                    } else if (lastFvi != firstVisibleItem){
                        mode = Integer.MAX_VALUE;
                    } else {
                        mode = 0;
                    }
                    MobileReplicaActivity.onMainContentScrolled(fvi, mode);
                    lastFvi = firstVisibleItem;
                }
            };

            mParentLayout = (FrameLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_view_with_background, null);

            mEdicolaGridLevel2 = (GridView) mParentLayout.findViewById(R.id.grid_view);
            mBackgroundView = (ImageView) mParentLayout.findViewById(R.id.background_image);
            mGridAdapterLevel2 = new Level2ImageAdapter(getActivity());
            mEdicolaGridLevel2.setAdapter(mGridAdapterLevel2);
            mEdicolaGridLevel2.setTag(0);
            mEdicolaGridLevel2.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            int gridPaddingBottomDP = 10;// including borders
            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,mDisplayMetrics);
                int actionBarVerticalEndPaddingDP = 17;// including borders
                int actionBarVerticalEndPadding = (int) (mDisplayMetrics.density * actionBarVerticalEndPaddingDP);
                int gridPaddingTop = actionBarHeight + actionBarVerticalEndPadding;
                int paddingBottom = (int) (mDisplayMetrics.density * gridPaddingBottomDP);
                mEdicolaGridLevel2.setPadding(0, gridPaddingTop, 0, paddingBottom);
            }

        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    /**
     * Measures the screen again, then swaps in the level-two layout when the holder is empty or
     * shows the swipe layout, attaches the level-two scroll listener and applies the background
     * image, or else the background color.
     */
    protected void resetFragmentVariables() {
        try {
            // update tablet mode, it is possible to change orientation and density
            mDisplayMetrics = getResources().getDisplayMetrics();
            mTabletMode = Common.isTablet(getActivity());
            double diagonal = Math.sqrt((mDisplayMetrics.widthPixels * mDisplayMetrics.widthPixels) +
                    (mDisplayMetrics.heightPixels * mDisplayMetrics.heightPixels));
            mDiagonalInch = diagonal / mDisplayMetrics.densityDpi;

            // A holder already showing the level-two layout keeps it, so repeated calls do not
            // inflate it again.
            if (fragmentLayout != null && ((fragmentLayout.getChildCount() > 0 &&
                    fragmentLayout.getChildAt(0) instanceof SwipeRefreshLayout) || fragmentLayout.getChildCount() == 0)) {
                fragmentLayout.removeAllViews();
                initLayout();
                fragmentLayout.addView(mParentLayout);
            }

            if (mEdicolaGridLevel2 != null) {
                mEdicolaGridLevel2.setOnScrollListener(mLevel2OnScrollListener);
            }

            if (mBackgroundView != null && mBackgroundImage != null) {
                mBackgroundView.setImageBitmap(mBackgroundImage);
            } else if (StringUtils.isNotEmpty(mBackgroundColor) && mEdicolaGridLevel2 != null) {
                mEdicolaGridLevel2.setBackgroundColor(Color.parseColor(mBackgroundColor));
            }

        } catch (Exception exc) {
            exc.getMessage();
        }
    }

    /**
     * Always clears the color, so a later failure has to supply a new one before it is used.
     */
    protected void updateBackgroundImage(Bitmap backgroundImage) {
        mBackgroundImage = backgroundImage;
        mBackgroundColor = null;
    }

}
