/*
 * Shows downloaded news items in a grid and lets the user switch between the full list and an
 * archive view through an options-menu toggle. Items come from NewsController: refreshUI loads
 * stored items, and the download task reports new and disabled items back through the listener
 * callbacks. Items with status "N" are marked read on a timer two seconds after they are shown.
 * Tapping a card opens a detail dialog built from the cover.jpeg and index.html files in the
 * item's folder under the app files directory. The action button opens a bottom sheet to archive,
 * delete or unarchive the item. The number of grid columns and the spacing between them come from
 * the screen width.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.ActionsController;
import it.gear.mobilereplica.controller.NewsController;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.tasks.SyncActionsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with NewsController as the download listener, so downloaded and disabled items
 * reach this fragment through onUnreadNewsReceived and onDisabledNewsReceived.
 */
public class NewsFragment extends Fragment implements Callbacks.OnDownloadAllNewsListener {

    public SwipeRefreshLayout mSwipeRefreshLayout;
    public FragmentManager mFragmentManager;
    public NewsAdapter mNewsAdapter;
    private OnNewsInfoUpdateListener mNewsInfoUpdateListener;
    public RecyclerView mNewsRecyclerView;
    /**
     * Holds the last list loaded by refreshUI in ALL mode. NewsAdapter.setNews reverses this same
     * list object in place, so after a refresh it is in displayed order.
     */
    List<News> mStoredNews;
    /**
     * Delay in milliseconds, as Timer.schedule expects, so new items are marked read two seconds
     * after they appear.
     */
    final int markAsReadDelayTime = 2000;
    /**
     * Set to ALL in onCreateView and flipped by the menu item. It controls downloads, which list
     * is shown and whether the pending mark-as-read timers still run.
     */
    private Mode mode;
    /**
     * Minimum column width in dp. updateGridColumnsNumber fits as many columns of this width as
     * the screen allows.
     */
    final int columnWidthDp = 310;
    /**
     * Looked up in the activity layout, not in this fragment's view. refreshWarning uses it
     * directly, so onCreateView must find it first.
     */
    TextView warning;
    NewsBottomSheetDialogFragment mNewsBottomSheetDialogFragment;

    public NewsFragment() {
        // Required empty public constructor
    }

