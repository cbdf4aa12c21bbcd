/*
 * Shows a grid of issue covers over an optional background image and builds each cell from data
 * that callers push in through package-private setters. The bitmaps and titles come as nested
 * vectors whose inner vector is picked by the adapter's positionInList (0 in every construction
 * here), while the static riviste array supplies the Issue metadata for the same grid position, so
 * it must hold at least as many entries as the bitmap vector. onStart records the parent container
 * so onConfigurationChanged can re-inflate the layout and swap it in, and each rebuild installs a
 * fresh ImageAdapter that reads these shared fields. Scroll events from the grid are forwarded to
 * MobileReplicaActivity.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.model.DownloadProgressInfo;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Grid fragment showing the issue covers over an optional background image.
 */
public class HeaderGridFragment extends Fragment
{
	/**
	 * Replaced by a new instance each time initLayout inflates the layout, so any reference to an
	 * older grid is stale after a configuration change.
	 */
	GridView mScaffaleGrid;
	private FrameLayout mParentLayout;
	private ImageAdapter mGridAdapter;
	private Bitmap mPadgeBitmap;
	private ImageView mBackgroundView;
	/**
	 * Static, so it is shared by every instance of this fragment; getView reads riviste[position]
	 * with the same index it uses for the cover bitmap.
	 */
	protected static Issue[] riviste;
	/**
	 * Entries are matched to cells by product code in getView, which hands the matching entry the
	 * cell's ViewHolder.
	 */
	Vector<DownloadProgressInfo> downloadProgressInfo;
	/**
	 * A true value at a position draws the cell border; positions at or past the array length keep
	 * the plain background set earlier in getView.
	 */
	private boolean[] itemsCheckedState;
	/**
	 * Outer vector indexed by the adapter's positionInList, inner vector by grid position; the
	 * text may carry a newline that getView splits into title and number/year.
	 */
	private Vector<Vector<String>> imagesTitles;
	private Vector<Vector<Bitmap>> imagesToShow;
	/**
	 * Starts as true and keeps that value until resetFragmentVariables asks Common.isTablet in
	 * onStart.
	 */
	private boolean isTablet = true;
	private double diagonalInch;
	/**
	 * Static switch between first-level and second-level shelf rendering; the title style part is
	 * applied only when a cell view is first created, so recycled cells keep the style they were
	 * built with.
	 */
	static boolean sFirstLevel = true;
	/**
	 * Stays null until onStart finds a parent, and while it is null onConfigurationChanged does
	 * nothing.
	 */
	private ViewGroup fragmentView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent and returned as the root, so the container
		// attaches mParentLayout itself.
		initLayout(inflater);
		if (isTablet)
			mPadgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ribbon);
		else
			mPadgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ribbon);
		
		// Solid library colour until updateBackgroundImage receives a bitmap and makes the grid
		// transparent.
		mScaffaleGrid.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.library_bg_color));
		
		return mParentLayout;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		if (getView() != null && getView().getParent() != null)
		{
			// The cast requires the container to be a FrameLayout; any other parent type throws a
			// ClassCastException here.
			fragmentView = (FrameLayout) getView().getParent();
		}
		
		// Runs on every start, so each start replaces the adapter and recomputes the tablet flag
		// and the diagonal.
		resetFragmentVariables();
	}

	/**
	 * With both the image view and a bitmap present, the grid turns transparent so the image shows
	 * through behind the cells. A null bitmap only restores the solid grid colour and does not
	 * clear a bitmap set earlier. Before onCreateView both views are null and nothing happens.
	 */
	protected void updateBackgroundImage(Bitmap background)
	{
		if (mBackgroundView != null && background != null)
		{
			mBackgroundView.setImageBitmap(background);
			mScaffaleGrid.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
		}
		else if(mScaffaleGrid != null)
		{
			mScaffaleGrid.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.library_bg_color));
		}
	}
	
	private void resetFragmentVariables()
	{
		// A new adapter with list index 0 makes the grid rebind every cell from the current shared
		// fields.
		mGridAdapter = new ImageAdapter(getActivity(), 0);
		mScaffaleGrid.setAdapter(mGridAdapter);

		mScaffaleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));
		
		// Example: 1080 by 1920 pixels at 480 dpi gives sqrt(1166400 + 3686400) = about 2202.9
		// pixels, and 2202.9 / 480 is about 4.59 inches.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		isTablet = Common.isTablet(getActivity());
	    double x = Math.pow(metrics.widthPixels,2);
	    double y = Math.pow(metrics.heightPixels,2);

	    // screen diagonal in pixels, converted to inches via the density
	    double diagonal = Math.sqrt(x+y);
	    double dens = metrics.densityDpi;
	    diagonalInch = diagonal/dens;
	}

    /**
     * Rebuilds the whole view so that resources for the new configuration, such as the column
     * width and the action bar height, are read again. The data fields are not reset, so the new
     * adapter shows the same covers, titles and checked state. resetFragmentVariables is not
     * called here, so isTablet and diagonalInch keep their values from the last onStart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        if (fragmentView != null)
        {
        	// The old layout is removed before the new one is inflated, so the parent never holds
        	// both at once.
        	fragmentView.removeAllViews();
	        initLayout(getActivity().getLayoutInflater());

			mGridAdapter = new ImageAdapter(getActivity(), 0);
			mScaffaleGrid.setAdapter(mGridAdapter);
	        
	        // The new grid must already have its adapter when it is attached, so it appears with
	        // the current data.
	        fragmentView.addView(mParentLayout);
        }
    }

	/**
	 * Inflating with a null parent means layout_* attributes on the root of
	 * grid_view_with_background are not applied. Every call replaces mParentLayout, mScaffaleGrid
	 * and mBackgroundView, so callers must attach the new mParentLayout themselves.
	 */
	private void initLayout(LayoutInflater inflater)
	{
		mParentLayout = (FrameLayout) inflater.inflate(R.layout.grid_view_with_background, null);
		mScaffaleGrid = (GridView) mParentLayout.findViewById(R.id.grid_view);
		mBackgroundView = (ImageView) mParentLayout.findViewById(R.id.background_image);
		mScaffaleGrid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.level_1_column_width));

		mScaffaleGrid.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// With a threshold of 1, only firstVisibleItem 0 counts as being at the top.
			static final int ITEMS_THRESHOLD = 1;
			// Holds the first visible item from the previous callback, so the next call can
			// compare against it.
			int lastFvi = 0;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// 0 while the first rows are visible, otherwise "scrolled away"
				int scrollPos = firstVisibleItem < ITEMS_THRESHOLD ? 0 : Integer.MAX_VALUE;

				// direction of the scroll: MIN_VALUE upwards, MAX_VALUE downwards, 0 unchanged
				int direction = 0;
				// Example: lastFvi 6 and firstVisibleItem 3 give 3 > 0, which means an upward
				// scroll and MIN_VALUE; lastFvi 3 and firstVisibleItem 6 give MAX_VALUE; equal
				// values leave 0.
				if (lastFvi - firstVisibleItem > 0)
					direction = Integer.MIN_VALUE;
				else if (lastFvi != firstVisibleItem)
					direction = Integer.MAX_VALUE;

				// Called on every onScroll callback, including ones where nothing changed, with
				// both values as computed above.
				MobileReplicaActivity.onMainContentScrolled(scrollPos, direction);
				lastFvi = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		TypedValue tv = new TypedValue();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			// Example: an action bar height of 56dp at density 3 is 168 px, and 168 + 3 * 17 = 219
			// px of top padding, with 30 px at the bottom. When the theme does not resolve
			// actionBarSize, the padding from the XML stays.
			int topPadding = (int) (TypedValue.complexToDimensionPixelSize(tv.data, metrics) + metrics.density * 17);
			mScaffaleGrid.setPadding(0, topPadding, 0, (int) (metrics.density * 10));
		}
	}

	/**
	 * Caches the child views of one cell so that binding does not repeat findViewById. position
	 * records the last position bound to the cell, and progressBar is handed to matching download
	 * entries.
	 */
	public static class ViewHolder
    {
		View background;
        TextView price;
    	TextView title;
    	TextView category;
    	TextView numYear;
    	ImageView shareIcon;
    	ImageView shareMessageIcon;
    	Button openButton;
    	ImageView cover;
    	ImageView country;
    	RelativeLayout issueInfo;
    	int position;
    	ProgressBar progressBar;
    	TextView ribbon;
    }

	/**
	 * Rebinds the visible cells through getView without changing the item count, which is enough
	 * when only the checked state or titles changed.
	 */
	void invalidateGridView()
	{
		if (mScaffaleGrid != null)
			mScaffaleGrid.invalidateViews();
	}
	
	/**
	 * With imagesToShow null, the new adapter's getCount returns 0 and the grid empties. This must
	 * run after onCreateView, because mScaffaleGrid is dereferenced without a check.
	 */
	void resetGrids()
	{
		imagesToShow = null;
		imagesTitles = null;
		
		mGridAdapter = new ImageAdapter(getActivity(), 0);
		mScaffaleGrid.setAdapter(mGridAdapter);
	}

	void setGridItemChecked(boolean[] pItemsCheckedState)
	{
		// The caller's array is kept by reference, so later changes to it show on the next rebind.
		itemsCheckedState = pItemsCheckedState;
		invalidateGridView();
	}
	 
	/**
	 * Does not refresh the grid; the new titles appear on the next bind, for example after
	 * setImagesToShow or invalidateGridView.
	 */
	void setImagesTitles(Vector<Vector<String>> pImagesTitles) 
	{ 
		imagesTitles = null; 
		imagesTitles = pImagesTitles; 
	}
	 
	void setImagesToShow(Vector<Vector<Bitmap>> pImagesToShow) 
	{ 
		imagesToShow = null; 
		imagesToShow = pImagesToShow; 
		// notifyDataSetChanged is used because the number of covers, and so getCount, may change;
		// before the layout exists the data is only stored.
		if (mScaffaleGrid != null && mGridAdapter != null)
			mGridAdapter.notifyDataSetChanged();
	}

	/**
	 * positionInList selects which inner vector of imagesToShow and imagesTitles the adapter
	 * shows.
	 */
	private class ImageAdapter extends BaseAdapter
    {
		private LayoutInflater inflater;
		private int positionInList;

        ImageAdapter(Context c, int pPositionInList)
        {
        	positionInList = pPositionInList;
        	inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
		public int getCount()
        {
        	// Example: an inner vector of 12 bitmaps gives 12 cells, and a null outer vector or a
        	// null inner vector gives 0. Vector.get throws when the outer vector has no element at
        	// positionInList.
        	return imagesToShow != null && imagesToShow.get(positionInList) != null ? imagesToShow.get(positionInList).size() : 0; 
        }

        /**
         * Items are addressed only by position; the click path below passes -1 as the id.
         */
        @Override
		public Object getItem(int position) { return null; }

        @Override
		public long getItemId(int position) { return 0; }

        /**
         * Works in two phases: creating a cell configures layout that does not depend on the item,
         * sized from the cover's layout params, and binding then sets the data of one position on
         * every call. The whole body runs inside a try block, so any exception stops the binding
         * and the convertView reached so far is returned.
         */
        @Override
		public View getView(final int position, View convertView, final ViewGroup parent)
        {
            try
            {
                ViewHolder holder;
                if (convertView == null)
                {
                	holder = new ViewHolder();

               		// Both layouts must contain every id looked up below, since the holder code is
               		// shared.
               		if(getResources().getInteger(R.integer.edicola_layout) == 2)
                		convertView = inflater.inflate(R.layout.edicola_layout_2, null);
                	else
                		convertView = inflater.inflate(R.layout.image_edicola, null);
                    
					((RelativeLayout) convertView.findViewById(R.id.images_holder)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                        
					holder.background = convertView.findViewById(R.id.background);
					holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.cover = (ImageView) convertView.findViewById(R.id.cover);
                    holder.country = (ImageView) convertView.findViewById(R.id.country);
                    holder.title = (TextView) convertView.findViewById(R.id.image_title);
                    holder.category = (TextView) convertView.findViewById(R.id.category);
                    holder.numYear = (TextView) convertView.findViewById(R.id.number_year);
                    holder.openButton = (Button) convertView.findViewById(R.id.button_open);
                    holder.issueInfo = (RelativeLayout) convertView.findViewById(R.id.details_holder);
                    holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
                    holder.ribbon = (TextView) convertView.findViewById(R.id.ribbon_overlay);
                    holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
                    holder.shareMessageIcon = (ImageView) convertView.findViewById(R.id.share_message_icon);
                    
                    FrameLayout.LayoutParams coverLP = (FrameLayout.LayoutParams) holder.cover.getLayoutParams();
                    ViewGroup.LayoutParams prLP = holder.progressBar.getLayoutParams();
                    // Example: a cover 280 px wide gives a progress bar 280 - 40 = 240 px wide.
                    // This needs explicit pixel sizes in the cover's FrameLayout params.
                    prLP.width = coverLP.width - (coverLP.width/7);
                    holder.progressBar.setLayoutParams(prLP);
                    
                    ViewGroup.LayoutParams issueInfoLP = holder.issueInfo.getLayoutParams();
                    // The details panel is kept as tall as the cover, so the two line up side by
                    // side.
                    issueInfoLP.height = coverLP.height;
                    holder.issueInfo.setLayoutParams(issueInfoLP);
                    
                    
                    RelativeLayout.LayoutParams bkgLP = (RelativeLayout.LayoutParams) holder.background.getLayoutParams();
                    bkgLP.height = coverLP.height;
                    DisplayMetrics metrics = getResources().getDisplayMetrics();

                    if(getResources().getInteger(R.integer.shadow_mode) > 0)
                    {
                    	// L'altezza dell'immagine di sfondo sotto è minore dell'altezza totale (!!), comunque cosí si intravede un po' di bordo bianco nella parte inferiore della cella.
                    	// (e si vede come detail-holder é spostato verso l'immagine)
	                    bkgLP.width = issueInfoLP.width;
	                    // Example: a 300 px cover at density 2 gives a background of 300 - 14 =
	                    // 286 px.
	                    bkgLP.height = (int) (coverLP.height - 7 * metrics.density);

						holder.title.setMaxLines(4);
                    }

                    // Mode 2 also passes the > 0 check above, so it adds the shadow frame on top
                    // of those size changes.
                    if(getResources().getInteger(R.integer.shadow_mode) == 2)
                    {
                    	holder.cover.setBackgroundResource(R.drawable.shadow);

                    	int pad =  (int) (4 * metrics.density);
                    	holder.cover.setPadding(pad, pad, pad, pad);
                    	holder.title.setTextColor(getResources().getColor(R.color.title_color));
                    }

                    // Applied only after both shadow adjustments, so the params carry the final
                    // size.
                    holder.background.setLayoutParams(bkgLP);
                    

                    // A button tap is turned into the grid's item click, passing the cell view
                    // (the button's grandparent) and the position read from the tag set during
                    // binding. Taps are ignored while the activity reports the main case view as
                    // shown.
                    holder.openButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
						public void onClick(View v)
						{
                            if (((MobileReplicaActivity) getActivity()).isMainCaseViewShown())
                                    return;

                            if(mScaffaleGrid != null && mScaffaleGrid.getOnItemClickListener() != null)
                                mScaffaleGrid.getOnItemClickListener().onItemClick((AdapterView<?>) parent, (View) v.getParent().getParent(), (Integer) v.getTag(), -1);
                        }
                    });
                    
                    if (getResources().getBoolean(R.bool.show_document_version_number))
                    {
						holder.price.setTextColor(getResources().getColor(R.color.price_color));
                    }
                    
                    if(!sFirstLevel)
                    {
                    	holder.title.setAllCaps(false);
                    	holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.edicola_2nd_title_text_size));
                    }

                    
                    convertView.setTag(holder);
                }
                else
                {
                    // A recycled cell reuses its holder; everything below must reset any state
                    // that a previous position may have left.
                    holder = (ViewHolder) convertView.getTag();
                }
                
				// A recycled cell that now shows another item hides the old progress bar; the
				// download loop at the end shows it again if this item is downloading.
				if (holder.position != position)
					holder.progressBar.setVisibility(View.GONE);

                holder.position = position;

                // These tags are set on every bind, so the click listener made at creation always
                // reads the current position.
                holder.openButton.setTag(position);
                holder.cover.setTag(position);

				// Il cambio di label per i libri è ripetuto anche più sotto
                if(riviste[position] != null)
                {
					// WEBAPP gives the start label, stream modes and VIDEO give play, and anything
					// else gives read.
					MRConstants.RenderStyle style = riviste[position].getRenderStyle();
					if (style == MRConstants.RenderStyle.WEBAPP)
                        holder.openButton.setText(R.string.start);
					else if (MRConstants.STREAM_MODE.contains(style) || style == MRConstants.RenderStyle.VIDEO)
                        holder.openButton.setText(R.string.play);
                    else
                        holder.openButton.setText(R.string.read);
                }

                // The bitmap and riviste entry share the same index, so the two sources must stay
                // aligned.
                Bitmap coverImg = imagesToShow.get(positionInList).get(position);

				holder.cover.setImageBitmap(coverImg);

				// Reset on each bind because first-level documents may switch this button to the
				// documents colour.
				holder.openButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.edicola_button_color));

				// These defaults are restored before the level-specific branches, because recycled
				// cells may carry another item's visibility.
				holder.numYear.setVisibility(View.VISIBLE);
				holder.category.setVisibility(View.GONE);

				// On devices this check reports as industrial, the new-issue ribbons below are
				// never shown.
				boolean isIndustrial = DeviceStatController.isIndustrialDevice(getActivity());

				if(sFirstLevel)
				{
					if(getContext().getResources().getBoolean(R.bool.show_category_first_level_scaffale))
					{
						holder.category.setVisibility(View.VISIBLE);

						if(!TextUtils.isEmpty(riviste[position].getCategoryColor()))
							holder.category.setBackgroundColor(Color.parseColor(riviste[position].getCategoryColor()));

						holder.category.setText(riviste[position].getCategory());
					}

					// Books get the same label mapping as above, while other first-level items get
					// the open label and, with special_handle_docs_2_levels, the documents button
					// colour.
					if (riviste[position].isBook())
					{
						if(riviste[position] != null)
						{
							MRConstants.RenderStyle style = riviste[position].getRenderStyle();
							if (style == MRConstants.RenderStyle.WEBAPP)
								holder.openButton.setText(R.string.start);
							else if (MRConstants.STREAM_MODE.contains(style) || style == MRConstants.RenderStyle.VIDEO)
								holder.openButton.setText(R.string.play);
							else
								holder.openButton.setText(R.string.read);
						}
					}
					else
					{
						holder.openButton.setText(R.string.open);

						if (getResources().getBoolean(R.bool.special_handle_docs_2_levels))
							holder.openButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.documents_button_color));
					}

					// Books show the category even when show_category_first_level_scaffale is
					// false.
					if(riviste[position].isBook())
					{
						holder.category.setVisibility(View.VISIBLE);
						if(!TextUtils.isEmpty(riviste[position].getCategoryColor()))
							holder.category.setBackgroundColor(Color.parseColor(riviste[position].getCategoryColor()));
						holder.category.setText(riviste[position].getCategory());
					}


					// Ribbon priority: a book whose last issue hash is in
					// DataHolder.mUpdatedIssues shows updated. An item that is not a book and has
					// child hashes shows updated if any child is in the set, and otherwise the
					// count of unopened issues. All other cases fall to the last-opened date
					// check.
					if(riviste[position].isBook() && DataHolder.mUpdatedIssues != null && DataHolder.mUpdatedIssues.contains(riviste[position].getLastIssueHash()) && getResources().getBoolean(R.bool.show_updated_document_badge_scaffale))
					{
						holder.ribbon.setVisibility(View.VISIBLE);
						holder.ribbon.setText(R.string.updated);
					}
					else if(!riviste[position].isBook() && DataHolder.mUpdatedIssues != null && riviste[position].getHashChildren() != null && getResources().getBoolean(R.bool.show_updated_document_badge_scaffale))
					{
						boolean found = false;

						Iterator<String> iterator = riviste[position].getHashChildren().iterator();
						while (iterator.hasNext())
						{
							String hashChild = iterator.next();
							//Se l' issue figlio è stata aggiornata faccio vedere il nuovo riquadro "Aggiornato" nella rivista
							if (DataHolder.mUpdatedIssues.contains(hashChild))
							{
								found = true;
								holder.ribbon.setVisibility(View.VISIBLE);
								holder.ribbon.setText(R.string.updated);
								break;
							}
						}

						// Se non vi sono issue figlie aggiornate cerco le nuove
						if (!found && getResources().getBoolean(R.bool.show_new_document_badge_scaffale) && !isIndustrial)
						{
							//cerco se vi sono nuove issue non aperte, se presenti faccio vedere lo stato "Nuovo"
							int count = IssuesController.countProductUnopenedIssues(getActivity(), riviste[position].getProdCode());

							// Example: a count of 1 gives the new_issue text, a count of 3 gives
							// new_issues, and 0 hides the ribbon.
							if (count == 1)
							{
								holder.ribbon.setVisibility(View.VISIBLE);
								holder.ribbon.setText(R.string.new_issue);
							}
							else if (count > 1)
							{
								holder.ribbon.setVisibility(View.VISIBLE);
								holder.ribbon.setText(R.string.new_issues);
							}
							else
							{
								holder.ribbon.setVisibility(View.GONE);
							}
						}
						else if (!found)
						{
							holder.ribbon.setVisibility(View.GONE);
						}
					}
					else if(getResources().getBoolean(R.bool.show_new_document_badge_scaffale) && !isIndustrial)
					{
						//cerco se la data dell' ultima apertura delle issues sia 1 gennaio 1970
						Date lastOpened = IssuesController.getLastOpenedDate(getActivity(), riviste[position].getId());

						// Also reached by items that are not books when mUpdatedIssues or the
						// child hashes are null; the isBook test hides the ribbon for them. A
						// last-opened year of 1970 gets the new_issue ribbon.
						if(riviste[position].isBook() && lastOpened != null && Common.getYearFromDate(lastOpened) == 1970)
						{
							holder.ribbon.setVisibility(View.VISIBLE);
							holder.ribbon.setText(R.string.new_issue);
						}
						else
						{
							holder.ribbon.setVisibility(View.GONE);
						}
					}
					else
					{
						holder.ribbon.setVisibility(View.GONE);
					}

					// At the first level, share icons appear only on books; an alpha of 1 marks
					// sharing as allowed and 0.4 dims it.
					if (getResources().getBoolean(R.bool.show_shareable_icon))
					{
						if(riviste[position].isBook())
						{
							holder.shareIcon.setVisibility(View.VISIBLE);
							if(riviste[position].isShare())
								holder.shareIcon.setAlpha(1f);
							else
								holder.shareIcon.setAlpha(0.4f);
						}else
						{
							holder.shareIcon.setVisibility(View.GONE);
						}
					}else
					{
						holder.shareIcon.setVisibility(View.GONE);
					}

					if (getResources().getBoolean(R.bool.show_message_shareable_icon))
					{
						if(riviste[position].isBook())
						{
							holder.shareMessageIcon.setVisibility(View.VISIBLE);
							if(riviste[position].isShareMessage())
								holder.shareMessageIcon.setAlpha(1f);
							else
								holder.shareMessageIcon.setAlpha(0.4f);
						}else
						{
							holder.shareMessageIcon.setVisibility(View.GONE);
						}
					}
					else
					{
						holder.shareMessageIcon.setVisibility(View.GONE);
					}
				}
				else
				{
					// At the second level every cell is treated alike, with no isBook test for the
					// category, ribbons or share icons.
					if(getContext().getResources().getBoolean(R.bool.show_category_second_level_scaffale))
					{
						holder.category.setVisibility(View.VISIBLE);
						if(!TextUtils.isEmpty(riviste[position].getCategoryColor()))
							holder.category.setBackgroundColor(Color.parseColor(riviste[position].getCategoryColor()));
						holder.category.setText(riviste[position].getCategory());
					}
					else
					{
						holder.category.setVisibility(View.GONE);
					}

					// Hides the number/year line; the title split below can show it again only on
					// the first level.
					if(getResources().getBoolean(R.bool.special_handle_docs_2_levels))
						holder.numYear.setVisibility(View.GONE);

					// Here, updated applies to any item whose last issue hash is in the set, with
					// a 1970 last-opened year as the new-issue fallback.
					if(DataHolder.mUpdatedIssues != null && DataHolder.mUpdatedIssues.contains(riviste[position].getLastIssueHash()) && getResources().getBoolean(R.bool.show_updated_document_badge_scaffale))
					{
						holder.ribbon.setVisibility(View.VISIBLE);
						holder.ribbon.setText(R.string.updated);
					}
					else if(getResources().getBoolean(R.bool.show_new_document_badge_scaffale) && !isIndustrial)
					{
						//cerco se la data dell' ultima apertura delle issues sia il 1 gennaio 1970
						Date lastOpened = IssuesController.getLastOpenedDate(getActivity(), riviste[position].getId());

						if(lastOpened != null && Common.getYearFromDate(lastOpened) == 1970)
						{
							holder.ribbon.setVisibility(View.VISIBLE);
							holder.ribbon.setText(R.string.new_issue);
						}
						else
						{
							holder.ribbon.setVisibility(View.GONE);
						}
					}
					else
					{
						holder.ribbon.setVisibility(View.GONE);
					}

					if (getResources().getBoolean(R.bool.show_shareable_icon))
					{
						holder.shareIcon.setVisibility(View.VISIBLE);
						if(riviste[position].isShare())
							holder.shareIcon.setAlpha(1f);
						else
							holder.shareIcon.setAlpha(0.4f);

					}
					else
					{
						holder.shareIcon.setVisibility(View.GONE);
					}

					if (getResources().getBoolean(R.bool.show_message_shareable_icon))
					{
						holder.shareMessageIcon.setVisibility(View.VISIBLE);
						if(riviste[position].isShareMessage())
							holder.shareMessageIcon.setAlpha(1f);
						else
							holder.shareMessageIcon.setAlpha(0.4f);
					}
					else
					{
						holder.shareMessageIcon.setVisibility(View.GONE);
					}
				}					

				// Price slot priority: with the date flag and an issue date, the version is shown
				// when the render style is one of the first three enum constants and a version
				// exists, and the formatted date otherwise. Failing that, the version flag shows
				// the version, and otherwise the slot is hidden.
				if(getResources().getBoolean(R.bool.show_date_edicola_libreria) && riviste[position].getIssueDate() != null)
				{
					holder.price.setVisibility(View.VISIBLE);
					if(riviste[position].getRenderStyle().ordinal() < 3 && StringUtils.isNotEmpty(riviste[position].getIssueVersion()))
						holder.price.setText(getString(R.string.version_number, riviste[position].getIssueVersionToShow()));
					else
						holder.price.setText(Common.getStringFromDate(riviste[position].getIssueDate()));
				}
                else if(getResources().getBoolean(R.bool.show_document_version_number) && StringUtils.isNotEmpty(riviste[position].getIssueVersion()))
				{
					holder.price.setVisibility(View.VISIBLE);
					holder.price.setText(getString(R.string.version_number, riviste[position].getIssueVersionToShow()));
				}
				else
				{
					holder.price.setVisibility(View.GONE);
				}

				if(getResources().getBoolean(R.bool.support_multi_language_docs) && StringUtils.isNotEmpty(riviste[position].getIssueCountry()))
				{
					String country = riviste[position].getIssueCountry();

					// Drawable.createFromPath returns null when the file cannot be read or
					// decoded, so the flag is then hidden.
					Drawable bm = Drawable.createFromPath(LanguageController.getLangImageName(getActivity(), country, false));
					if (bm != null)
					{
						holder.country.setVisibility(View.VISIBLE);
						holder.country.setImageDrawable(bm);
					}
					else
					{
						holder.country.setVisibility(View.GONE);
					}

				}

				// For first-level items that are not books, this replaces the price text chosen
				// above with the number of available documents.
				if(sFirstLevel && getResources().getBoolean(R.bool.special_handle_docs_2_levels))
				{
					if(!riviste[position].isBook())
					{
						holder.numYear.setVisibility(View.GONE);
						holder.country.setVisibility(View.GONE);
						holder.price.setText(getString(R.string.available_documents, riviste[position].getBooksCount()));
					}
				}
				
				// The highlight is cleared on every bind and drawn again below only for checked
				// positions.
				convertView.findViewById(R.id.images_holder).setBackground(null);
				
				// Only titles within the inner vector's size are applied; shorter vectors leave
				// the text already in the view.
				if (imagesTitles != null && imagesTitles.get(positionInList).size() > position)
				{
					String title = imagesTitles.get(positionInList).get(position);
					imagesTitles.get(positionInList).setElementAt(title, position);
					holder.title.setText(imagesTitles.get(positionInList).get(position));
				}
				// Text is split at its first newline: "Name\nNo. 5" gives the title "Name" and the
				// number/year "No. 5".
				if (imagesTitles != null && imagesTitles.get(positionInList).get(position).contains("\n"))
				{
					String title = imagesTitles.get(positionInList).get(position);
					String shortTitle = title.substring(0, imagesTitles.get(positionInList).get(position).indexOf("\n"));
					String numYear = title.substring(imagesTitles.get(positionInList).get(position).indexOf("\n")+1, title.length());
					holder.title.setText(shortTitle);
					holder.numYear.setText(numYear);

					if(getResources().getBoolean(R.bool.show_issue_title_in_archive) && sFirstLevel)
						holder.numYear.setVisibility(View.VISIBLE);
				}

			//se il titolo e numyear sono uguali nascondo il numYear
			if(holder.title.getText().toString().equals(holder.numYear.getText().toString()))
			{
				// Covers the case where both lines end up with the same text, so it is not shown
				// twice.
				holder.numYear.setVisibility(View.GONE);
			}

                // Applied only when the array covers this position; otherwise the cleared
                // background above stays.
                if(itemsCheckedState != null && itemsCheckedState.length > position)
                {
                    if(itemsCheckedState[position])
                        convertView.findViewById(R.id.images_holder).setBackgroundDrawable(getResources().getDrawable(R.drawable.grid_cell_border));
                    else
                        convertView.findViewById(R.id.images_holder).setBackgroundDrawable(null);
                }
                // Every entry whose code matches this item's product code shows the bar at its
                // last progress and receives the holder, so that later progress can be written
                // into this cell.
                for (int i = 0; downloadProgressInfo != null && i < downloadProgressInfo.size(); i++)
				{
					if (downloadProgressInfo.get(i).getCode().equals(riviste[position].getProdCode()))
					{
						holder.progressBar.setTag("");
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.progressBar.setProgress(downloadProgressInfo.get(i).getLastProgress());
						downloadProgressInfo.get(i).setLibraryViewHolder(holder);
					}
                }
            }
            catch (Exception e)
            {
                e.getMessage();
            }
            return convertView;
        }

		/**
		 * Copies the bitmap into a new ARGB_8888 bitmap of the same size and draws the effect near
		 * its top-right corner, in a target rect 2 px wider and 3 px taller than the effect that
		 * runs past the right and top edges, where it is clipped. Non-empty text is drawn in
		 * white, rotated 45 degrees about (width - pLocationX, pLocationY); for example, width 300
		 * and pLocationX 100 put the pivot at x 200. If either bitmap is null, the input is
		 * returned unchanged.
		 */
		private Bitmap addBitmapEffects(Bitmap bitmap, Bitmap effect, String strText, int pTextSize, int pLocationX, int pLocationY)
		{
			if(bitmap == null || effect == null)
				return bitmap;

			Paint paint = new Paint();
			paint.setDither(true);
			paint.setFilterBitmap(true);
			Bitmap returnBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(returnBitmap);

			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);

			canvas.drawBitmap(effect, new Rect(0, 0, effect.getWidth(), effect.getHeight()), new Rect(bitmap.getWidth() - effect.getWidth()+3, -3, bitmap.getWidth() +5, effect.getHeight()), paint);

			if (!TextUtils.isEmpty(strText)) {

				Paint wp = new Paint();

				wp.setAntiAlias(true);
				wp.setStyle(Paint.Style.FILL);
				wp.setTextSize(pTextSize);
				wp.setColor(Color.WHITE);
				wp.setStrokeWidth(3);


				int xPos = bitmap.getWidth() - pLocationX;
				int yPos = pLocationY;

				// save and restore keep the rotation to the text only, so the canvas is left
				// unrotated.
				canvas.save();

					canvas.rotate(45, xPos, yPos);
					canvas.drawText(strText, xPos, yPos, wp);

				canvas.restore();
			}

			return returnBitmap;
		}


		/**
		 * Same drawing as the overload above, but with fixed text placement: size 24, pivot 100 px
		 * from the right edge at y 17. When the configuration's language is Italian, the size
		 * drops to 20 and y to 10.
		 */
		private Bitmap addBitmapEffects(Bitmap bitmap, Bitmap effect, String strText)
		{
			if(bitmap == null || effect == null)
				return bitmap;

			Paint paint = new Paint();
			paint.setDither(true);
			paint.setFilterBitmap(true);
			Bitmap returnBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(returnBitmap);

			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);

			canvas.drawBitmap(effect, new Rect(0, 0, effect.getWidth(), effect.getHeight()), new Rect(bitmap.getWidth() - effect.getWidth()+3, -3, bitmap.getWidth() +5, effect.getHeight()), paint);

			if (!TextUtils.isEmpty(strText)) {

				Paint wp = new Paint();

				wp.setAntiAlias(true);
				wp.setStyle(Paint.Style.FILL);
				wp.setTextSize(24);
				wp.setColor(Color.WHITE);
				wp.setStrokeWidth(3);


				int xPos = bitmap.getWidth() - 100;
				int yPos = 17;

				// API N and later expose a locale list, of which the first entry is used; older
				// versions read the single locale field.
				Locale locale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale);
				String lang = locale.getLanguage();

				if (lang.equalsIgnoreCase("it"))
				{
					wp.setTextSize(20);
					yPos = 10;
				}

				canvas.save();

				canvas.rotate(45, xPos, yPos);
				canvas.drawText(strText, xPos, yPos, wp);

				canvas.restore();
			}

			return returnBitmap;
		}

   }
}
