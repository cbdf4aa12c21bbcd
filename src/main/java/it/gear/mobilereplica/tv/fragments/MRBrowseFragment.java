/*
 * Builds a TV browse screen from the cached product list in DataHolder, grouping products by
 * category into rows with icon headers and adding a settings row at the end. Content is reloaded
 * through LoadEdicolaLevel1Task when the cache is empty on resume, when a login-state broadcast
 * arrives, or when the click listener asks for a refresh. Every reload ends in onLoadFinished,
 * which rebuilds the whole top-level adapter. Cover download tasks reported by CardPresenter are
 * tracked so they can be cancelled, and finished detail tasks swap updated products into the
 * cards. onActivityCreated registers the receiver and listeners, and onDestroy removes them.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.DownloadCoverTask;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.tasks.LoadEdicolaLevel1Task;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.activities.SearchActivity;
import it.gear.mobilereplica.tv.activities.TVMainActivity;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.ConfigCard;
import it.gear.mobilereplica.tv.presenter.IconHeaderItem;
import it.gear.mobilereplica.tv.presenter.IconHeaderItemPresenter;
import it.gear.mobilereplica.tv.presenter.PresenterItemClickedListener;
import it.gear.mobilereplica.tv.presenter.SettingsIconPresenter;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Main class to show BrowseFragment with header and rows of products
 */
public class MRBrowseFragment extends BrowseSupportFragment implements CardPresenter.DownloadTaskListener, EdicolaThreadPoolManager.EdicolaThreadListener {
	/**
	 * Top-level adapter whose entries are all ListRows; refreshView and onDetailTaskCompleted cast
	 * its items to ListRow without checking.
	 */
	private ArrayObjectAdapter mCategoryRowAdapter;
	private Drawable mDefaultBackground;
	private BackgroundManager mBackgroundManager;
	private DisplayMetrics mMetrics;
	/**
	 * Cover downloads that are still pending, added and removed through the DownloadTaskListener
	 * callbacks so clearDownloadTasks can cancel whatever is left.
	 */
	private ArrayList<DownloadCoverTask> mTaskList = new ArrayList<>();
	
