/*
 * Runs a full-text search screen. The query comes from a text field, or from a spoken query passed
 * in the arguments, and can be combined with selected tags. executeSearchTask starts either an
 * offline SearchAllDocumentsTask or an online EdicolaFTSResultsTask, depending on
 * FTSController.sStatus. Results land in the shared static list FTSController.sFtsResult, which
 * ListAdapter renders directly. In online mode the returned issues are matched to result rows by
 * hash, and detail and cover downloads are queued through EdicolaThreadPoolManager for what is on
 * screen; the queue is cancelled and rebuilt as the list scrolls, stops and resumes. Clicking a
 * row opens the PDF, downloading it first if needed. In audio mode a bound SpeechService and a
 * VoiceRecorder turn speech into commands that pick a row or go back.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.cloud.android.speech.SpeechService;
import com.google.cloud.android.speech.VoiceRecorder;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.tasks.DownloadPdfTask;
import it.gear.mobilereplica.tasks.EdicolaFTSResultsTask;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.tasks.SearchAllDocumentsTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements three listener interfaces. SearchAllDocumentsTask reports offline completion,
 * EdicolaFTSResultsTask hands over the online issue list, and DownloadPdfTask reports download
 * progress for a clicked result.
 */
public class SearchFragment extends Fragment implements SearchAllDocumentsTask.OnSearchAllDocumentsTaskListener,
        Callbacks.EdicolaFTSResultListener, Callbacks.DownloadProgressListener {
    private EditText mEditTextSearchView;
    private RecyclerView mSearchResultList;
    private ListAdapter mSearchResultListAdapter;
    private SearchAllDocumentsTask mSearchAllDocumentsTask;
    private EdicolaFTSResultsTask mEdicolaFTSResultsTask;
    /**
     * Argument key whose string value is the spoken query; onCreateView switches to audio mode
     * only when this value is non-null.
     */
    private static final String AUDIO_SEARCH_MODE = "AUDIO_SEARCH_MODE";
    private OnSearchFragmentInteractionListener mOnSearchFragmentInteractionListener;
    private TagsHorizontalRecyclerViewAdapter mHorizontalTagRvAdapter;
    private TextView mEmptyTagBoxMessage, mAudioFeedback, mSearchingMessage;
    private ProgressBar mProgressBar;
    /**
     * mTextQuery holds the trimmed text of the last search. pdfStringToSearch is what
     * handleItemClickAction decides to pass to the reader, or null when the reader should not
     * search.
     */
    private String mTextQuery, pdfStringToSearch;
    /**
     * Online issues from the last EdicolaFTSResultsTask; they are paired with FTS rows by
     * comparing FTS.getDocument() to Issue.getLastIssueHash().
     */
    private List<Issue> mIssues;
    /**
     * Result row remembered from the click that started a download until onProgressFinished opens
     * the PDF with it, then cleared.
     */
    private FTS mClickedItem;
    /**
     * Created in handleItemClickAction just before a download starts; onProgressUpdate and
     * onProgressFinished assume it exists.
     */
    private ProgressDialog mProgressDialog;
    private View mCancelTextButton;
    private LinearLayoutManager mSearchResultListLayoutManager;
    private SpeechService mSpeechService;
    private VoiceRecorder mVoiceRecorder;
    private SearchView mAudioSearchView;
    /**
     * Set only in onCreateView when the arguments carry AUDIO_SEARCH_MODE; gates service binding,
     * voice recording and the feedback view.
     */
    boolean mAudioMode;
    /**
     * True after a PDF was opened from a result. While set, speech text and status are sent as
     * broadcasts instead of driving this list; onStart clears it again.
     */
    boolean mReaderActivated;

    public SearchFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the shared static lists so each new fragment starts with no results and no tags.
        // The adapters built in onCreateView wrap these same list objects, so later code must
        // clear them rather than replace them.
        FTSController.sFtsResult = new ArrayList<>();
        FTSController.sSelectedTags = new ArrayList<>();
        mIssues = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.global_search_result_layout, container, false);
        View searchTagsButton = rootView.findViewById(R.id.tags_list_button);
        mEditTextSearchView = rootView.findViewById(R.id.fts_search_view);
        mSearchResultList = rootView.findViewById(R.id.search_result_list);
        RecyclerView searchTagsHorizontalRecyclerview = rootView.findViewById(R.id.search_tags_horizontal_recyclerview);
        mEmptyTagBoxMessage = rootView.findViewById(R.id.empty_selected_tags_box_message);

        mProgressBar = rootView.findViewById(R.id.search_progress_bar);
        mSearchingMessage = rootView.findViewById(R.id.search_ongoing_message);
        mCancelTextButton = rootView.findViewById(R.id.close_search);

        // Audio mode hides the text field and shows the SearchView instead; the text field is
        // still used afterwards as the holder of the query text.
        if (getArguments() != null && getArguments().getString(AUDIO_SEARCH_MODE) != null) {
            mAudioMode = true;
            mEditTextSearchView.setVisibility(View.GONE);
            mAudioSearchView = rootView.findViewById(R.id.audio_search_view);
            mAudioSearchView.setVisibility(View.VISIBLE);
        }

        searchTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is delegated to the host, so setOnSearchFragmentInteractionListener
                // must have been called before the button can be pressed.
                mOnSearchFragmentInteractionListener.onTagListButtonClick();
            }
        });

        // add a listener that modify the text query, responsible of the clear button
        mEditTextSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // show the clear button or not depending on if there is something written into input
                mCancelTextButton.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // Clearing the text also hides this button again through the TextWatcher above, since the
        // length becomes 0.
        mCancelTextButton.setOnClickListener(v -> {
            // clear the text and request the focus, so the user is ready to write again a query
            mEditTextSearchView.getText().clear();
            mEditTextSearchView.requestFocus();
        });

        try {
            // Without a context the result list cannot be decorated or given an adapter, so the
            // view is returned early and none of the listeners below are attached.
            if (getContext() == null) return rootView;

            // Colour 0 is fully transparent, so the divider fades in from both edges to the
            // ceruleo colour in the middle; setSize gives it a height of 2 pixels.
            int[] colors = {0, ContextCompat.getColor(getContext(), R.color.ceruleo), 0};
            DividerItemDecoration itemDecorator = new DividerItemDecoration(mSearchResultList.getContext(), DividerItemDecoration.VERTICAL);

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            gradientDrawable.setSize(0, 2);
            itemDecorator.setDrawable(gradientDrawable);
            mSearchResultList.addItemDecoration(itemDecorator);

            // Guards against a null list so the adapter never wraps null.
            if (FTSController.sFtsResult == null) {
                FTSController.sFtsResult = new ArrayList<>();
            }
            // The adapter keeps a reference to the very list that executeSearchTask clears and the
            // tasks fill, so a notify call is all it takes to show new results.
            mSearchResultListAdapter = new ListAdapter(FTSController.sFtsResult, getContext(),
                    new ListAdapter.SearchResultListListener() {
                        @Override
                        public void onResultClick(int adapterPosition) {
                            handleItemClickAction(adapterPosition, getContext());
                        }
                    });

            mSearchResultListLayoutManager = new LinearLayoutManager(getContext());
            mSearchResultList.setLayoutManager(mSearchResultListLayoutManager);
            mSearchResultList.setAdapter(mSearchResultListAdapter);
            ((SimpleItemAnimator) mSearchResultList.getItemAnimator()).setSupportsChangeAnimations(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        searchTagsHorizontalRecyclerview.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        // The tag adapter wraps FTSController.sSelectedTags itself, so removing a chip edits the
        // same list the next search reads.
        searchTagsHorizontalRecyclerview.setAdapter(mHorizontalTagRvAdapter =
                new TagsHorizontalRecyclerViewAdapter(FTSController.sSelectedTags));
        searchTagsHorizontalRecyclerview.addItemDecoration(new HorizontalRecyclerViewSpacing(5));
        mHorizontalTagRvAdapter.setOnItemClickListener(new TagsHorizontalRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String tag) {
                // Deleting a chip updates the empty-box message and immediately re-runs the search
                // with the remaining tags and the current text.
                mHorizontalTagRvAdapter.remove(tag);
                updateTagsRecyclerViewMessage();
                executeSearchTask();
            }
        });

        mEditTextSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Search key validation. Empty text with no tags is rejected. Text that is
                // non-empty but shorter than src_full_min_len after trimming is rejected too.
                // Example with a minimum of 3: "ab" shows the dialog; "   " with a tag selected
                // trims to length 0 with raw length 3, so it is also rejected; empty text with one
                // tag runs the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    int min_search_len = getResources().getInteger(R.integer.src_full_min_len);
                    String toast_text = getString(R.string.search_min_len, min_search_len);
                    if (mEditTextSearchView.getText().toString().trim().length() == 0 && FTSController.sSelectedTags.size() == 0) {
                        if (getContext() != null) {
                            new MobileReplicaDialog(getContext(), toast_text).show();
                        }
                    } else if (mEditTextSearchView.getText().toString().trim().length() < min_search_len && mEditTextSearchView.getText().toString().length() > 0) {
                        if (getContext() != null) {
                            new MobileReplicaDialog(getContext(), toast_text).show();
                        }
                    } else {
                        executeSearchTask();

                        // After a successful submit, the keyboard is hidden and focus leaves the
                        // field so the results are not covered.
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mEditTextSearchView.getWindowToken(), 0);
                            mEditTextSearchView.clearFocus();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });

        // A resource flag can turn the tag feature off, which hides both the tag button and the
        // strip of selected chips.
        if (!getResources().getBoolean(R.bool.enable_fts_tag)) {
            searchTagsButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.search_tags_horizontal_recyclerview_container).setVisibility(View.GONE);
        }

        // For one specific app id the chip strip is hidden. The tag button becomes a plain search
        // button: its click listener replaces the one set earlier, so it no longer calls the host.
        if (DataHolder.mAppId.equals("it.gear.gkult.comet")) {
            rootView.findViewById(R.id.search_tags_horizontal_recyclerview_container).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.tags_list_button_label)).setText(R.string.btn_search_label);
            ((ImageView) rootView.findViewById(R.id.tags_list_button_icon)).
                    setImageResource(R.drawable.ic_search);
            searchTagsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    executeSearchTask();
                }
            });
        }

        // The spoken query is copied into both the SearchView and the hidden text field, because
        // executeSearchTask reads the query from the text field. The search then starts at once.
        if (mAudioMode) {
            String query = getArguments().getString(AUDIO_SEARCH_MODE);
            mAudioSearchView.setQuery(query, true);
            mEditTextSearchView.setText(query);
            executeSearchTask();
            // mAudioFeedback is found only in audio mode; updateStatus writes to it, so it is only
            // reached through voice features.
            mAudioFeedback = rootView.findViewById(R.id.audio_feedback);
        }

        // Online only. Starting a drag cancels every queued download. Once scrolling stops, the
        // queue is rebuilt for the rows that are now on screen, so downloads follow what the user
        // sees.
        mSearchResultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        && FTSController.sStatus == FTSController.Status.Online) {
                    stopBackgroundTaskQueue();
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && FTSController.sStatus == FTSController.Status.Online) {
                    startBackgroundTaskQueue();
                }
            }
        });

        updateTagsRecyclerViewMessage();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared each time the fragment becomes visible, for example on return from the reader,
        // so voice commands drive this list again.
        mReaderActivated = false;
        if (mAudioMode && getContext() != null) {
            // Bind to the voice recognition service
            getContext().bindService(new Intent(getContext(), SpeechService.class), mSpeechServiceConnection,
                    Context.BIND_AUTO_CREATE);
            // Recording starts here only if results already exist. Otherwise updateResultList
            // starts it once a search returns rows.
            if (FTSController.sFtsResult != null && FTSController.sFtsResult.size() > 0) {
                startVoiceRecorder();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops queued downloads while hidden; onResume rebuilds the queue under the same
        // conditions.
        if (FTSController.sStatus == FTSController.Status.Online && FTSController.sFtsResult != null && mIssues != null) {
            stopBackgroundTaskQueue();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FTSController.sStatus == FTSController.Status.Online && FTSController.sFtsResult != null && mIssues != null) {
            startBackgroundTaskQueue();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: recording stops first so no more audio reaches the service, then the
        // listener is removed, then the service is unbound and the reference dropped.
        if (mAudioMode && getContext() != null) {
            // Stop listening to voice
            stopVoiceRecorder();
            // Stop Cloud Speech API
            if (mSpeechService != null) mSpeechService.removeListener(mSpeechServiceListener);
            getContext().unbindService(mSpeechServiceConnection);
            mSpeechService = null;
        }
        super.onDestroy();
        // Nulls the shared tag list after super.onDestroy; the next onCreate assigns a fresh one
        // before any view uses it.
        FTSController.sSelectedTags = null;
    }

    @Override
    public void onDetach() {
        // On detach, running tasks are cancelled with interruption, unlike the non-interrupting
        // cancel in executeSearchTask, and every pooled download task is cancelled too.
        if (mSearchAllDocumentsTask != null) {
            mSearchAllDocumentsTask.cancel(true);
        }
        if (mEdicolaFTSResultsTask != null) {
            mEdicolaFTSResultsTask.cancel(true);
        }
        EdicolaThreadPoolManager.getInstance().cancelAllTasks();
        super.onDetach();
    }

    /**
     * Starts a new search that replaces any earlier one: queued downloads and running search tasks
     * are cancelled, the shared results are emptied, and a task is picked by connection status.
     * Results come back later through onSearchAllDocumentsTaskCompleted or onFTSResultReceived,
     * which both end in updateResultList.
     */
    public void executeSearchTask() {
        // cancel the running task if it is executing
        // in order to supersede the task execution and use the input for the new one
        stopBackgroundTaskQueue();

        if (mSearchAllDocumentsTask != null) {
            mSearchAllDocumentsTask.cancel(false);
        }
        if (mEdicolaFTSResultsTask != null) {
            mEdicolaFTSResultsTask.cancel(false);
        }

        // The progress bar and message stay visible until hideProgressBar runs from
        // updateResultList. Clearing and notifying first removes stale rows before the new task
        // fills the list.
        mProgressBar.setVisibility(View.VISIBLE);
        mSearchingMessage.setVisibility(View.VISIBLE);
        FTSController.sFtsResult.clear();
        mSearchResultListAdapter.notifyDataSetChanged();

        boolean enableSearchByTags = false, enableSearchByText = false;
        StringBuilder queryBuilder = new StringBuilder();
        if (FTSController.sSelectedTags.size() > 0) {
            enableSearchByTags = true;
        }
        // The raw text is checked for emptiness, but the trimmed text is stored. A field holding
        // only spaces therefore still counts as a text search, with an empty mTextQuery.
        if (!mEditTextSearchView.getText().toString().isEmpty()) {
            queryBuilder.append(mEditTextSearchView.getText().toString().trim());
            enableSearchByText = true;
        }
        mTextQuery = queryBuilder.toString().trim();
        // With neither text nor tags there is nothing to search. Tags and results are cleared, the
        // list is refreshed and the method returns before any task starts or the keyboard is
        // hidden.
        if (!enableSearchByTags && !enableSearchByText) {
            FTSController.sSelectedTags.clear();
            if (FTSController.sFtsResult != null) {
                FTSController.sFtsResult.clear();
            } else {
                FTSController.sFtsResult = new ArrayList<>();
            }
            updateResultList();
            return;
        } else {
            // Perform FTS in Offline mode
            if (FTSController.sStatus == FTSController.Status.Offline) {
                // Both tasks receive the same two inputs, the query string and the shared tag
                // list, and run on the AsyncTask thread pool so they do not wait behind other
                // AsyncTasks.
                mSearchAllDocumentsTask =
                        new it.gear.mobilereplica.tasks.SearchAllDocumentsTask(getContext(), this);
                mSearchAllDocumentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTextQuery,
                        FTSController.sSelectedTags);
            }
            // Perform FTS in Online mode
            else if (FTSController.sStatus == FTSController.Status.Online) {
                mEdicolaFTSResultsTask =
                        new it.gear.mobilereplica.tasks.EdicolaFTSResultsTask(getContext(), this);
                mEdicolaFTSResultsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTextQuery,
                        FTSController.sSelectedTags);
            }
        }

        if (getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mEditTextSearchView.getWindowToken(), 0);
        }
        mEditTextSearchView.clearFocus();
    }

    /**
     * Ends every search path: hides the progress views, redraws from the shared list, and in audio
     * mode listens for a voice command only when there is at least one row.
     */
    public void updateResultList() {
        hideProgressBar();
        mSearchResultListAdapter.notifyDataSetChanged();
        // listen for a voice command on the results
        if (mAudioMode && FTSController.sFtsResult.size() > 0) startVoiceRecorder();
    }

    /**
     * The host must call this before the tag button is used; onCreateView's first click listener
     * depends on it.
     */
    public void setOnSearchFragmentInteractionListener(OnSearchFragmentInteractionListener onSearchFragmentInteractionListener) {
        mOnSearchFragmentInteractionListener = onSearchFragmentInteractionListener;
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mSearchingMessage.setVisibility(View.GONE);
    }

    /**
     * Implemented by the host to open the tag picker when the tag button is pressed.
     */
    public interface OnSearchFragmentInteractionListener {
        void onTagListButtonClick();
    }

    /**
     * Adapter for the search result list recycler view.
     * Each element of the list shows the pdf cover, the pdf title, the occurrences of the query and a snippet
     */
    static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        private List<FTS> mFTSDataSet;
        private Context mContext;
        private SearchResultListListener mSearchResultListListener;
        private RecyclerView mRecyclerView;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View v1 = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.global_search_list_item, viewGroup, false);
            ViewHolder vh = new ViewHolder(v1, mSearchResultListListener);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Rows of type "TAG" show only the title, the tag icon and the cover; page, snippet
            // and occurrences are blanked or hidden. Every branch sets each view, because holders
            // are recycled between row types.
            FTS fts = mFTSDataSet.get(i);
            viewHolder.mTitle.setText(fts.getDocumentTitle());
            if (fts.getType() != null && fts.getType().equals("TAG")) {
                viewHolder.mFirstPage.setText("");
                viewHolder.mTagIcon.setVisibility(View.VISIBLE);
                viewHolder.mSnippet.setVisibility(View.GONE);
                viewHolder.mOccurrences.setVisibility(View.GONE);
            } else {
                viewHolder.mTagIcon.setVisibility(View.GONE);
                // Page indexes are zero-based, so a page index of 0 is shown as page 1.
                viewHolder.mFirstPage.setText(mContext.getString(R.string.search_first_page, fts.getPageIndex() + 1));
                viewHolder.mSnippet.setVisibility(View.VISIBLE);
                viewHolder.mOccurrences.setVisibility(View.VISIBLE);
                viewHolder.mOccurrences.setText(mContext.getString(R.string.search_occurrences, fts.getOccurrences()));
                if (fts.getSnippet() != null) {
                    // Snippets carry HTML markup. From Android N onward fromHtml needs a flags
                    // argument, and FROM_HTML_MODE_LEGACY keeps the same parsing as the older
                    // single-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewHolder.mSnippet.setText(Html.fromHtml(fts.getSnippet(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        //noinspection deprecation
                        viewHolder.mSnippet.setText(Html.fromHtml(fts.getSnippet()));
                    }
                } else {
                    viewHolder.mSnippet.setText("");
                }
            }
            // Covers are filled in later by onCoverTaskCompleted, so rows show a placeholder until
            // their bitmap arrives.
            if (fts.getCover() != null) {
                viewHolder.mThumbnail.setImageBitmap(fts.getCover());
            } else {
                viewHolder.mThumbnail.setImageResource(R.drawable.place_holder);
            }
        }

        @Override
        public int getItemCount() {
            return mFTSDataSet.size();
        }

        /**
         * Provide a reference to the type of views that you are using (custom ViewHolder)
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView mSnippet, mOccurrences, mFirstPage, mTitle;
            ImageView mThumbnail, mTagIcon;
            SearchResultListListener mOnSearchResultListClickListener;

            /**
             * The holder keeps the result-list listener and sets itself as the row's click
             * handler, so a click reports the row's current adapter position.
             */
            ViewHolder(View v, SearchResultListListener onSearchResultListClickListener) {
                super(v);
                mSnippet = v.findViewById(R.id.snippet);
                mTitle = v.findViewById(R.id.document_title);
                mFirstPage = v.findViewById(R.id.first_page);
                mOccurrences = v.findViewById(R.id.occurrences);
                mThumbnail = v.findViewById(R.id.list_thumbnail);
                mTagIcon = v.findViewById(R.id.tag_icon);
                mOnSearchResultListClickListener = onSearchResultListClickListener;
                // Define click listener for the ViewHolder's View.
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // While the row is being removed the position can be RecyclerView.NO_POSITION; the
                // lookup in handleItemClickAction then fails inside its try block and the click
                // has no effect.
                mOnSearchResultListClickListener.onResultClick(getAdapterPosition());
            }
        }

        /**
         * Stores the list reference, not a copy, so changes made through FTSController.sFtsResult
         * show after a notify call.
         */
        ListAdapter(List<FTS> ftsDataSet, Context context, SearchResultListListener listener) {
            mFTSDataSet = ftsDataSet;
            mContext = context;
            mSearchResultListListener = listener;
        }

        public interface SearchResultListListener {
            /**
             * Called when an item is clicked
             */
            void onResultClick(int adapterPosition);
        }
    }

    @Override
    public void onSearchAllDocumentsTaskCompleted() {
        // Offline completion: an empty or null result set brings up a dialog before the list
        // refresh. The list is cleared only if it exists.
        if (getContext() != null && (FTSController.sFtsResult == null || FTSController.sFtsResult.size() == 0)) {
            new MobileReplicaDialog(getContext(), getContext().getString(R.string.empty_search_result)).show();
            if (FTSController.sFtsResult != null) {
                FTSController.sFtsResult.clear();
            }
        }
        updateResultList();
    }

    @Override
    public void onProgressUpdate(int mProgressDialogBarValue, int pages, String name, String PDFname) {
        // Only the page count is used as dialog progress; the dialog was created in
        // handleItemClickAction just before the download started.
        mProgressDialog.setProgress(pages);
    }

    @Override
    public void onProgressFinished(int mProgressDialogBarValue, String PDFname, boolean buy, String PDFLinkName) {
        // The dialog is closed and the downloaded PDF is opened with the remembered row and search
        // string. The item is then marked as downloaded, and the shelf is refreshed if the host
        // activity supports it.
        mProgressDialog.dismiss();
        IssuesController.OpenPDF(getContext(), PDFLinkName, mClickedItem, null,
                pdfStringToSearch, -1);
        mClickedItem = null;
        // -1 means the name is not among the edicola products, so it is recorded in the list of
        // downloaded issues instead.
        int indexEdicolaProduct = IssuesController.getEdicolaProductIndex(PDFLinkName);
        if (indexEdicolaProduct != -1) {
            DataHolder.mEdicolaProducts.get(indexEdicolaProduct).setDownloaded(true);
        } else {
            DataHolder.sDownloadedIssues.add(PDFLinkName);
        }
        if (getContext() instanceof MobileReplicaActivity) {
            ((MobileReplicaActivity) getContext()).refreshEdicolaScaffale();
        }
    }

    @Override
    public void onFTSResultReceived(List<Issue> result) {
        // The shared FTS rows are filled elsewhere; this list supplies the issue data used to
        // queue detail and cover downloads for those rows.
        mIssues = result;
        if (getContext() != null && mIssues.size() == 0) {
            new MobileReplicaDialog(getContext(), getContext().getString(R.string.empty_search_result)).show();
        }
        updateResultList();
        if (FTSController.sStatus == FTSController.Status.Online) {
            // Posted so the queue is built after the RecyclerView has laid out the new rows; run
            // right away, the visible positions would still describe the old layout.
            mSearchResultList.post(new Runnable() {
                @Override
                public void run() {
                    startBackgroundTaskQueue();
                }
            });
        }
    }

    private int indexOfFirstVisibleItem() {
        // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when nothing is laid
        // out, so the value is clamped to 0.
        return Math.max(mSearchResultListLayoutManager.findFirstVisibleItemPosition(), 0);
    }

    private int indexOfLastVisibleItem() {
        // Returns an exclusive end index, the last visible position plus one. Example: rows 2 to 5
        // visible gives 6, so the loop covers 2, 3, 4 and 5. A last position of 0 or -1 gives 0,
        // which makes the loop below empty.
        return mSearchResultListLayoutManager.findLastVisibleItemPosition() > 0 ?
                mSearchResultListLayoutManager.findLastVisibleItemPosition() + 1 : 0;
    }

    /**
     * Rebuilds the online download queue. Every visible row is matched against all issues with the
     * same hash. A placeholder issue gets a detail download; a complete issue whose row still
     * lacks a cover gets a cover download. All other issues that are still placeholders get only a
     * detail download, queued with a different last argument.
     */
    public void startBackgroundTaskQueue() {

        int firstVisibleItemPosition = indexOfFirstVisibleItem();
        int lastVisibleItemPosition = indexOfLastVisibleItem();

        List<Issue> visibleIssues = new ArrayList<>();
        for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition; i++) {
            FTS FTSObj = FTSController.sFtsResult.get(i);
            for (int k = 0; k < mIssues.size(); k++) {
                // Several issues can share one hash, and each match is handled; FTS rows are never
                // changed here, only read.
                if (FTSObj.getDocument().equals(mIssues.get(k).getLastIssueHash())) {
                    Issue issue = mIssues.get(k);
                    visibleIssues.add(issue);
                    if (issue.getDetailStatus() == Issue.DetailStatus.PLACEHOLDER) {
                        EdicolaThreadPoolManager.getInstance().addIssueDetailDownloadTask(issue,
                                getContext(), 1);
                    }
                    if (issue.getDetailStatus() == Issue.DetailStatus.COMPLETE && FTSObj.getCover() == null) {
                        EdicolaThreadPoolManager.getInstance().addCoverDownloadTask(issue.getImageUrl(),
                                issue.getLastIssueHash(), issue, getContext(), 1);
                    }
                }
            }
        }

        // removeAll relies on Issue.equals to drop the visible issues from the copy, so only
        // off-screen issues remain.
        List<Issue> invisibleIssues = new ArrayList<>(mIssues);
        invisibleIssues.removeAll(visibleIssues);
        for (Issue invisibleIssue : invisibleIssues) {
            if (invisibleIssue.getDetailStatus() == Issue.DetailStatus.PLACEHOLDER) {
                EdicolaThreadPoolManager.getInstance().addIssueDetailDownloadTask(invisibleIssue,
                        getContext(), 2);
            }
        }
    }

    /**
     * Cancels every pending task in the shared pool, including those queued by other callers of
     * EdicolaThreadPoolManager.
     */
    private void stopBackgroundTaskQueue() {
        // cancel all pending tasks
        EdicolaThreadPoolManager.getInstance().cancelAllTasks();
    }

    /**
     * Called with a finished issue. Every issue entry with the same hash is replaced by the new
     * object, so later queue builds see its new detail status. A cover download is then queued for
     * each visible row whose document matches that hash.
     */
    public void onDetailTaskCompleted(Object result) {
        Issue issue = (Issue) result;
        if (issue != null && mIssues != null && FTSController.sFtsResult != null) {
            for (int i = 0; i < mIssues.size(); i++) {
                if (mIssues.get(i).getLastIssueHash() != null
                        && mIssues.get(i).getLastIssueHash().equals(issue.getLastIssueHash())) {
                    mIssues.set(i, issue);
                }
            }
            // Unlike indexOfFirstVisibleItem, the raw layout positions are used here, and the
            // upper bound is the last visible position plus one so the last row is included.
            for (int i = mSearchResultListLayoutManager.findFirstVisibleItemPosition();
                 i < mSearchResultListLayoutManager.findLastVisibleItemPosition() + 1;
                 i++) {
                if (FTSController.sFtsResult.size() > 0 && issue.getLastIssueHash().equals(FTSController.sFtsResult.get(i).getDocument())) {
                    EdicolaThreadPoolManager.getInstance().addCoverDownloadTask(issue.getImageUrl(),
                            issue.getLastIssueHash(), issue, getContext(), 0);
                }
            }
        }
    }

    /**
     * Sets the bitmap and the raw cover bytes on every result row whose document matches the issue
     * hash, then redraws only those rows. Products that are not an Issue are ignored.
     */
    public void onCoverTaskCompleted(Bitmap bitmap, byte[] documentCover, AbstractProduct product) {
        if (mIssues != null && FTSController.sFtsResult != null && product instanceof Issue) {
            Issue issue = (Issue) product;
            for (int i = 0; i < FTSController.sFtsResult.size(); i++) {
                FTS fts = FTSController.sFtsResult.get(i);
                if (fts.getDocument().equals(issue.getLastIssueHash())) {
                    fts.setCover(bitmap);
                    fts.setDocumentCover(documentCover);
                    mSearchResultListAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Shows the "no tags" message only while the shared tag list is empty; it is called again
     * after every chip removal.
     */
    public void updateTagsRecyclerViewMessage() {
        boolean hideMsg = FTSController.sSelectedTags.size() > 0;
        mEmptyTagBoxMessage.setVisibility(hideMsg ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds a left gap before every chip except the first. Example with spacing 5: the second chip
     * starts 5 pixels after the first, and the first sits flush with the start.
     */
    public class HorizontalRecyclerViewSpacing extends RecyclerView.ItemDecoration {
        private int mSpacing;

        HorizontalRecyclerViewSpacing(int spacing) {
            mSpacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Uses the view's adapter position from its layout params, so the first item gets no
            // gap.
            int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
            if (itemPosition != 0) {
                outRect.left = mSpacing;
            }
        }
    }

    private static class TagsHorizontalRecyclerViewAdapter extends RecyclerView.Adapter<TagsHorizontalRecyclerViewAdapter.ViewHolder> {
        private List<String> tagList;
        private OnItemClickListener onItemClickListener;

        public interface OnItemClickListener {
            void onItemClick(String text);
        }

        TagsHorizontalRecyclerViewAdapter(List<String> data) {
            this.tagList = data;
        }

        /**
         * Removes by value: indexOf finds the first matching tag, and that same index is reported
         * to the RecyclerView so only that chip animates out.
         */
        void remove(String tag) {
            int index = tagList.indexOf(tag);
            tagList.remove(index);
            notifyItemRemoved(index);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_horizontal_recyclerview_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.tagTextview.setText(tagList.get(position));
            // The listener is captured at bind time, so it must be set before rows are bound; in
            // onCreateView it is set right after setAdapter, ahead of the first layout.
            holder.bind(tagList.get(position), onItemClickListener);
        }

        @Override
        public int getItemCount() {
            return tagList.size();
        }

        void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.onItemClickListener = itemClickListener;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tagTextview;
            ImageView deleteTagButton;

            ViewHolder(View itemView) {

                super(itemView);
                tagTextview = itemView.findViewById(R.id.tag_horizontal_recyclerview_item_textview);
                deleteTagButton = itemView.findViewById(R.id.delete_selected_tag_button);
            }

            void bind(final String text, final OnItemClickListener listener) {
                tagTextview.setText(text);
                deleteTagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(text);
                    }
                });
            }
        }
    }

    /**
     * Keeps mSpeechService in step with the binding. On connect the binder is wrapped and the
     * recognition listener registered; on disconnect the reference is dropped, and the voice
     * callbacks check for null before using it.
     */
    private final ServiceConnection mSpeechServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            mSpeechService = SpeechService.from(binder);
            mSpeechService.addListener(mSpeechServiceListener);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            mSpeechService = null;
        }

    };

    private final SpeechService.Listener mSpeechServiceListener =
            new SpeechService.Listener() {
                @Override
                public void onSpeechRecognized(final String text, final boolean isFinal) {
                    // Only final transcripts are acted on; partial ones are ignored. The work is
                    // moved to the UI thread because it touches views and sends broadcasts.
                    if (isFinal && getActivity() != null) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // When a reader is open, the text is forwarded as a broadcast
                                    // with the SPEECH_TEXT extra instead of being handled as a
                                    // command here.
                                    if (mReaderActivated) {
                                        Intent broadcastIntent = new Intent("it.gear.mobilereplica.SPEECH_RECOGNIZED");
                                        broadcastIntent.putExtra("SPEECH_TEXT", text);
                                        getActivity().sendBroadcast(broadcastIntent);
                                    } else {
                                        updateStatus(2);
                                        // Here we expect to receive text commands, so we first check if the user typed a number, then a command
                                        int index = FTSController.verifyVoiceCommand(text);
                                        if (index != -1 && index < mSearchResultListAdapter.getItemCount()) {
                                            handleItemClickAction(index, getContext());
                                        } else {
                                            // Otherwise the lowercased text is searched for any
                                            // cancel command. A match acts like pressing back; no
                                            // match shows the error status and a toast.
                                            int commandMatch = StringUtils.indexOfAny(text.toLowerCase(), MRConstants.CANCEL_COMMANDS);
                                            if (commandMatch > -1) getActivity().onBackPressed();
                                            else {
                                                updateStatus(3);
                                                Toast.makeText(getContext(), R.string.voice_recognition_error, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

    // VoiceRecorder.Callback implement the method calls when the user talks to the microphone
    // and voice events are triggered
    private VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {

        @Override
        public void onVoiceStart() {
            // Status 0 only recolours the feedback. Recognition starts with the recorder's sample
            // rate, so the recorder must already exist when this fires.
            updateStatus(0);
            if (mSpeechService != null) {
                mSpeechService.startRecognizing(mVoiceRecorder.getSampleRate());
            }
        }

        @Override
        public void onVoice(byte[] data, int size) {
            if (mSpeechService != null) {
                // Streams each audio chunk to the service as it is captured; chunks are dropped
                // while the service is not connected.
                mSpeechService.recognize(data, size);
            }
        }

        @Override
        public void onVoiceEnd() {
            // The error status is shown on voice end, before any final transcript;
            // onSpeechRecognized later overwrites it with the decoding status if text arrives.
            updateStatus(3);
            if (mSpeechService != null) {
                mSpeechService.finishRecognizing();
            }
        }

    };

    /**
     * Any running recorder is stopped before a new one is made, so only one records at a time.
     * Status -1 falls into the default branch of updateStatus.
     */
    private void startVoiceRecorder() {
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
        }
        updateStatus(-1);
        mVoiceRecorder = new VoiceRecorder(mVoiceCallback);
        mVoiceRecorder.start();
    }

    /**
     * Nulling the field lets startVoiceRecorder and onDestroy tell whether a recorder is active.
     */
    private void stopVoiceRecorder() {
        if (mVoiceRecorder != null) {
            mVoiceRecorder.stop();
            mVoiceRecorder = null;
        }
    }

    /**
     * Statuses map to feedback as follows: 0 recolours only, 1 is listening, 2 is decoding, 3 is
     * an error, and anything else is the default text. While a reader is open, the number is
     * broadcast as SPEECH_STATUS instead.
     */
    private void updateStatus(final int status) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mReaderActivated) {
                        Intent statusIntent = new Intent("it.gear.mobilereplica.SPEECH_RECOGNIZED");
                        statusIntent.putExtra("SPEECH_STATUS", status);
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(statusIntent);
                        }
                    } else {
                        if (status == 0) {
                            mAudioFeedback.setTextColor(Color.BLUE);

                        } else if (status == 1) {
                            mAudioFeedback.setText(R.string.listening);
                            mAudioFeedback.setTextColor(Color.BLUE);
                        } else if (status == 2) {
                            mAudioFeedback.setText(R.string.decoding);
                            if (getContext() != null) {
                                mAudioFeedback.setTextColor(ContextCompat.getColor(getContext(), R.color.gplus_color_1));
                            }
                        } else if (status == 3) {
                            mAudioFeedback.setText(R.string.voice_recognition_error);
                            mAudioFeedback.setTextColor(Color.RED);
                        } else {
                            mAudioFeedback.setText(R.string.default_audio_status);
                            mAudioFeedback.setTextColor(Color.GRAY);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the tapped or spoken row. It decides whether the reader should search for the query,
     * then opens the PDF directly offline or when already downloaded. Otherwise it starts a
     * download whose callbacks open the PDF. Online rows whose issue is still a placeholder are
     * ignored.
     */
    private void handleItemClickAction(final int itemPosition, Context context) {
        try {
            FTS clickedElement = FTSController.sFtsResult.get(itemPosition);
            // The query is passed to the reader only for non-tag rows with several hits, or with a
            // single hit that is not just the title. Example: query "rome", one occurrence, title
            // "Rome news" gives null; the same row with 2 occurrences passes "rome".
            if (clickedElement != null) {
                // Tag results never search the query inside the pdf
                if ((clickedElement.getType() == null || clickedElement.getType().isEmpty()) &&
                        (clickedElement.getOccurrences() > 1 ||
                        clickedElement.getOccurrences() == 1 &&
                                !StringUtils.containsIgnoreCase(clickedElement.getDocumentTitle(), mTextQuery))) {
                    pdfStringToSearch = mTextQuery;
                } else {
                    pdfStringToSearch = null;
                }
                // The row carries the audio flag into the reader, so the reader knows voice
                // control is active.
                clickedElement.setActivateAudioMode(mAudioMode);
                if (FTSController.sStatus == FTSController.Status.Offline) {
                    // Offline, a reserved issue with an expired user under MSAD login gives the
                    // session handler the first say; a true result stops the opening.
                    if (PDFController.getInstance().getIssueInfo(context, clickedElement.getDocument()).isReserved()
                            && MobileReplicaController.isUserExpired(context) && getResources().getBoolean(R.bool.use_msad_login)) {
                        if (MSADUserController.onMSADSessionExpired(context)) return;
                    }
                    IssuesController.OpenPDF(context, clickedElement.getDocument(), clickedElement,
                            null, pdfStringToSearch, -1);
                    // Set reader activated to true in order to use an intent to send voice recognition updates
                    mReaderActivated = true;
                } else if (FTSController.sStatus == FTSController.Status.Online) {
                    boolean isTag = "TAG".equals(clickedElement.getType());
                    Issue selectedIssue = null;
                    // Takes the first issue whose hash matches the row's document.
                    for (Issue issue : mIssues) {
                        if (clickedElement.getDocument().equals(issue.getLastIssueHash())) {
                            selectedIssue = issue;
                            break;
                        }
                    }
                    // A placeholder issue has no details yet, so the tap is ignored until its
                    // detail download completes.
                    if (selectedIssue.getDetailStatus() == Issue.DetailStatus.PLACEHOLDER) {
                        return;
                    }
                    if (selectedIssue.isReserved() && MobileReplicaController.isUserExpired(context)) {
                        Log.d("TAG", "Session is expired");
                        if (getResources().getBoolean(R.bool.use_msad_login)) {
                            if (MSADUserController.onMSADSessionExpired(context)) return;
                        }
                    }
                    // An already downloaded issue is opened by its id.
                    if (IssuesController.isIssueDownloaded(context, selectedIssue)) {
                        IssuesController.OpenPDF(context, selectedIssue.getId(), clickedElement,
                                null, pdfStringToSearch, -1);
                        // Set reader activated to true in order to use an intent to send voice recognition updates
                        mReaderActivated = true;
                    } else {
                        // Otherwise the background queue is stopped and the row remembered for
                        // onProgressFinished. A DownloadPdfTask that reports to this fragment is
                        // started, and a horizontal progress dialog is shown that cannot be
                        // dismissed by touching outside it.
                        stopBackgroundTaskQueue();
                        mClickedItem = clickedElement;
                        DownloadPdfTask downloadPdfTask = new DownloadPdfTask(context, selectedIssue,
                                0, null, this, 3);
                        downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mProgressDialog = new ProgressDialog(context);
                        mProgressDialog.setMessage(getText(R.string.pb_download_text));
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setProgressNumberFormat(null);
                        mProgressDialog.show();
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
