/*
 * Shows the user's bookmarked and annotated PDF pages as a grid of cards, with optional search,
 * delete on long press, and opening a page on tap. prepareDataToShow fills dataToShow and copies
 * it into mPages, or shows the empty message when there is nothing; initCards then wraps mPages in
 * a fresh adapter and starts the thumbnail loader, so the two must run in that order.
 * refreshContent chains both after emptying mPages, and search, deletion and returning from an
 * opened PDF all go through it. Thumbnails are rendered off the UI thread in windows of pages,
 * written back into the shared PageAttachments objects, and shown by notifying the adapter on the
 * UI thread.
 */
package it.gear.mobilereplica.mobile.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class BookmarksNotesFragment extends Fragment
{
  private View mFragmentView;
  /**
   * Either the full list from the controller or, while mSearchActive is true, the last search
   * result; prepareDataToShow only reloads it when no search is active.
   */
  private PageAttachments[] dataToShow;
  private BookmarkNoteAdapter mAdapter;
  private boolean mSearchActive;

  private ShowcaseView mCaseView;

  /**
   * Set when a PDF is opened so that onStart reloads the list when the user comes back, picking up
   * bookmarks or notes changed in the reader.
   */
  private boolean needToRefresh = false;

  /**
   * Mutable copy of dataToShow that backs the adapter; null when there is nothing to show or the
   * fragment has no activity, which makes initCards and showCaseView do nothing.
   */
  private ArrayList<PageAttachments> mPages;

  /**
   * Adapter over the same list object as mPages, so clearing mPages also clears what the grid
   * shows until notifyDataSetChanged is called.
   */
  private static class BookmarkNoteAdapter extends BaseAdapter
  {
    private static class ViewHolder
    {
      ImageView SnapshotImage;
      TextView TitleText, SubTitleText;
      ImageView BookmarkIcon, NoteIcon, videoIcon;
      TextView pageNumber;
    }

    private final ArrayList<PageAttachments> mData;
    private final LayoutInflater mInflater;
    private final Context mContext;

    /**
     * Keeps the caller's list by reference rather than copying it; later changes to the list
     * appear in the grid.
     */
    public BookmarkNoteAdapter(Context aContext, ArrayList<PageAttachments> aDataSource)
    {
      mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mData = aDataSource;
      mContext = aContext;
    }

    public void remove(PageAttachments pageAttachments)
    {
      mData.remove(pageAttachments);
    }

    @Override
    public int getCount()
    {
      return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
      return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;

      // Inflates and looks up the child views only for a new row; a recycled row reuses the holder
      // stored in its tag.
      if (convertView == null)
      {
        holder = new ViewHolder();

        convertView = mInflater.inflate(R.layout.bookmark_note_item, parent, false);

        holder.SnapshotImage = (ImageView) convertView.findViewById(R.id.image_snapshot);
        holder.BookmarkIcon = (ImageView) convertView.findViewById(R.id.image_bookmark_icon);
        holder.NoteIcon = (ImageView) convertView.findViewById(R.id.image_note_icon);
        holder.TitleText = (TextView) convertView.findViewById(R.id.pdf_title);
        holder.SubTitleText = (TextView) convertView.findViewById(R.id.issue_title);
        holder.videoIcon = (ImageView) convertView.findViewById(R.id.video_indicator);
        holder.pageNumber = (TextView) convertView.findViewById(R.id.page_number);

        convertView.setTag(holder);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      PageAttachments data = mData.get(position);
      // A missing thumbnail array throws on .length and an undecodable one makes decodeByteArray
      // return null; both show the placeholder image.
      try
      {
        Bitmap tempbmp = BitmapFactory.decodeByteArray(data.getThumbnail(), 0, data.getThumbnail().length);
        if (tempbmp != null)
          holder.SnapshotImage.setImageBitmap(tempbmp);
        else
          holder.SnapshotImage.setImageResource(R.drawable.place_holder);
      } catch (Exception e)
      {
        holder.SnapshotImage.setImageResource(R.drawable.place_holder);
      }

      holder.NoteIcon.setVisibility(data.getNote() != null ? View.VISIBLE : View.GONE);
      holder.BookmarkIcon.setVisibility(data.isBookmarked() ? View.VISIBLE : View.GONE);
      holder.videoIcon.setVisibility(data.getVideoState() == 1 ? View.VISIBLE : View.GONE);

      holder.TitleText.setText(data.getPdfTitle());

      int frontCovers = data.getIssue().getFrontCoverCount();
      holder.SubTitleText.setText(data.getIssue().getIssueTitle());
      // Pages inside the front covers are labelled as cover and the others are numbered from the
      // first page after them, e.g. with 2 front covers page 2 gives 1 < 2 so "cover", and page 3
      // is shown as page 1.
      holder.pageNumber.setText(data.getPageNum() - 1 < frontCovers ? mContext.getString(R.string.cover) :
          mContext.getString(R.string.text_page, data.getPageNum() - frontCovers));

      return convertView;
    }


  }

  /**
   * Loads the data as soon as the fragment is attached, before the view exists, so onCreateView
   * can build the cards straight away.
   */
  @Override
  public void onAttach(Context aActivity)
  {
    super.onAttach(aActivity);

    mSearchActive = false;

    setHasOptionsMenu(true);

    prepareDataToShow();
  }

  @Override
  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
  {
    mFragmentView = aInflater.inflate(R.layout.bookmarks_notes_layout, aContainer, false);

    initCards();

    // The showcase is only offered when there are cards to explain.
    if (mPages != null && mPages.size() > 0)
      showCaseView(false);

    return mFragmentView;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (needToRefresh)
    {
      refreshContent();
      needToRefresh = false;
    }
  }

  /**
   * Rebuilds the grid for the new configuration; a showcase that was on screen is hidden and
   * reopened in quick mode after 150 ms, since quick mode skips the single-shot check and the
   * overlay would otherwise not come back.
   */
  @Override
  public void onConfigurationChanged(Configuration aNewConfig)
  {
    super.onConfigurationChanged(aNewConfig);

    this.initCards();

    if (this.isShowCaseActive())
    {
      this.hideShowCase();
      new Handler().postDelayed(() -> showCaseView(true), 150);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu aMenu, MenuInflater aInflater)
  {
    if (getResources().getBoolean(R.bool.support_bookmarks_notes_search) && (aMenu.findItem(R.id.fav_search) != null)
        && this.getActivity() != null && this.getContext() != null)
    {
      SearchView searchView = (SearchView) aMenu.findItem(R.id.fav_search).getActionView();
      SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
      if (searchManager == null) return;
      searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));

      searchView.setSubmitButtonEnabled(true);
      searchView.setQueryHint(getString(R.string.search_fav));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
      {
        // A non-empty query switches to search results; an empty one clears search mode so
        // prepareDataToShow reloads the full list, and the grid is refreshed either way.
        @Override
        public boolean onQueryTextSubmit(String aSearchText)
        {
          if (StringUtils.isNotEmpty(aSearchText))
          {
            mSearchActive = true;
            dataToShow = PDFController.getInstance().searchNotesAndBookmarks(getContext(), aSearchText);

            searchView.clearFocus();
          }
          else
          {
            mSearchActive = false;
          }
          refreshContent();

          return true;
        }

        @Override
        public boolean onQueryTextChange(String s)
        {
          // Clearing the text resets the list straight away, without waiting for a submit.
          if (StringUtils.isEmpty(s))
          {
            onQueryTextSubmit(s);
            return true;
          }

          return false;
        }
      });
      searchView.setOnCloseListener(() ->
      {
        mSearchActive = false;
        refreshContent();
        return false;
      });
      // Opening the search box does not filter anything yet, so the full list stays in use until a
      // query is submitted.
      searchView.setOnSearchClickListener(v -> mSearchActive = false);
    }
    super.onCreateOptionsMenu(aMenu, aInflater);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    // The search item is shown only when the build allows it, and the sync button is always hidden
    // on this screen.
    if (getResources().getBoolean(R.bool.support_bookmarks_notes_search))
    {
      MenuItem item = menu.findItem(R.id.fav_search);
      item.setVisible(true);
    }
    MenuItem item = menu.findItem(R.id.sync_btn);
    item.setVisible(false);
    super.onPrepareOptionsMenu(menu);
  }

  /**
   * removeAll(mPages) empties the list that the current adapter also holds, so stale cards
   * disappear before the list is reloaded and a new adapter is built.
   */
  public void refreshContent()
  {
    if (mPages != null)
      mPages.removeAll(mPages);
    prepareDataToShow();
    initCards();
  }

  /**
   * Not in quick mode the builder is marked single-shot with id 45, so the library shows this
   * overlay once; quick mode leaves that out so it can be shown again.
   */
  public void showCaseView(boolean aIsQuickMode)
  {
    if (mPages == null || mPages.size() == 0)
      return;
    ShowcaseView.Builder tbuilder = new ShowcaseView.Builder(getActivity());
    tbuilder.setStyle(R.style.MRShowcaseTheme);
    tbuilder.setTarget(Target.NONE);
    tbuilder.setContentTitle(R.string.case_4_title);
    tbuilder.setContentText(R.string.case_4_message);
    if (!aIsQuickMode)
      tbuilder.singleShot(45);
    mCaseView = tbuilder.build();
  }

  public boolean isShowCaseActive()
  {
    return (mCaseView != null && mCaseView.isShowing());
  }

  public void hideShowCase()
  {
    if (mCaseView != null)
      mCaseView.hide();
  }

  /**
   * Returns true only when a visible showcase with a button consumed the click, so the caller can
   * skip its own handling.
   */
  public boolean performShowCaseClick()
  {
    if (this.isShowCaseActive() && mCaseView.getButton() != null)
    {
      mCaseView.getButton().performClick();
      return true;
    }
    return false;
  }

  /**
   * Exceptions are swallowed here, which leaves mPages null and the grid unchanged.
   */
  private void prepareDataToShow()
  {
    try
    {
      // Without an activity neither the controller nor the empty-message views can be reached, so
      // mPages keeps its old value.
      if (getActivity() == null) return;
      mPages = null;
      if (!mSearchActive)
        dataToShow = PDFController.getInstance().getAllNotesAndBookmarks(getActivity());

      if (dataToShow == null || dataToShow.length == 0)
      {
        TextView textView = (TextView) getActivity().findViewById(R.id.empty_message);
        String info = getString(R.string.no_notes_bookmarks_message);
        SpannableString ss = new SpannableString(info);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, info.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(ss);
        textView.setVisibility(View.VISIBLE);

        getActivity().findViewById(R.id.retry_button).setVisibility(View.GONE);

        // The old adapter still refers to the previous list, so its items are removed one at a
        // time from the end and the grid is told to redraw empty.
        if (mAdapter != null)
        {
          while (mAdapter.getCount() > 0)
          {
            mAdapter.remove((PageAttachments) mAdapter.getItem(mAdapter.getCount() - 1));
          }

          mAdapter.notifyDataSetChanged();
        }

        return;
      }
      else
      {
        getActivity().findViewById(R.id.empty_message).setVisibility(View.GONE);
      }

      mPages = new ArrayList<>(Arrays.asList(dataToShow));
    } catch (Exception anException)
    {
      anException.getMessage();
    }
  }

  private void initCards()
  {
    try
    {
      // Nothing is built until prepareDataToShow has produced a list and the fragment is attached.
      if (mPages == null || getActivity() == null) return;

      mAdapter = new BookmarkNoteAdapter(getActivity(), mPages);

      GridView cardGrid = ((GridView) mFragmentView.findViewById(R.id.bookmarks_notes_grid));
      if (cardGrid != null)
      {
        cardGrid.setAdapter(mAdapter);

        cardGrid.setOnItemClickListener((adapterView, view, i, l) -> showPdf((PageAttachments) mAdapter.getItem(i)));

        // Returning true consumes the long press so the item click does not also open the PDF.
        cardGrid.setOnItemLongClickListener((adapterView, view, i, l) ->
        {
          if (getActivity() == null) return false;

          PageAttachments data = (PageAttachments) mAdapter.getItem(i);
          String deletionMessage = data.isBookmarked() ? getString(R.string.bookmark_deletion_confirm) :
              getString(R.string.note_deletion_confirm);

          new MobileReplicaDialog(getActivity(), deletionMessage, getString(R.string.button_continue), aButton ->
          {
            // A page that is bookmarked loses its bookmark; otherwise its note is deleted. The
            // list is then reloaded from the controller.
            if (data.isBookmarked())
              PDFController.getInstance().deleteBookmark(getActivity(), data.getPdfName(), data.getPageNum());
            else
              PDFController.getInstance().deleteNote(getActivity(), data.getPdfName(), data.getPageNum());

            refreshContent();

          }, getString(R.string.button_cancel), null).show();

          return true;
        });

        TypedValue tv = new TypedValue();
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        // The top padding keeps the first row below the action bar plus 17dp, and the bottom gets
        // 10dp; e.g. at density 2 with a 56dp bar the top is 112 + 34 = 146 px and the bottom 20
        // px. Padding is left unchanged if the theme does not resolve actionBarSize.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
          cardGrid.setPadding(0,
              (int) (TypedValue.complexToDimensionPixelSize(tv.data, outMetrics) + (outMetrics.density * 17)), 0,
              (int) (outMetrics.density * 10));
      }

      prepareCardsThumbs();
    } catch (Exception anException)
    {
      anException.printStackTrace();
    }
  }

  /**
   * Does nothing when the PDF file is not on disk or the fragment has no context.
   */
  private void showPdf(PageAttachments aPage)
  {
    if (aPage.getPdfName() == null) return;

    String docPath = PDFController.getInstance().getAppPdfFolderPath(getActivity(), aPage.getPdfName()) + aPage.getPdfName();

    File referencedFile = new File(docPath);
    if (referencedFile.exists() && getContext() != null)
    {
      // For a reserved issue with an expired user, the page is not opened when MSAD login is used
      // and the session-expired handler returns true; in every other case it opens anyway.
      if (aPage.getIssue().isReserved() && MobileReplicaController.isUserExpired(getContext()))
      {
        Log.d("TAG", "Session is expired");
        if (getResources().getBoolean(R.bool.use_msad_login) && MSADUserController.onMSADSessionExpired(getContext()))
          return;
      }
      aPage.getIssue().setSamplePages(-1); //means this is a full pdf
      // The page is passed to OpenPDF as pageNum - 1, e.g. stored page 3 becomes 2.
      IssuesController.OpenPDF(getContext(), aPage.getIssue().getId(), null, aPage.getIssue(), null,
          aPage.getPageNum() - 1);

      needToRefresh = true;
    }
  }

  private void prepareCardsThumbs()
  {
    // The first window covers 6 pages starting at index 0; later windows are chained from
    // onPostExecute.
    new CardThumbnailLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 6, 0);
  }

  /**
   * Parameters are the window size and the start index, both as Integer, in that order. The two
   * worker threads split the window by index parity and both are joined before onPostExecute
   * schedules the next window.
   */
  private class CardThumbnailLoaderTask extends AsyncTask<Object, Void, Void>
  {
    private int mThreshold;
    private int mStartIndex;

    class DownloadHalfOddEven extends Thread
    {
      private final boolean mLoadOdd;

      DownloadHalfOddEven(boolean aLoadOdd)
      {
        mLoadOdd = aLoadOdd;
      }

      @Override
      public void run()
      {
        try
        {
          int currentIndex = mStartIndex;
          int i = 0;

          // each thread walks the same index window and only handles its own parity
          while (mPages != null && currentIndex < mPages.size() && i < mThreshold)
          {
            if (isCancelled()) return;

            // The odd-loading thread skips even indices and the other skips odd ones; both still
            // advance i so each stops at the end of the same window.
            if ((mLoadOdd && ((currentIndex & 1) == 0)) || (!mLoadOdd && ((currentIndex & 1) != 0)))
            {
              ++i;
              ++currentIndex;
            }
            else
            {
              ++i;

              PageAttachments pdf = mPages.get(currentIndex);

              DataHolder.mIssueToView = pdf.getIssue(); // used to set the current issue.
              Bitmap outBitmap = PDFController.getInstance().getPageThumbnailBitmap(getActivity(), pdf.getPdfName(), pdf.getPageNum(),
                  null, 1.f);
              // Copies the rendered page into a new bitmap drawn through a shader as a rectangle
              // with 4 px rounded corners, then stores it as bytes in the shared page object that
              // getView decodes.
              Bitmap thumbnail = Bitmap.createBitmap(outBitmap.getWidth(), outBitmap.getHeight(), Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(thumbnail);
              Paint paint = new Paint();

              paint.setAntiAlias(true);
              paint.setShader(new BitmapShader(outBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
              canvas.drawRoundRect(new RectF(0.0F, 0.0F, outBitmap.getWidth(), outBitmap.getHeight()), 4, 4, paint);

              pdf.setThumbnail(Common.convertBitmapToByteArray(getActivity(), thumbnail));
              outBitmap.recycle();

              if(getActivity() != null)
              {
                // Adapter changes must run on the UI thread, so each finished thumbnail posts a
                // redraw there.
                getActivity().runOnUiThread(() ->
                {
                  if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                });
              }

              ++currentIndex;
            }
          }

        } catch (Exception anException)
        {
          anException.getMessage();
        }
      }
    }

    @Override
    protected Void doInBackground(Object... aParams)
    {
      mThreshold = (Integer) aParams[0];

      mStartIndex = (Integer) aParams[1];

      try
      {
        DownloadHalfOddEven first = new DownloadHalfOddEven(true);
        DownloadHalfOddEven second = new DownloadHalfOddEven(false);
        first.start();
        second.start();
        first.join();
        second.join();
      } catch (Exception anException)
      {
        anException.getMessage();
      }

      return null;
    }

    /**
     * Schedules the next window of 2 pages right after this one, e.g. with 10 pages the windows
     * are 0–5, 6–7 and 8–9, and start index 10 stops the chain.
     */
    @Override
    protected void onPostExecute(Void aVoid)
    {
      int nextStartIndex = mThreshold + mStartIndex;
      if (mPages != null && ((nextStartIndex > 0) && (nextStartIndex < mPages.size())))
        new CardThumbnailLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, nextStartIndex);
    }
  }
}