	/**
	 * Fires on the local "LOGIN_STATE_CHANGED_EVENT" broadcast and reloads everything, so both the
	 * product list and the login/logout card match the new user.
	 */
	private BroadcastReceiver mLoginStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshContent();
		}
	};
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        setupUIElements();
        setupEventListeners();
        // Paired with startEntranceTransition at the end of onLoadFinished, which runs further
        // down in this same method.
        prepareEntranceTransition();
        EdicolaThreadPoolManager.getInstance().addThreadListener(this);
        // The adapter must exist before onLoadFinished runs, because that method clears it and
        // fills it again.
        mCategoryRowAdapter =  new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mCategoryRowAdapter);
        // An error passed by the launching activity is shown over main_frame, but the rows are
        // still built below it.
        if(getActivity().getIntent().getStringExtra("ERROR") != null){
        	Utils.showErrorFragment(getActivity(), getActivity().getIntent().getStringExtra("ERROR"), null, R.id.main_frame);
        }
        // Builds rows from whatever products are already cached; if the cache is null, only the
        // settings row appears until onResume starts a load.
        onLoadFinished();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginStateReceiver, new IntentFilter("LOGIN_STATE_CHANGED_EVENT"));      
    }
     
    @Override
    public void onResume() {
    	// Reloads only when no products are cached, so returning to this screen keeps the existing
    	// rows.
    	if(DataHolder.mEdicolaProducts == null){
    		refreshContent();
    	}
    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	// All three cleanup steps share one try block, so an exception in an earlier step skips
    	// the later ones.
    	try {	
    		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginStateReceiver);
			Callbacks.setFragmentListener(null);				
			EdicolaThreadPoolManager.getInstance().removeThreadListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
    }
        
    private void setupUIElements() {
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.badge));
        setTitle(getString(R.string.app_name)); 
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.tv_drawer_color));
        // The same header presenter is used for every row, whatever the header item is.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new IconHeaderItemPresenter();
            }
        });
    }
    
    private void setupEventListeners() {
        setOnSearchClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        setOnItemViewClickedListener(new PresenterItemClickedListener(getActivity(), new PresenterItemClickedListener.RefreshContentListener() {
			@Override
			public void onRefreshContent() {
				refreshContent();
			}
		}));        
        // A static listener, cleared again in onDestroy, that lets other screens rebuild these
        // rows after the cached data changes.
        Callbacks.setFragmentListener(new Callbacks.FragmentListener(){
			@Override
			public void notifyDataChanged() {
				onLoadFinished();
				getAdapter().notifyItemRangeChanged(0, DataHolder.mEdicolaProducts!= null ? DataHolder.mEdicolaProducts.size() : 0);
			}
        });       
    }
	
    /**
     * Rebinds only the selected row, and only when its first card is a Product with no cover yet.
     * For example, with row 2 selected and no cover on its first card, row 2 alone is notified;
     * rows whose covers are already loaded are not redrawn.
     */
    public void refreshView(){
    	if(mCategoryRowAdapter == null) return;
    	if(mCategoryRowAdapter.get(getSelectedPosition()) != null){
    		if(((ListRow)mCategoryRowAdapter.get(getSelectedPosition())).getAdapter() != null){
    			Object firstItem = ((ListRow)mCategoryRowAdapter.get(getSelectedPosition())).getAdapter().get(0);
        		if(firstItem instanceof Product){
        			if(((Product) firstItem).getCover() == null){
        				mCategoryRowAdapter.notifyArrayItemRangeChanged(getSelectedPosition(), 1);
        			}
        		}
    		}
    	}    	
    }
	    
	/**
	 * Rows follow the order of the cached list, and a new row starts each time the category
	 * changes. Products must therefore be sorted by category: categories A, A, B, A give rows A,
	 * B, A, followed by the settings row.
	 */
	private void onLoadFinished(){
		mCategoryRowAdapter.clear();
		if(DataHolder.mEdicolaProducts != null){
		    IconHeaderItem icon = null;							
			ArrayObjectAdapter cardRowAdapter = null;
			String currentRow = "";
			for(Product albero : DataHolder.mEdicolaProducts){
				if(!albero.getCategory().equals(currentRow)){											
					if(cardRowAdapter != null){
					    ListRow row = new ListRow(icon, cardRowAdapter);
						mCategoryRowAdapter.add(row);
					}
					currentRow = albero.getCategory();
					// The header icon is a per-category file, categories/cat_<code>.png, under the
					// app files directory; a bundled drawable is used when that file does not
					// exist.
					String iconPath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "categories/cat_" + albero.getCategoryCode() + ".png";
					File iconFile = new File(iconPath);
					if(iconFile.exists()){
						icon = new IconHeaderItem(currentRow, iconPath);					
					}
					else{
						icon = new IconHeaderItem(currentRow, R.drawable.ic_indeterminate_check_box_black_24dp);
					}
					cardRowAdapter = new ArrayObjectAdapter(new CardPresenter(this));
				}
				if(cardRowAdapter != null){
					cardRowAdapter.add(albero);
				}
			}
			// The loop closes a row only when the category changes, so the last group is added
			// here.
			if(cardRowAdapter != null){
			    ListRow row = new ListRow(icon, cardRowAdapter);
				mCategoryRowAdapter.add(row);
			}
		}
		createConfigRow();
		startEntranceTransition();
	}
	
	/**
	 * The settings row is always added last. The login or logout card appears only when the
	 * show_login_tv resource is true.
	 */
	private void createConfigRow(){
		SettingsIconPresenter iconPresenter = new SettingsIconPresenter(getActivity());
		ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(iconPresenter);
		if(getResources().getBoolean(R.bool.show_login_tv)){
			String[] userData = MobileReplicaController.getNewInstance().getUserData(getActivity());
			// The user counts as logged out only when both returned fields equal the text "null".
			if(userData[0].equals("null") && userData[1].equals("null")){
				rowAdapter.add(new ConfigCard(TVMainActivity.LOGIN_ACTION, R.drawable.ic_account_circle_black_24dp));
			}
			else{
				rowAdapter.add(new ConfigCard(TVMainActivity.LOGOUT_ACTION, R.drawable.ic_exit_to_app_black_24dp));
			}					
		}
		rowAdapter.add(new ConfigCard(TVMainActivity.REFRESH_ACTION, R.drawable.ic_refresh_black_24dp));
		rowAdapter.add(new ConfigCard(TVMainActivity.INFORMATION_ACTION, R.drawable.ic_info_outline_black_24dp));
		rowAdapter.add(new ConfigCard(TVMainActivity.COPYRIGHT_ACTION, R.drawable.ic_copyright_black_24dp));
		IconHeaderItem icon = new IconHeaderItem(getString(R.string.configs), R.drawable.ic_view_list_black_24dp);
		ListRow row = new ListRow(icon, rowAdapter);
		mCategoryRowAdapter.add(row);
	}
	
	public interface ReloadListener {
		public void onContentLoaded();
		public void onError(String msg);
	}

	/**
	 * Clears the cache before loading, so until the task reports back, other code sees no
	 * products. Both outcomes rebuild the rows, and success also selects the first row. An
	 * exception thrown while starting the task is printed and the cache stays null.
	 */
	private void refreshContent(){
		try {
			DataHolder.mEdicolaProducts = null;
			String[] userData = MobileReplicaController.getNewInstance().getUserData(getActivity());
			new LoadEdicolaLevel1Task(getActivity(), userData[1], new ReloadListener() {
				@Override
				public void onContentLoaded() {
					onLoadFinished();
					setSelectedPosition(0, true);
				}

				@Override
				public void onError(String msg) {
					Utils.showErrorFragment(getActivity(), msg, null, R.id.main_frame);
					onLoadFinished();
				}
				
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadTaskCreated(DownloadCoverTask task) {
		mTaskList.add(task);
	}
	
	@Override
	public void onDownloadTaskFinished(DownloadCoverTask task) {
		mTaskList.remove(task);
	}
	
	public void clearDownloadTasks(){
		for(Iterator<DownloadCoverTask> iterator = mTaskList.iterator(); iterator.hasNext();) {
			DownloadCoverTask task = iterator.next();
			// cancel(false) does not interrupt a download already running; it only marks the task
			// as cancelled. Removing through the iterator keeps the loop valid while the list
			// shrinks.
			task.cancel(false);
			iterator.remove();
		}
	}

	/**
	 * Cover results need no handling here.
	 */
	@Override
	public void onCoverTaskCompleted(Bitmap result, byte[] rawData, String productHash, String url, AbstractProduct product) {
		
	}

	/**
	 * Scans every card in every row and replaces each card whose product hash, or whose issue's
	 * last-issue hash, equals productHash with the product passed in; a product that appears in
	 * several rows is replaced in each. Settings cards are neither Product nor Issue, so they are
	 * skipped.
	 */
	@Override
	public void onDetailTaskCompleted(String productHash, Object link, AbstractProduct product) {
		for(int i=0; i< mCategoryRowAdapter.size(); i++){
			ArrayObjectAdapter arrayAdapter = (ArrayObjectAdapter) ((ListRow)mCategoryRowAdapter.get(i)).getAdapter();
			for(int j=0; j< arrayAdapter.size(); j++){
				Object object = arrayAdapter.get(j);
				if(object instanceof Product){
					if(((Product)object).getHash().equals(productHash)){
						Log.d("TEST", "bingo!");
						arrayAdapter.replace(j, product);
					}
				}
				if(object instanceof Issue){
					if(((Issue)object).getLastIssueHash().equals(productHash)){
						Log.d("TEST", "bingo!");
						arrayAdapter.replace(j, product);
					}
				}
			}
		}
		
	}

}
