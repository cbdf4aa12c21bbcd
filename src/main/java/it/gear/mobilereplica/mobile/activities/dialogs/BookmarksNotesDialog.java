/*
 * Shows the reader's bookmarks and notes as a list inside an AlertDialog, anchored at the
 * top-right and hosted by an Activity that has no content of its own. onCreate reads the front
 * cover count, copies each attachment from PDFController into a RowData, and binds the rows
 * through ListAdapter. Each row shows a page label, bookmark, note and video icons, and a
 * thumbnail. Tapping the row or one of its icons passes the page number and an action type (0, 1
 * or 2) to the controller's bookmarks-notes callback, then dismisses the dialog and finishes the
 * Activity. Cancelling the dialog also finishes the Activity.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.List;
import java.util.Vector;

public class BookmarksNotesDialog extends Activity {

    /**
     * Kept as a field so the click handlers can dismiss the dialog before the Activity finishes.
     */
    private AlertDialog dialog;

    /**
     * Built so that index i matches index i of mAttachments; the icon handlers look up
     * mAttachments by adapter position and depend on this.
     */
    private Vector<RowData> listData;

    /**
     * Count of leading pages labelled as covers; page labels are numbered after subtracting it.
     */
    private int mFrontCovers;
    private Vector<PageAttachments> mAttachments;

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // DataHolder.mIssueToView must already be set when this Activity starts.
        mFrontCovers = DataHolder.mIssueToView.getFrontCoverCount();

        // Must run before the adapter is created, because the adapter is built on listData.
        prepareScreenContent();

        try {
            ListView listView = new ListView(this);

            // Transparent, then ceruleo, then transparent, so each divider fades out at both ends.
            int[] colors = { 0, ContextCompat.getColor(this, R.color.ceruleo), 0 };
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
            listView.setDivider(gradientDrawable);
            listView.setDividerHeight(2);

            ListAdapter adapter = new ListAdapter(this, R.layout.bookmarks_note_list_item, R.id.list_page_info, listData);
            listView.setAdapter(adapter);
            // ArrayAdapter filters on each item's toString, which here is the id and the note
            // text.
            listView.setTextFilterEnabled(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    ListAdapter adapter1 = (ListAdapter) ((ListView)parent).getAdapter();
                    RowData rowData = adapter1.getItem(position);
                    // A tap on the row itself uses action type 0, the same type as the bookmark
                    // icon and the thumbnail.
                    PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(rowData.mPage, 0);

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Finishing the host Activity matters because, with the dialog gone, nothing
                    // would be left on screen.
                    finish();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(listView);
            // Fires on back or on a touch outside the dialog; without finish the empty host
            // Activity would remain.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });

            dialog = builder.create();

            if (dialog.getWindow() != null) {
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                // Places the dialog at the top edge, at the end side, lowered by 100 pixels.
                wmlp.gravity = Gravity.TOP | Gravity.END;
                wmlp.y = 100;
                dialog.getWindow().setAttributes(wmlp);
            }

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        } catch (Exception e) {
            // A failure here is only logged, and the Activity keeps running with no dialog shown.
            e.printStackTrace();
        }
    }

    /**
     * Takes a snapshot of each attachment's page, note, thumbnail, bookmark flag and video state;
     * the list index becomes the row id. An empty attachment list produces an empty dialog.
     */
    private void prepareScreenContent() {
        mAttachments = PDFController.getInstance().getNotesBookmarks();

        listData = new Vector<RowData>();
        for (int i = 0; i < mAttachments.size(); i++) {
            RowData rowData = new
                    RowData(i, mAttachments.get(i).getPageNum(), mAttachments.get(i).getNote(),
                    mAttachments.get(i).getThumbnail(), mAttachments.get(i).isBookmarked(), mAttachments.get(i).getVideoState());
            listData.add(rowData);
        }
    }

    /**
     * Binds RowData into bookmarks_note_list_item rows, reusing recycled row views through a
     * ViewHolder stored as the view's tag.
     */
    private class ListAdapter extends ArrayAdapter<RowData> {

        private Context mContext;

        ListAdapter(Context context, int resource, int textViewResourceId, List<RowData> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View list;

            final RowData rowData = getItem(position);

            if (convertView == null) {
                // Inflated without a parent, so the root layout params from the XML are not
                // applied.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                list = inflater.inflate(R.layout.bookmarks_note_list_item, null);
                ViewHolder viewHolder = new ViewHolder(list);
                list.setTag(viewHolder);
            }
            else {
                list = convertView;
            }

            ViewHolder holder = (ViewHolder) list.getTag();

            TextView pageInfo = holder.getPageInfo();
            pageInfo.setTextColor(ContextCompat.getColor(mContext, R.color.ceruleo));

            if (rowData != null) {
                // Pages are 1-based. For example, with mFrontCovers = 2, pages 1 and 2 give 0 and
                // 1, both below 2, so they show "cover"; page 3 is shown as text page 1.
                pageInfo.setText(rowData.mPage - 1 < mFrontCovers ? getString(R.string.cover) : getString(R.string.text_page, (rowData.mPage - mFrontCovers)));

                ImageView bookmarkButton;

                // The icon is hidden when the page is not bookmarked, but its click listener is
                // set either way.
                if (rowData.mBookmarked) {
                    bookmarkButton = holder.getBookmarkBtn(rowData);
                    bookmarkButton.setVisibility(View.VISIBLE);
                }
                else {
                    bookmarkButton = holder.getBookmarkBtn(rowData);
                    bookmarkButton.setVisibility(View.GONE);
                }

                bookmarkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the page from mAttachments at this position rather than from
                        // rowData; both hold the same value because of how listData is built.
                        handleButtonsAction(mAttachments.get(position).getPageNum(), 0);
                    }
                });

                TextView note = holder.getNote();
                note.setTextColor(ContextCompat.getColor(mContext, R.color.ceruleo_transparent));
                note.setText(rowData.mDetail);

                ImageView noteButton;
                // The note icon's parent must be a RelativeLayout. The whole container is shown or
                // hidden with the icon, so rows without a note collapse that area.
                if (rowData.mDetail != null) {
                    noteButton = holder.getNoteBtn(rowData);
                    noteButton.setVisibility(View.VISIBLE);
                    ((RelativeLayout) noteButton.getParent()).setVisibility(View.VISIBLE);
                }
                else {
                    noteButton = holder.getNoteBtn(rowData);
                    noteButton.setVisibility(View.GONE);
                    RelativeLayout noteButtonInLayout = (RelativeLayout) noteButton.getParent();
                    noteButtonInLayout.setVisibility(View.GONE);
                }

                noteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonsAction(mAttachments.get(position).getPageNum(), 1);
                    }
                });


                ImageView videoButton = holder.getVideoBtn(rowData);
                // The icon is visible only when the video state is exactly 1.
                videoButton.setVisibility((rowData.mVideoState == 1) ? View.VISIBLE : View.GONE);
                videoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonsAction(mAttachments.get(position).getPageNum(), 2);
                    }
                });

                ImageView image = holder.getImage(rowData);
                // The thumbnail is decoded again on every bind. mImage must be non-null, or
                // reading its length throws.
                image.setImageBitmap(BitmapFactory.decodeByteArray(rowData.mImage, 0, rowData.mImage.length));

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleButtonsAction(mAttachments.get(position).getPageNum(), 0);
                    }
                });

            }

            return list;
        }

        /**
         * Passes type 0 (row, bookmark or thumbnail), 1 (note) or 2 (video) straight to the
         * callback, then closes the dialog and the Activity the same way a row tap does.
         */
        private void handleButtonsAction(int page, int type) {
            PDFController.getInstance().getBookmarksNotesCallback().onBookmarksNotesItemSelected(page, type);

            if (dialog != null) {
                dialog.dismiss();
            }
            finish();
        }

        /**
         * Looks up each child view the first time it is asked for, then returns the cached view. A
         * button's tag is set only on that first lookup, so it keeps the RowData from the first
         * bind even after the row view is recycled.
         */
        private class ViewHolder {

            private View mRow;

            private TextView pageInfo = null;
            private TextView note = null;
            private ImageView bookmarkBtn = null;;
            private ImageView noteBtn = null;
            private ImageView videoBtn = null;
            private ImageView thumbnail = null;;

            ViewHolder(View row) {
                mRow = row;
            }

            TextView getPageInfo() {
                if (pageInfo == null) {
                    pageInfo = (TextView) mRow.findViewById(R.id.list_page_info);
                }
                return pageInfo;
            }

            ImageView getBookmarkBtn(RowData rowData) {
                if (bookmarkBtn == null) {
                    bookmarkBtn = (ImageView) mRow.findViewById(R.id.list_bookmark_btn);
                    bookmarkBtn.setTag(rowData);
                }
                return bookmarkBtn;
            }

            ImageView getNoteBtn(RowData rowData) {
                if (noteBtn == null) {
                    noteBtn = (ImageView) mRow.findViewById(R.id.list_note_btn);
                    noteBtn.setTag(rowData);
                }
                return noteBtn;
            }

            ImageView getVideoBtn(RowData rowData) {
                if (videoBtn == null) {
                    videoBtn = (ImageView) mRow.findViewById(R.id.list_video_btn);
                    videoBtn.setTag(rowData);
                }
                return videoBtn;
            }

            public TextView getNote() {
                if (note == null) {
                    note = (TextView) mRow.findViewById(R.id.list_note);
                }
                return note;
            }

            ImageView getImage(RowData rowData) {
                if (thumbnail == null) {
                    thumbnail = (ImageView) mRow.findViewById(R.id.list_thumbnail);
                    thumbnail.setTag(rowData);
                }
                return thumbnail;
            }
        }
    }

    /**
     * Holds a snapshot of one attachment taken when the dialog opens; later changes to the
     * attachment are not reflected.
     */
    private class RowData {

        int mId;
        int mPage;
        String mDetail;
        byte[] mImage;
        boolean mBookmarked;
        /**
         * Only the value 1 makes the video icon visible.
         */
        int mVideoState;

        RowData(int id, int page, String detail, byte[] image, boolean bookmarked, int videoState) {
            mId = id;
            mPage = page;
            mDetail = detail;
            mImage = image;
            mBookmarked = bookmarked;
            mVideoState = videoState;
        }

        @Override
        public String toString() {
            // Used by ArrayAdapter's text filter.
            return mId + " " + mDetail;
        }
    }
}
