/*
 * Shows the issues in DataHolder.issues as a four-column Leanback grid, and finishes the activity
 * if there are none. The grid is filled on creation and again whenever the listener registered
 * with Callbacks reports changed data. Cover download tasks reported by CardPresenter are tracked
 * so that clearDownloadTasks can cancel them. As a thread pool listener, the fragment swaps in
 * updated items when a detail task finishes for a matching hash. onDestroy clears
 * DataHolder.issues and the Callbacks listener.
 */
package it.gear.mobilereplica.tv.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;

import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tasks.DownloadCoverTask;
import it.gear.mobilereplica.tasks.EdicolaThreadPoolManager;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.tv.presenter.PresenterItemClickedListener;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SecondLevelFragment extends VerticalGridSupportFragment
	implements CardPresenter.DownloadTaskListener,
	 EdicolaThreadPoolManager.EdicolaThreadListener  {
	
	private ArrayObjectAdapter mGridAdapter;
	private List<Issue> mIssues;
	
	private static final int NUM_COLUMNS = 4;
	private static final int MSG_REFRESH_GRID = 0;
	
	private ArrayList<DownloadCoverTask> mTaskList = new ArrayList<DownloadCoverTask>();
	VerticalGridPresenter gridPresenter;
	
	/**
	 * Performs a deferred redraw: it marks as changed as many grid items as DataHolder.issues
	 * holds, so their cards bind again; onPause drops refreshes still waiting.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)  {
			switch (msg.what) {
			case MSG_REFRESH_GRID:
				mGridAdapter.notifyArrayItemRangeChanged(0, DataHolder.issues.length);
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		try{
			// On this early return setupFragment never runs and mGridAdapter stays null, which
			// onActivityCreated checks.
			if(DataHolder.issues==null || DataHolder.issues.length==0){
				if(getActivity()!=null)
					getActivity().finish();
				return;
			}
				
			
			// Arrays.asList gives a fixed-size list backed by the array itself.
			mIssues = Arrays.asList(DataHolder.issues);
			
			
			Issue firstProd = mIssues.get(0);
			setTitle(firstProd.getProdTitle());
			
	
			// The transition is prepared only on first creation; onLoadFinished starts it once the
			// grid is filled.
			if (savedInstanceState == null) {
	        	prepareEntranceTransition();
	        }
			
			setupFragment();
			
			onLoadFinished();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		   
	
		// Registers only if setupFragment ran, which is not the case when the activity was
		// finished for lack of issues.
		if(mGridAdapter!=null)
			EdicolaThreadPoolManager.getInstance().addThreadListener(this);
	}
		
	
	@Override
    public void onDestroy() {
		DataHolder.issues = null;
		Callbacks.setDetailsFragmentListener(null);
		EdicolaThreadPoolManager.getInstance().removeThreadListener(this);
		
       super.onDestroy();
    }
	
	@Override
    public void onPause() {
		
		mHandler.removeMessages(MSG_REFRESH_GRID);
		
       super.onPause();
    }
	
	private void setupFragment() {
		mGridAdapter = new ArrayObjectAdapter(new CardPresenter(this));
        
		setAdapter(mGridAdapter);
        
		gridPresenter = new VerticalGridPresenter();
		gridPresenter.setNumberOfColumns(NUM_COLUMNS);
		setGridPresenter(gridPresenter);
		gridPresenter.setOnItemViewClickedListener(new PresenterItemClickedListener(getActivity(),null));
		
		// On a data change, reads DataHolder.issues again and refills the grid.
		Callbacks.setDetailsFragmentListener(new Callbacks.FragmentListener(){

			@Override
			public void notifyDataChanged() {
				mIssues = Arrays.asList(DataHolder.issues);
				
				onLoadFinished();
				getAdapter().notifyItemRangeChanged(0, 
						DataHolder.issues != null ? DataHolder.issues.length : 0);
			}
		});
	}
	
 
    private void onLoadFinished() {
    	
    	// Clearing first lets repeated calls rebuild the grid without duplicate cards.
    	mGridAdapter.clear();
    	
    	if(mIssues!=null){
			    	
	    	for(Issue issue : mIssues){
	    		mGridAdapter.add(issue);
	    	}
	    	
			startEntranceTransition();
    	}
	}
	
	
	public void refreshView(){
		// Waits one second; each call queues another message, so several quick calls give several
		// refreshes.
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH_GRID, 1000);
	}


	@Override
	public void onDownloadTaskCreated(DownloadCoverTask task) {
		mTaskList .add(task);
		
	}
	
	@Override
	public void onDownloadTaskFinished(DownloadCoverTask task) {
		mTaskList .remove(task);
		
	}
	
	/**
	 * Cancels every tracked task, allowing interruption, and empties the list; removing through
	 * the iterator avoids a ConcurrentModificationException.
	 */
	public void clearDownloadTasks(){
		
		mHandler.removeMessages(MSG_REFRESH_GRID);
		Iterator<DownloadCoverTask> iter = mTaskList.iterator();
		while (iter.hasNext()) {
		    DownloadCoverTask task = iter.next();
		    task.cancel(true);
		    iter.remove();
		}
	}


	@Override
	public void onCoverTaskCompleted(Bitmap cover, byte[] coverImage,
			String panoramaHash, String hash, AbstractProduct item) {
		
	}


	@Override
	public void onDetailTaskCompleted(String hash, Object json,
			AbstractProduct item) {
		
		// Replaces every matching entry: a product matches on getHash, an issue on
		// getLastIssueHash.
		for(int i=0; i < mGridAdapter.size(); i++){
			Object obj = mGridAdapter.get(i);
			if(obj instanceof Product){
				Product prod = (Product)obj;
				if(prod.getHash().equals(hash)){
					Log.d("TEST", "bingo!");
					mGridAdapter.replace(i, item);


				}
			}
			
			if(obj instanceof Issue){
				Issue iss = (Issue)obj;
				if(iss.getLastIssueHash().equals(hash)){
					Log.d("TEST", "bingo!");
					mGridAdapter.replace(i, item);


				}
			}
			
			
		}
		
	}
		
}
