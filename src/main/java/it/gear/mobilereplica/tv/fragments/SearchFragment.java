/*
 * Runs a Leanback search screen in one of two modes, chosen by whether the launching intent
 * carries a "FILE_PATH" extra: a catalogue search or a search inside one PDF document. A submitted
 * query goes through loadQuery, which starts SearchTask or SearchPDFTask on the thread pool and
 * gets the outcome through a SearchListener. showSearchResults then rebuilds mRowsAdapter, the
 * adapter the framework reads through getResultsAdapter. Catalogue results are read from
 * DataHolder.mSearchProducts and not from the listener's argument, while document results arrive
 * as that argument. mResultsFound together with the adapter size decides hasResults, which
 * controls focus when speech recognition is cancelled.
 */
package it.gear.mobilereplica.tv.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.SearchPDFTask;
import it.gear.mobilereplica.tasks.SearchTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.PDFSearchResultPresenter;
import it.gear.mobilereplica.tv.presenter.PresenterItemClickedListener;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class SearchFragment extends SearchSupportFragment implements
        SearchSupportFragment.SearchResultProvider {
    private static final String TAG = "--SearchFragment--";
    /**
     * Separates real results from the "no results" placeholder row, since both leave mRowsAdapter
     * non-empty.
     */
    private boolean mResultsFound = false;
    
    /**
     * Request code that onActivityResult matches to pick out the speech recognizer's reply.
     */
    private static final int REQUEST_SPEECH = 0x00000010;
    /**
     * Page hits from a document search are packed into rows of this many cards.
     */
    private static final int MAX_RESULTS_PER_ROW = 5;

    private ArrayObjectAdapter mRowsAdapter;
    private String mQuery;
    
    private static final boolean FINISH_ON_RECOGNIZER_CANCELED = true;

    /**
     * Null or empty means catalogue mode; otherwise the fragment searches the document, uses PDF
     * presenters and handles clicks with SearchItemClickedListener.
     */
    private String mFilePath;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        
        Intent intent = getActivity().getIntent();
        
        mFilePath = intent.getStringExtra("FILE_PATH");
        
        setSearchResultProvider(this);
        
        // In catalogue mode a click opens the item through PresenterItemClickedListener; in
        // document mode it reports the PDF hit and closes the activity.
        setOnItemViewClickedListener( TextUtils.isEmpty(mFilePath) ? 
        		new PresenterItemClickedListener(getActivity(), null) :
        			new SearchItemClickedListener());
        
        // The callback is installed when RECORD_AUDIO is missing or the device is Fire TV,
        // otherwise the built-in recognizer is used; on Fire TV the callback starts nothing.
        if (!hasPermission(Manifest.permission.RECORD_AUDIO) || Common.isFireTV(getActivity())) {
            // SpeechRecognitionCallback is not required and if not provided recognition will be handled
            // using internal speech recognizer, in which case you must have RECORD_AUDIO permission
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        if(!Common.isFireTV(getActivity())){
                          startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                        }
                    } catch (ActivityNotFoundException e) {
                    	Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
       
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Replies to any other request code are ignored.
        if (requestCode != REQUEST_SPEECH) return;

        if (resultCode == Activity.RESULT_OK) {
            // With submit set to true the recognized text is also submitted, which reaches
            // onQueryTextSubmit and so loadQuery.
            setSearchQuery(data, true);
        } else if (FINISH_ON_RECOGNIZER_CANCELED && !hasResults()) {
            // Recognition did not succeed and nothing is shown: move focus back to the speech orb
            if (getView() != null) {
                getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
            }
        }
    }
    
    @Override
	public void onDetach() {
    	// Clears the shared product list so a later search screen does not start with these
    	// catalogue results.
    	DataHolder.mSearchProducts = null;
		super.onDetach();
	}

	@Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        Log.i(TAG, String.format("Search text changed: %s", newQuery));
        // Typing alone starts no search; only a submitted query does.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i(TAG, String.format("Search text submitted: %s", query));
        loadQuery(query);
        return true;
    }

    /**
     * Ensures the search bar has focus.
     */
    public void focusOnSearch() {
        if (getView() != null) {
            getView().findViewById(R.id.lb_search_bar).requestFocus();
        }
    }

    public boolean hasResults() {
        // Both checks are needed because the placeholder row makes the size positive when nothing
        // was found.
        return mRowsAdapter.size() > 0 && mResultsFound;
    }

    /**
     * Checks to see if the provided permission has been granted.
     *
     * @param permission Permission to check.
     * @return {@code true} if the context has the provided permission.  {@code false} if it does not.
     */
    private boolean hasPermission(final String permission) {
        final Context context = getActivity();
        // Needs getActivity to be non-null, so it is only safe to call while attached, as in
        // onCreate.
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

       
    /**
     * Skips empty queries, "nil", and a query equal, ignoring case, to the last one run; for
     * example, submitting "News" after "news" starts nothing.
     */
    private void loadQuery(String query) {
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            if (mQuery == null || !mQuery.equalsIgnoreCase(query)) {
                mQuery = query;
                SearchListener listener = new SearchListener(){
                	@Override
                	public void onError(String e){
                		// Forgets the failed query so that submitting the same text again retries
                		// it.
                		mQuery = null;
                		// the user may have left the search before its answer
                		if (isAdded())
                			Utils.showErrorFragment(getActivity(),e, null, R.id.search_fragment);
                	}

					@Override
					public void onSearchFinished(Object result) {
						// The task can finish after the fragment is detached, and getString or the
						// adapter must not be touched then.
						if (isAdded())
							showSearchResults(result);
						
					}
                };
                
                if(TextUtils.isEmpty(mFilePath)){
	                try {
						// Only the catalogue query is URL-encoded; if encoding throws, the
						// unencoded text is sent.
						query = URLEncoder.encode(mQuery, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	                
	                SearchTask searchTask = new SearchTask(getActivity(), listener);
	                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
                }else{
                	// Sends the raw query with the id of DataHolder.mIssueToView, so that field
                	// must be set before document mode is opened.
                	new SearchPDFTask(getActivity(), query).executeOnExecutor(
                    		 AsyncTask.THREAD_POOL_EXECUTOR, DataHolder.mIssueToView.getId(), listener);
                }
            }
        }
    }
    
    /**
     * Contract for both search tasks: onSearchFinished with the task's result, or onError with a
     * message.
     */
    public interface SearchListener {
		public void onSearchFinished(Object searchResult);

		public void onError(String e);
	}
    
	private void showSearchResults(Object result) {
        // Each search rebuilds the rows from nothing and resets mResultsFound, so an empty search
        // reads as no results.
        mRowsAdapter.clear();
        mResultsFound = false;
        if(TextUtils.isEmpty(mFilePath)){
        	if (DataHolder.mSearchProducts != null && DataHolder.mSearchProducts.size() > 0) {
        		mResultsFound = true;
	            loadResults();
	        } else {
	            // An empty catalogue search shows one row with an empty card list, whose header
	            // holds the no-results message formatted with the query.
	            HeaderItem header = new HeaderItem(getString(R.string.no_search_results, mQuery));
	            mRowsAdapter.add(new ListRow(header, new ArrayObjectAdapter(new CardPresenter(null))));
	            
	        }
        }else{
        	// Unchecked cast: in document mode the task's result must be a Vector of
        	// PDFSearchResult or null.
        	loadDocumentSearchResults((Vector<PDFSearchResult>)result);
        }
    }
	
	
	/**
	 * Starts a new row whenever a product's category differs from the one before it, so products
	 * must come grouped by category; categories A, A, B, A give rows A(2), B(1), A(1). getCategory
	 * must not return null.
	 */
	private void loadResults() {
		ArrayObjectAdapter models = null;
		String categoryName = "";
		HeaderItem header = null;
		ListRow row;
		
		if (DataHolder.mSearchProducts != null) {
			for (Product product : DataHolder.mSearchProducts) {
				if (!product.getCategory().equals(categoryName)) {
					if(models!=null){
						row = new ListRow(header, models);
						mRowsAdapter.add(row);
					}
					categoryName = product.getCategory();
					header = new HeaderItem(categoryName);
					models = new ArrayObjectAdapter(new CardPresenter(null));
				}
				
				if (models != null)
							models.add(product);
			}

			// Adds the last open row, which the loop never adds itself.
			if(models!=null){
				row = new ListRow(header, models);
				mRowsAdapter.add(row);
			}
		}
	} 
	
	
	/**
	 * Keeps only the first hit of each run on the same page and packs the kept hits into rows of
	 * MAX_RESULTS_PER_ROW, with the header on the first row only; hits on pages 1, 1, 2, 3, 4, 5,
	 * 6 give a full row of pages 1 to 5, then a row holding page 6.
	 */
	private void loadDocumentSearchResults(Vector<PDFSearchResult> results) {
		HeaderItem header;
		    ArrayObjectAdapter listRowAdapter = null;
			ListRow row = null;
		    if (results != null && results.size() > 0) {
		    	mResultsFound = true;
		    	header = new HeaderItem( getString(R.string.search_results, mQuery));
		    	listRowAdapter = new ArrayObjectAdapter(new PDFSearchResultPresenter(mFilePath));

            	int i = 0;
            	int lastPageNumber = -1;

            	// one result per page, split into rows of MAX_RESULTS_PER_ROW
            	for (PDFSearchResult result: results) {
            		// Only the previous hit is compared, so removing repeats relies on hits for
            		// one page being next to each other.
            		if (result.getPageNumber() != lastPageNumber) {
						listRowAdapter.add(result);
						i++;


						if(i == MAX_RESULTS_PER_ROW){
							// The adapter was cleared in showSearchResults, so it is empty only
							// while the first row is built, and only that row gets the header.
							if(mRowsAdapter.size() > 0){
								row = new ListRow(listRowAdapter);
							}else{
								row = new ListRow(header, listRowAdapter);
							}

							mRowsAdapter.add(row);
							listRowAdapter = new ArrayObjectAdapter(new PDFSearchResultPresenter(mFilePath));
							i = 0;
						}

                        lastPageNumber = result.getPageNumber();
                    }
            	}

				// Adds the partly filled last row; when the kept hits are a multiple of five this
				// adapter is empty and nothing is added.
				if(listRowAdapter.size() > 0){
					if(mRowsAdapter.size() > 0){
						row = new ListRow(listRowAdapter);
					}else{
						row = new ListRow(header, listRowAdapter);
					}

					mRowsAdapter.add(row);
				}
            }
	}
	
	private class SearchItemClickedListener implements OnItemViewClickedListener {
	    @Override
	    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
	                              RowPresenter.ViewHolder rowViewHolder, Row row) {

	        if (item instanceof PDFSearchResult) {
	        	
	        	// Hands the chosen hit over through Callbacks, then closes the search activity.
	        	Callbacks.onSearchResultItemSelected((PDFSearchResult)item);
	        	getActivity().finish();
	        }
	    }
	}
}