    /**
     * Without setHasOptionsMenu the archive toggle would never reach onPrepareOptionsMenu or
     * onOptionsItemSelected.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setHasOptionsMenu(true);
    }

    public void setOnNewsInfoUpdateListener(OnNewsInfoUpdateListener mListener) {
        this.mNewsInfoUpdateListener = mListener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width in dp changes on rotation, so the column count and spacing are computed
        // again.
        updateGridColumnsNumber();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The archive item is made visible and given the default tint each time the menu is
        // prepared.
        menu.findItem(R.id.archived_news_item).setVisible(true);
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), R.drawable.ic_book));
        DrawableCompat.setTint(drawable, getContext().getResources().getColor(R.color.menu_item_tint));
        menu.findItem(R.id.archived_news_item).setIcon(drawable);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles between ALL and ARCHIVE. Example: in ALL, a tap switches to ARCHIVE, tints the
        // book icon with documents_button_color, and refreshUI loads the archived list with
        // swipe-to-refresh off.
        if (item.getItemId() == R.id.archived_news_item) {
            Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(getContext(), R.drawable.ic_book));
            if (mode == Mode.ALL) {
                mode = Mode.ARCHIVE;
                DrawableCompat.setTint(drawable, getContext().getResources().getColor(R.color.documents_button_color));
            } else if (mode == Mode.ARCHIVE) {
                mode = Mode.ALL;
                DrawableCompat.setTint(drawable, getContext().getResources().getColor(R.color.menu_item_tint));
            }
            item.setIcon(drawable);
            refreshUI();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mFragmentManager = getFragmentManager();
        // Each new view starts in ALL mode, whatever mode the previous view was in.
        mode = Mode.ALL;
        if (getActivity() != null)
            warning = getActivity().findViewById(R.id.empty_message);

        // The inflated layout is kept in the field and reused if the fragment builds its view
        // again. It is inflated without a parent because it is returned as the root view.
        if (mSwipeRefreshLayout == null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(
                    R.layout.news_fragment, null);
        }

        mNewsRecyclerView = mSwipeRefreshLayout.findViewById(R.id.news_recycler_view);
        mNewsAdapter = new NewsAdapter(getContext());
        mNewsAdapter.setOnItemClickListener(onItemClickListener);
        mNewsRecyclerView.setAdapter(mNewsAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        refreshUI();
        boolean downloadLaunched = false;
        // When the loaded list is empty, the spinner and the download are posted to the layout so
        // they run once it is attached. Otherwise the download starts at once. Either way exactly
        // one launch happens here, and a null list takes the immediate path.
        if (mStoredNews != null && mStoredNews.size() == 0) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    launchDownloadTask();
                }
            });
            downloadLaunched = true;
        }
        if (!downloadLaunched) {
            launchDownloadTask();
        }
        updateGridColumnsNumber();

        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int actionBarHeight = 0;
        // Pads the list and moves the refresh spinner down by the action bar height plus 17dp, so
        // the first row starts below the bar. Example: 56dp at density 2 gives 112px, plus 34
        // gives 146px. The compound += truncates the float back to int.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
            actionBarHeight += (17 * metrics.density);
            mNewsRecyclerView.setPadding(0, actionBarHeight, 0, (int) (10 * metrics.density));
            mSwipeRefreshLayout.setProgressViewOffset(false, 0, actionBarHeight);
        }

        return mSwipeRefreshLayout;
    }

    /*
    Launches the download task, or attaches this fragment as listener if it is already running.
     */
    public void launchDownloadTask() {
        // Does nothing in ARCHIVE mode. If a download is already running, this fragment is only
        // attached as its listener, so a second task is not started.
        if (mode == Mode.ALL) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            if (NewsController.isDownloadTaskRunning()) {
                NewsController.setDownloadTaskListener(this);
            } else {
                NewsController.launchDownloadTask(getContext(), this);
            }
        }
    }

    /*
    Reloads the contents stored in memory into the recyclerview, and schedules the new
    elements to be marked as read.
    This method also launches the action sync task when stats are enabled.
     */
    public void refreshUI() {

        if (mode == Mode.ALL) {
            mSwipeRefreshLayout.setEnabled(true);
            // Reloads from NewsController on every call, so changes from archive, delete or
            // unarchive show without editing the adapter directly.
            mStoredNews = NewsController.getAllNews(getContext());
            if (mStoredNews != null && mStoredNews.size() > 0) {
                if (getActivity() != null)
                    getActivity().findViewById(R.id.empty_message).setVisibility(View.GONE);
            }
            // The adapter keeps and reverses this list, so the newest-last order from the
            // controller becomes newest-first on screen.
            mNewsAdapter.setNews(mStoredNews);
            // Collects the items still marked "N" so the timer can mark them read and clear their
            // notification overlay.
            List<News> newNews = new ArrayList<>();
            if (mStoredNews != null) {
                for (News news : mStoredNews) {
                    if (news.getStatus().equals("N")) {
                        newNews.add(news);
                    }
                }
            }
            waitAndMarkNewsAsRead(newNews, markAsReadDelayTime);
        } else if (mode == Mode.ARCHIVE) {
            // Swipe-to-refresh is turned off in archive view because downloads only run in ALL
            // mode.
            mSwipeRefreshLayout.setEnabled(false);
            List<News> archivedNews = NewsController.getArchivedNews(getContext());
            mNewsAdapter.setNews(archivedNews);
        }
        refreshWarning();

        // When the use_stats boolean resource is true, recorded actions are synced on every
        // refresh.
        if (getContext() != null && getContext().getResources().getBoolean(R.bool.use_stats)) {
            new SyncActionsTask(getContext()).execute();
        }
    }

    /**
     * The message is shown only for an empty archive. In ALL mode the shared view is always
     * hidden, including when the list is empty.
     */
    private void refreshWarning() {
        if (mNewsAdapter.isEmpty() && mode == Mode.ARCHIVE) {
            String warningText = getString(R.string.archive_empty_message);
            SpannableString styledText = new SpannableString(warningText);
            // The bold span covers the whole text, from 0 to its length.
            styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, warningText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            warning.setText(styledText);
            warning.setVisibility(View.VISIBLE);
        } else {
            warning.setVisibility(View.GONE);
        }
    }

    /*
    Called by the update task when new elements could be downloaded.
    Adds the new items to the RecyclerView.
     */
    @Override
    public void onUnreadNewsReceived(List<News> newNews) {
        // The spinner stops whatever the mode, because the download that started it has finished.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // In ARCHIVE mode new items are not inserted, and they appear on the next refreshUI in ALL
        // mode.
        if (mode == Mode.ALL && newNews.size() > 0) {
            // Scrolls to the top because addNews inserts at position 0.
            mNewsRecyclerView.scrollToPosition(0);
            // addNews reverses this list in place and drops items already shown, so the timer
            // below only gets items that were actually inserted.
            mNewsAdapter.addNews(newNews);
            waitAndMarkNewsAsRead(newNews, markAsReadDelayTime);
        }
    }

    /*
    Called when the update task receives disabled elements.
    Removes the elements from the RecyclerView.
     */
    @Override
    public void onDisabledNewsReceived(List<News> disabledNews) {
        // Items are removed in either mode. The warning is then rechecked, since the archive view
        // may now be empty.
        mNewsAdapter.removeNews(disabledNews);
        refreshWarning();
    }

    /*
    Launches the timer to mark elements as read.
     */
    private void waitAndMarkNewsAsRead(final List<News> news, int delayTime) {

        // Each call creates its own Timer that fires once after delayTime on a background thread.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // Mode and activity are checked when the timer fires. Switching to ARCHIVE or
                // leaving the screen within the delay skips the marking.
                if (getActivity() != null && mode == Mode.ALL) {
                    // The adapter is changed and notified on the UI thread, because RecyclerView
                    // updates must happen there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter rows change only when the controller reports the stored
                            // status was updated.
                            if (NewsController.markAsRead(getContext(), news)) {
                                mNewsAdapter.markAsRead(news);

                                // areAllNewsRead also returns true for an empty list, so the
                                // listener is notified then too.
                                if (mNewsInfoUpdateListener != null && mNewsAdapter.areAllNewsRead()) {
                                    mNewsInfoUpdateListener.onAllNewsRead();
                                }
                            }
                        }
                    });
                }

            }
        };

        timer.schedule(timerTask, delayTime);

    }

    private void updateGridColumnsNumber() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the pixel width to dp so it can be compared with columnWidthDp.
        float widthDp = metrics.widthPixels / metrics.density;

        // Example: 800dp gives (int)(800/310) = 2 columns. Below 310dp the division gives 0, and
        // the max raises it to 1.
        int columnsNumber = Math.max(1, (int) (widthDp / columnWidthDp));
        mNewsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnsNumber));

        // The leftover width is split into columnsNumber+1 gaps, converted to pixels and halved,
        // because the decoration adds the value on both sides of every item. Example: 800dp at
        // density 2 leaves 180dp, divided by 3 gives 60dp, which is 120px, so 60px per side.
        int spacing = (int) ((widthDp - (columnsNumber * columnWidthDp)) / (columnsNumber + 1) * metrics.density) / 2;
        // Clears old decorations so repeated calls on rotation do not stack spacing.
        while (mNewsRecyclerView.getItemDecorationCount() > 0) {
            mNewsRecyclerView.removeItemDecorationAt(0);
        }
        mNewsRecyclerView.addItemDecoration(new NewsRecyclerViewItemDecoration(spacing));
        // Continuing the example: a 1600px screen gives 1600 - (60*2 + 1) = 1479px.
        mNewsRecyclerView.getLayoutParams().width = metrics.widthPixels - ((spacing * columnsNumber) + 1);
    }

    /*
    Implements the behavior of the RecyclerView items in the News Fragment.
     */
    private static class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

        private OnItemClickListener mClickListener;
        private LayoutInflater mInflater;
        /**
         * Starts as an empty list. setNews replaces it with the caller's list object, so later
         * adds and removes change that list too.
         */
        private List<News> mDataset;
        private Context mContext;

        public boolean isEmpty() {
            // Covers the null case, which the other methods do not check.
            return mDataset == null || mDataset.size() == 0;
        }

        boolean areAllNewsRead() {
            for (News n : mDataset) {
                // Only "R" counts as read, so an archived "A" item also makes this return false.
                if (!n.getStatus().equals("R"))
                    return false;
            }
            return true;
        }

        /*
        Reinitializes the dataset for this RecyclerView adapter.
         */
        public void setNews(List<News> news) {
            // Reverses the caller's list in place instead of copying it. Example: the controller
            // returns [a, b, c] and the rows show c, b, a.
            mDataset = news;
            Collections.reverse(mDataset);
            notifyDataSetChanged();
        }

        /*
        Removes a single item from the RecyclerView.
         */
        void removeNews(News news) {
            // Matches by equals. The index is taken before removal so notifyItemRemoved animates
            // the correct row.
            if (mDataset.contains(news)) {
                int position = mDataset.indexOf(news);
                mDataset.remove(news);
                notifyItemRemoved(position);
            }
        }

        /*
        Removes a list of items from the RecyclerView.
         */
        void removeNews(List<News> news) {
            // removeAll also matches by equals. A full refresh is used because the removed rows
            // need not be next to each other.
            mDataset.removeAll(news);
            notifyDataSetChanged();
        }

        /*
        Adds a list of new elements on top of the RecyclerView.
         */
        void addNews(List<News> news) {
            // The incoming list is reversed to match the dataset's newest-first order, then items
            // equal to rows already shown are dropped. Example: incoming [x, y, z] with z already
            // shown becomes [z, y, x], then [y, x] is inserted at positions 0 and 1. The caller's
            // list is changed in the process.
            Collections.reverse(news);
            for (News n : mDataset) {
                news.remove(n);
            }
            mDataset.addAll(0, news);
            notifyItemRangeInserted(0, news.size());
        }

        void markAsRead(List<News> news) {
            for (News n : news) {
                // Items not in the dataset are skipped. The status is set on the dataset's own
                // object, which is the instance the row displays.
                int pos = mDataset.indexOf(n);
                if (pos < 0)
                    continue;
                mDataset.get(pos).setStatus("R");
                notifyItemChanged(pos);
            }
        }

        NewsAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = context;
            mDataset = new ArrayList<>();
        }

        @Override
        public NewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attach false applies the RecyclerView's layout params
            // without adding the view twice.
            View view = mInflater.inflate(R.layout.news_recyclerview_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The click listener is bound again on every bind, so a recycled holder always calls
            // back with its current item.
            holder.bind(mDataset.get(position), mClickListener);
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        void setOnItemClickListener(final OnItemClickListener listener) {
            this.mClickListener = listener;
        }

        public interface OnItemClickListener {
            /**
             * The action button and the card report separately: the first opens the bottom sheet,
             * the second the detail dialog.
             */
            void onItemClick(News news, View view);
            void onCardViewClick(News news);
        }

        /*
        Implements the logic for the RecyclerView single item.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            View cardView;
            TextView titleTextView;
            ImageView imageView;
            TextView dateTextView;
            ImageButton actionButton;
            ImageView notificationOverlay;
            View archivedOverlay;

            ViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.news_recycler_view_item);
                titleTextView = itemView.findViewById(R.id.news_recycler_view_item_title);
                imageView = itemView.findViewById(R.id.news_recycler_view_item_image);
                dateTextView = itemView.findViewById(R.id.news_recycler_view_item_date);
                actionButton = itemView.findViewById(R.id.news_recycler_view_item_action_button);
                notificationOverlay = itemView.findViewById(R.id.news_recycler_view_item_notification_overlay);
                archivedOverlay = itemView.findViewById(R.id.news_recycler_view_item_archived_overlay);
            }

            void bind(final News news, final OnItemClickListener listener) {

                titleTextView.setText(news.getTitle());

                // The cover is decoded from files/<tag>/cover.jpeg on the main thread every time a
                // row is bound.
                Bitmap bmp = BitmapFactory.decodeFile(mContext.getFilesDir() + "/" + news.getTag() + "/cover.jpeg");
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(mContext.getResources(), bmp);
                // densityDpi/160 is the density factor, so the radius is 13dp. Example: 320dpi
                // gives 26px.
                roundedImage.setCornerRadius(13 * (float) mContext.getResources().getDisplayMetrics().densityDpi / 160);
                roundedImage.setAntiAlias(true);
                imageView.setImageDrawable(roundedImage);

                // The stored date is in seconds, and the 1000L literal makes the millisecond
                // product a long. The format uses the device's default locale and time zone.
                Date date = new Date(news.getDate() * 1000L);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String dateString = sdf.format(date);
                dateTextView.setText(dateString);

                // "N" shows the unread overlay and "A" the archived overlay. Any other status
                // shows neither.
                notificationOverlay.setVisibility(news.getStatus().equals("N") ? View.VISIBLE : View.GONE);
                archivedOverlay.setVisibility(news.getStatus().equals("A") ? View.VISIBLE : View.GONE);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(news, v);
                    }
                });

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onCardViewClick(news);
                    }
                });

            }
        }
    }

    /*
    Handles click events on the recyclerview items.
     */
    NewsAdapter.OnItemClickListener onItemClickListener = new NewsAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final News news, View view) {
            // The options in the sheet follow the item's own status, not the fragment's mode: "A"
            // items get delete and unarchive, all others get archive and delete.
            mNewsBottomSheetDialogFragment = NewsBottomSheetDialogFragment.newInstance();
            Mode bottomSheetMode;
            if (news.getStatus().equals("A")) {
                bottomSheetMode = Mode.ARCHIVE;
            } else {
                bottomSheetMode = Mode.ALL;
            }
            mNewsBottomSheetDialogFragment.setMode(bottomSheetMode);
            mNewsBottomSheetDialogFragment.setOnClickListener(new NewsBottomSheetDialogFragment.OnNewsBottomSheetDialogOnClickListener() {
                @Override
                public void onArchiveClick() {
                    // After archiving, the whole list is reloaded, so in ALL mode the item leaves
                    // the list if the controller no longer returns it.
                    NewsController.markAsArchived(getContext(), news);
                    refreshUI();
                }

                @Override
                public void onDeleteClick() {
                    // Deletion waits for confirmation. The row is removed only when the controller
                    // reports success, and the warning is rechecked after either outcome.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.delete_news);
                    builder.setMessage(R.string.delete_news_confirm);
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (getContext() != null) {
                                if (NewsController.markAsDeleted(getContext(), news)) {
                                    mNewsAdapter.removeNews(news);
                                }
                            }
                            refreshWarning();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }

                @Override
                public void onRemoveFromArchiveClick() {
                    // Unarchiving marks the item as read through the same call the timer uses,
                    // with a one-element list.
                    List<News> newsArray = new ArrayList<>();
                    newsArray.add(news);
                    if (getContext() != null) {
                        if (NewsController.markAsRead(getContext(), newsArray)) {
                            // In archive view the row is simply removed. In ALL mode the list is
                            // reloaded so the item takes its place again.
                            if (mode == Mode.ARCHIVE) {
                                mNewsAdapter.removeNews(news);
                            }
                            if (mode == Mode.ALL) {
                                refreshUI();
                            }
                        }
                    }
                    refreshWarning();
                }
            });
            // Uses the fragment manager captured in onCreateView.
            mNewsBottomSheetDialogFragment.show(mFragmentManager, "newsBottomSheetFragment");
        }

        @Override
        public void onCardViewClick(News news) {
            NewsItemDialogFragment newsItemDialogFragment = new NewsItemDialogFragment();
            newsItemDialogFragment.setNews(news);
            newsItemDialogFragment.show(mFragmentManager, "newsItemDialogFragment");
            // When stats are enabled, a card open is recorded with the item tag, an empty string,
            // the value 1 and the current time in seconds.
            if (getContext() != null && getContext().getResources().getBoolean(R.bool.use_stats))
                ActionsController.storeAction(getContext(),news.getTag(),"",1,System.currentTimeMillis()/1000);
        }
    };

    /*
    Implements the behavior of the News RecyclerView, when the user drags it towards beyond the top of the list.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Calls the controller directly, without the running-task check in launchDownloadTask.
            // This listener only fires in ALL mode, because swipe is turned off in archive view.
            NewsController.launchDownloadTask(getContext(), NewsFragment.this);
        }
    };

    /*
    Customizes the item decoration of the RecyclerView to add left and right spacing to its elements.
     */
    public static class NewsRecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

        private int mSpacing;

        NewsRecyclerViewItemDecoration(int spacing) {
            this.mSpacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // Only horizontal offsets are set. Adjacent items end up two spacings apart, with one
            // spacing at each outer edge.
            outRect.left = mSpacing;
            outRect.right = mSpacing;
        }
    }

    /*
    Implements the logic for the dialog shown when clicking on a News element.
     */
    public static class NewsItemDialogFragment extends DialogFragment {

        /**
         * setNews must be called before the dialog is created, because onCreateDialog reads the
         * title, tag and body from this field.
         */
        News mNews;

        public void setNews(News news) {
            mNews = news;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.news_dialog_item, null);

            TextView tvTitle = view.findViewById(R.id.news_dialog_item_title);

            TextView body = view.findViewById(R.id.news_dialog_item_body);

            final ImageView coverImage = view.findViewById(R.id.news_dialog_item_image);

            tvTitle.setText(mNews.getTitle());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Outline clipping is only available from API 21, so older devices show the
                // content unclipped.
                view.setClipToOutline(true);
            }

            // Reads the same cover file as the list row, decoded again here.
            Bitmap bmp = BitmapFactory.decodeFile(getContext().getFilesDir() + "/" + mNews.getTag() + "/cover.jpeg");
            coverImage.setImageBitmap(bmp);

            final Bitmap finalBmp = bmp;
            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsImageDialogFragment dialogFragment = new NewsImageDialogFragment();
                    dialogFragment.setBitmap(finalBmp);
                    // The full-size image dialog is shown with the activity's fragment manager.
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "newsItemDialogFragment");
                }
            });


            // The body comes from index.html in the item's folder, read line by line with newlines
            // restored. On an IOException the trace is printed and the body shows whatever was
            // read, possibly nothing.
            String filePath = getContext().getFilesDir() + "/" + mNews.getTag() + "/index.html";
            File file = new File(filePath);
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Compact mode renders the file as HTML, so the restored newlines do not add line
            // breaks on their own.
            body.setText(HtmlCompat.fromHtml(text.toString(),HtmlCompat.FROM_HTML_MODE_COMPACT));

            builder.setView(view);

            final Dialog dialog = builder.create();
            if (dialog.getWindow() != null) {
                // A transparent window background lets the inflated layout's own background and
                // rounded clipping show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCanceledOnTouchOutside(true);
            return dialog;

        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The size is applied again on rotation because the screen height used for it changes.
            adjustSize();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The window size is set in onResume because the dialog window exists by then.
            adjustSize();
        }

        private void adjustSize() {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            final int dialogWidthDp = 320;
            // 320dp rounded to the nearest pixel, and a fixed 60% of screen height. Example:
            // density 2 gives 640px, and a 1920px screen gives 1152px.
            int dialogWidthPixels = (int) (dialogWidthDp * getContext().getResources().getDisplayMetrics().density + 0.5f);
            int maxHeightPixels = (int) (.6 * getContext().getResources().getDisplayMetrics().heightPixels);
            params.width = dialogWidthPixels;
            params.height = maxHeightPixels;
            window.setAttributes(params);
        }
    }

    /*
    Implements the behavior of the dialog shown when a user clicks the action button on a News RecyclerView item.
     */
    public static class NewsBottomSheetDialogFragment extends BottomSheetDialogFragment {

        /**
         * Stays null unless setMode is called. In that case neither branch in onCreateView runs
         * and the buttons keep their layout visibility.
         */
        private Mode mMode;
        private OnNewsBottomSheetDialogOnClickListener mListener;

        public static NewsBottomSheetDialogFragment newInstance() {
            NewsBottomSheetDialogFragment fragment = new NewsBottomSheetDialogFragment();
            return fragment;
        }

        public void setMode(Mode mode) {
            this.mMode = mode;
        }

        public NewsBottomSheetDialogFragment() {
        }

        public interface OnNewsBottomSheetDialogOnClickListener {
            void onArchiveClick();

            void onDeleteClick();

            void onRemoveFromArchiveClick();
        }

        public void setOnClickListener(OnNewsBottomSheetDialogOnClickListener listener) {
            this.mListener = listener;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.news_actions_dialog, container, false);
            // Archive view offers delete and unarchive. ALL mode offers archive and delete.
            if (mMode == Mode.ARCHIVE) {
                v.findViewById(R.id.archive_news_button).setVisibility(View.GONE);
                v.findViewById(R.id.delete_news_button).setVisibility(View.VISIBLE);
                v.findViewById(R.id.archive_remove_news_button).setVisibility(View.VISIBLE);
            } else if (mMode == Mode.ALL) {
                v.findViewById(R.id.archive_news_button).setVisibility(View.VISIBLE);
                v.findViewById(R.id.delete_news_button).setVisibility(View.VISIBLE);
                v.findViewById(R.id.archive_remove_news_button).setVisibility(View.GONE);
            }
            // Each button calls the listener only if one is set, and the sheet is dismissed either
            // way.
            v.findViewById(R.id.archive_news_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onArchiveClick();
                    }
                    dismiss();
                }
            });
            v.findViewById(R.id.delete_news_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onDeleteClick();
                    }
                    dismiss();
                }
            });
            v.findViewById(R.id.archive_remove_news_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRemoveFromArchiveClick();
                    }
                    dismiss();
                }
            });
            return v;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // On tablets and in landscape the sheet wraps its content in width and fills
                    // the height.
                    if (getContext() != null && (Common.isTablet(getContext()) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    }
                    // design_bottom_sheet is the Material library's container. Expanding it and
                    // skipping the collapsed state opens the sheet fully, and dragging it down
                    // hides it.
                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                    BottomSheetBehavior.from(bottomSheet)
                            .setState(BottomSheetBehavior.STATE_EXPANDED);
                    BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet).setHideable(true);
                }
            });
            return dialog;
        }
    }

    /**
     * Shows one bitmap at full width in its own dialog. A tap on the image closes it, as does a
     * tap outside.
     */
    public static class NewsImageDialogFragment extends DialogFragment {

        Bitmap bmp;

        public void setBitmap(Bitmap mBitmap) {
            this.bmp = mBitmap;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            ImageView mImageView = new ImageView(getContext());

            mImageView.setImageBitmap(bmp);

            // Keeps the bitmap's aspect ratio when the view is scaled.
            mImageView.setAdjustViewBounds(true);

            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            builder.setView(mImageView);

            final Dialog dialog = builder.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }
    }

    /**
     * Selects both the list the fragment shows and the set of actions the bottom sheet offers.
     */
    private enum Mode {
        ALL, ARCHIVE
    }

    /**
     * Called after a timed mark-as-read leaves every item in the adapter with status "R".
     */
    public interface OnNewsInfoUpdateListener {
        void onAllNewsRead();
    }
}
