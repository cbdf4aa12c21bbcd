/*
 * Shows search as a dialog whose content is a child SearchFragment, swapping in a TagsFragment to
 * pick tags and back again. The tags screen is pushed onto the child back stack under
 * "searchFragment"; applying tags pops it inclusively and reruns the search, and the back key pops
 * that stack before closing the dialog. Detail and cover results from outside are forwarded to the
 * search fragment only while it is visible.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.utils.Common;

public class SearchDialogFragment extends DialogFragment implements SearchFragment.OnSearchFragmentInteractionListener,
		TagsFragment.OnTagsFragmentInteractionListener{
	
	SearchFragment mSearchFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.search_dialog, container, false);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Back first undoes a child transaction, such as leaving the tags screen, and closes the
		// dialog only when the child back stack is empty.
		Dialog dialog = new Dialog(getActivity(), getTheme()){
			@Override
		    public void onBackPressed() {
		        if(getChildFragmentManager().getBackStackEntryCount() > 0){
		        	getChildFragmentManager().popBackStack();
		        }else{
		        	super.onBackPressed();
		        }
		    }
		};
		
		// On tablets the dialog sits at the end edge with no title bar; the feature is requested
		// here, before the dialog gets its content.
		if( (this.getContext() != null) && (Common.isTablet(this.getContext())) )
		{
			dialog.getWindow().setGravity(Gravity.END);
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		return dialog;
	}

	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * The dialog's own arguments are handed to the SearchFragment, and the reference is kept so
	 * tags and async results can reach it later.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentManager fm =  getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
		Fragment fragment = mSearchFragment = new SearchFragment();
		fragment.setArguments(getArguments());
		((SearchFragment) fragment).setOnSearchFragmentInteractionListener(this);

        ft.replace(R.id.search_fragment_container, fragment);
        ft.commit();
    }
	
	@Override
	public void onTagListButtonClick() {
		FragmentManager fm =  getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
		Fragment fragment = new TagsFragment();
		((TagsFragment) fragment).setOnTagsFragmentInteractionListener(this);
		
        ft.replace(R.id.search_fragment_container, fragment);
        ft.addToBackStack("searchFragment");
        ft.commit();
	}
	
	@Override
	public void onApplyTagsButtonClick() {
		getChildFragmentManager().popBackStackImmediate("searchFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		mSearchFragment.executeSearchTask();
	}

	/**
	 * Results that arrive while the search fragment is missing or hidden, e.g. while tags are
	 * shown, are dropped.
	 */
	public void updateDetail(Object aDetail)
	{
		if (mSearchFragment!=null && mSearchFragment.isVisible()){
			mSearchFragment.onDetailTaskCompleted(aDetail);
		}
	}
	
	public void updateCover(Bitmap bitmap, byte[] image, AbstractProduct aProduct)
	{
		if (mSearchFragment!=null && mSearchFragment.isVisible()){
			mSearchFragment.onCoverTaskCompleted(bitmap, image, aProduct);
		}
	}
}
