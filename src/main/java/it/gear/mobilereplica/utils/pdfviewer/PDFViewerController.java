/*
 * Connects an MRPDFLayoutView to the reader screen around it. It turns touches on the page and on
 * overlay image views into text-to-speech, text selection, highlight deletion, zoom and
 * slide-animation control, and it sends tapped annotation links and media to dialogs, activities
 * or the background LoadMediaTask. It also wires the floating action buttons for bookmarks, notes
 * and page videos. State is shared with the rest of the reader through static fields of PDFUtils,
 * DataHolder, ReaderHandler and Global: the popup lists, overlay lists, the media bitmap and the
 * zoom step. The host routes touch events through validateGestureDetector and page, zoom and close
 * events through the on* methods. initFloatingActionButtons must run before any method that uses
 * mMainLayout or mActionMenu, and setToolbar before a long press can open the action mode.
 */
package it.gear.mobilereplica.utils.pdfviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.vr.cardboard.ThreadUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.MRNoteActivity;
import it.gear.mobilereplica.mobile.activities.PDFViewerActivity;
import it.gear.mobilereplica.mobile.activities.PhotoViewerActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.activities.videoplayer.MediaRecorder;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class controls the PDF Viewer behaviour
 */
public class PDFViewerController {
    /**
     * This class only ever sets this to true, in validateGestureDetector, when a touch dismisses
     * the shared media bitmap; it is public so the host can read and reset it.
     */
    public boolean ignoreSingleTap;
    private Context mContext;
    private String mFileName;
    private MRPDFLayoutView mLayoutView;
    /**
     * The page, image and subject of the last img: link whose image file existed.
     * checkAnnotToAnnot uses them to draw the image again after the same page is rendered again.
     */
    private int mAnnotToAnnotPage;
    private String mAnnotToAnnotImage;
    private String mAnnotToAnnotSubject;
    private boolean searching = false;
    private String mSelectedText;
    private Toolbar mToolbar;
    private ActionMode mActionMode;
    private RelativeLayout mSearchActionsHolder;
    /**
     * Passed to the layout view through setLock on every touch. It is set while an overlay fling
     * is handled (cleared 50 ms later) and while a long-pressed highlight is selected (cleared
     * when the action mode is destroyed).
     */
    private boolean mLockMove = false;
    /**
     * Set when a highlight is removed or a selection markup is added; onClose saves the document
     * only when this is true.
     */
    private boolean needToSave = false;
    /**
     * True while the current action mode was opened on an existing highlight annotation. It picks
     * the Delete menu item instead of Cancel, and the cleanup path in onDestroyActionMode.
     */
    private boolean annotClicked = false;
    /**
     * True when the issue has sample pages; it disables annotation taps, bookmarks and notes.
     */
    private boolean blockAllFeatures = false;
    /**
     * False from the start of a smart-zoom attempt until its delayed vMoveEnd runs 5 ms later;
     * onPageChanged skips exitSmartZoomMode while it is false.
     */
    private boolean mSmartZoomFinished = true;
    private RelativeLayout mMainLayout;
    private FloatingActionsMenu mActionMenu;
    /**
     * Set by the FABController listener so that the next long press is swallowed once and then
     * forgotten.
     */
    private boolean mIgnoreLongPressEvent = false;
    /**
     * Cleared at the start of every validateGestureDetector call and set only when the touch falls
     * inside an overlay view. The gesture callbacks below act on overlay gestures only while it is
     * true.
     */
    private boolean mOverlayViewTouchDetected = false;
    /**
     * Recorded by onBackPressed so that onDestroyActionMode does not copy or mark up a selection
     * the user left with back.
     */
    private boolean mBackWasPressedInActionMode = false;
    /**
     * Ignores repeated video: and popup: taps while a video load has just started; only the video
     * path sets it, and a 1 s timer clears it.
     */
    private boolean mLoading = false;

    /* (non-Javadoc)
     * Constructor
     * @param layoutView
     * @param fileName
     */
    public PDFViewerController(MRPDFLayoutView layoutView, String fileName) {
        // The static PDFUtils overlay and slide lists are replaced with empty lists, so overlays
        // from an earlier document are not tracked for this one.
        this.mFileName = fileName;
        this.mLayoutView = layoutView;
        PDFUtils.mOverlayViews = new ArrayList<>();
        PDFUtils.mSlideAnnotInfos = new ArrayList<>();

        // DataHolder.mIssueToView must already hold the issue being shown when this controller is
        // built.
        blockAllFeatures = DataHolder.mIssueToView.getSamplePages() > 0;
        mContext = mLayoutView.getContext();
        // This detector gets events only through validateGestureDetector, which feeds it every
        // touch passed in by the host.
        mGestureDetector = new GestureDetector(mContext, new PDFGestureDetector());
    }

    /**
     * This class handles the overlay views gesture events
     */
    private class PDFGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * The result of onDown becomes the value mGestureDetector.onTouchEvent returns for the
         * down event, and validateGestureDetector passes that value back. So only a down on an
         * overlay view is reported as handled.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return mOverlayViewTouchDetected;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // The flag is cleared first, so one double tap on an overlay is forwarded only once.
            // The raw view coordinates go to Callbacks.onDoubleTap with the current PDF layout.
            if (mOverlayViewTouchDetected) {
                mOverlayViewTouchDetected = false;
                float x = e.getX();
                float y = e.getY();
                Callbacks.onDoubleTap(mLayoutView.getPDFLayout(), x, y);
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mOverlayViewTouchDetected) {
                // Movement is locked so the layout view does not scroll the page under a fling
                // meant for the overlay; setLock applies the lock at once instead of waiting for
                // the next touch.
                mLockMove = true;
                mLayoutView.setLock(mLockMove);
                // Determine if the fling was to left or to right
                boolean flingTowardRight = e2.getX() - e1.getX() > 0;
                // For example, a fling from x=100 to x=300 gives 200 > 0, so PDFUtils is told it
                // went toward the right.
                PDFUtils.handleOverlayViewFling(mContext, flingTowardRight, mFileName);
                mOverlayViewTouchDetected = false;
                mLayoutView.invalidate();
                // Set mLockMove to false after a delay of 50 ms
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mLockMove = false;
                    }}, 50);
                return true;
            } else {
                // A fling that is not on an overlay is not consumed: its start point is stored in
                // ReaderHandler's static fields and false is returned.
                ReaderHandler.mFlingX = e1.getX();
                ReaderHandler.mFlingY = e1.getY();
                return false;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            try {
                // One-shot suppression requested by a floating action button; the flag is reset so
                // only this press is skipped.
                if (mIgnoreLongPressEvent) {
                    mIgnoreLongPressEvent = false;
                    return;
                }
                // When text-to-speech is enabled it takes precedence, and the annotation and
                // selection branch below is not reached.
                if (mContext.getResources().getBoolean(R.bool.activate_text_to_speech)) {
                    vibrate(100);
                    Callbacks.hideThumbView();
                    // The press point is converted to a PDF position where reading starts. The
                    // stop listener may be called off the UI thread, so it posts the button update
                    // and redraw back to the UI thread.
                    ReaderHandler.startTextToSpeech(mLayoutView.getPDFLayout(), mLayoutView.PDFGetPos((int)e.getX(), (int)e.getY()), mLayoutView.PDFGetDoc(), DataHolder.mIssueToView.getIssueCountry(), mContext, 3,
                            new ReaderHandler.OnTextToSpeechStoppedListener() {
                                @Override
                                public void OnTextToSpeechStopped() {
                                    ThreadUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            toggleTextToSpeechMode();
                                            mLayoutView.invalidate();
                                        }

                                    });
                                }
                                
                            });
                    // The press is marked as consumed by the layout view, and
                    // toggleTextToSpeechMode turns the main action button into a red close button
                    // while speech is active.
                    mLayoutView.setEventConsumed(true);
                    toggleTextToSpeechMode();
                    mLayoutView.invalidate();
                } else if(mContext.getResources().getBoolean(R.bool.enable_pdf_annotations)) {
                    // Only one action mode is allowed; a long press while one is open does
                    // nothing.
                    if (mActionMode != null) {
                        return;
                    }
                    // Cleared so that text from an earlier selection cannot reach the clipboard if
                    // nothing new is selected.
                    mSelectedText = "";
                    PDFLayout.PDFPos pos = mLayoutView.PDFGetPos((int) e.getX(), (int) e.getY());
                    if (pos != null) {
                        // Presses above, below or to the right of the page's PDF area are ignored.
                        // For example, a pos.y larger than GetPageHeight(pageno) returns before
                        // any selection or vibration.
                        if (pos.y < 0 ||
                                pos.y > mLayoutView.PDFGetDoc().GetPageHeight(pos.pageno) ||
                                pos.x > mLayoutView.PDFGetDoc().GetPageWidth(pos.pageno)) {
                            return;
                        }
                        VPage vpage = mLayoutView.getPDFLayout().vGetPage(pos.pageno);
                        Page page = mLayoutView.PDFGetDoc().GetPage(vpage.GetPageNo());
                        if (page != null) {
                            // ObjsStart is called on the page before annotations are looked up by
                            // point.
                            page.ObjsStart();
                            Page.Annotation annot = page.GetAnnotFromPoint(pos.x, pos.y);
                            vibrate(100);
                            // type 9: highlight annotation
                            if (annot != null && annot.GetType() == 9) {
                                annotClicked = true;
                                // A pressed highlight is selected in the layout view and movement
                                // is locked; the action mode started below then offers only
                                // Delete.
                                handleAnnotLongPressed(annot, vpage.GetPageNo());
                            } else {
                                // Any other press switches the view into selection mode and
                                // replays the same event into the layout view, so the selection
                                // starts under the finger.
                                mLayoutView.PDFSetSelect();
                                mLayoutView.onTouchEvent(e);
                            }
                        }
                    } else {
                        // When no PDF position can be found, the press still starts a text
                        // selection.
                        vibrate(100);
                        mLayoutView.PDFSetSelect();
                        mLayoutView.onTouchEvent(e);
                    }

                    // The action mode is started after both the highlight path and the selection
                    // path; mActionModeCallback reads annotClicked to build its menu.
                    if (mToolbar != null) {
                        mActionMode = mToolbar.startActionMode(mActionModeCallback);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Assigned in the constructor; the field initializer runs before the constructor body, so it
     * does not overwrite that value.
     */
    private GestureDetector mGestureDetector = null;

    /**
     * AsyncTask to load media files
     */
    private class LoadMediaTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * One task object serves a single execution. The parameter layout depends on params[0].
         * Type 1 passes the annotation, media path, media file name and PDF name. Type 2 passes
         * the PDF name, embedded name, reserved flag and page number. Type 3 passes the PDF name
         * and video name.
         */
        private ProgressDialog mProgressDialog;
        private int mMediaType;
        private String mMediaPath;
        private String mMimeType;
        private String mMediaEmbeddedName;
        private boolean mReserved;
        private int mPageNo;
        /**
         * mAlreadyOpen and mViewOpen describe a popup that is already in PDFUtils.mPopupInfo;
         * mViewOpen is its index, or -1 when none is found.
         */
        private boolean mAlreadyOpen;
        private int mViewOpen;
        private boolean mShowProgress;

        LoadMediaTask(boolean showProgress) {
            mShowProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            // Both are reset here because doInBackground and onPostExecute only ever set them to
            // "open".
            mAlreadyOpen = false;
            mViewOpen = -1;
            if (mShowProgress) {
                // An indeterminate dialog is shown only when requested: rich media and video loads
                // ask for it, popups do not.
                mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading_wait_message), true);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            mMediaType = (int) params[0];
            // 1: rich media, 2: popup, 3: video file
            if (mMediaType == 1) {
                Page.Annotation annotation = (Page.Annotation) params[1];
                mMediaPath = (String) params[2];
                PDFController pdfController = PDFController.getInstance();
                String mediaFileName = (String) params[3];
                String fileName = (String) params[4];
                // A media file that is already on disk is reused. Otherwise it is extracted from
                // the annotation and the result of the extraction becomes the task result.
                if (pdfController.doesMediaFileExist(mContext, fileName, mediaFileName)) {
                    return true;
                } else {
                    // The name passed for rich media data is the text after the last separator;
                    // for example "/docs/media/clip.mp4" gives "clip.mp4".
                    return annotation.GetRichMediaItemCount() > 0 ?
                            annotation.GetRichMediaData(mMediaPath.substring(mMediaPath.lastIndexOf(File.separator) + 1), mMediaPath)
                            : annotation.GetMovieData(mMediaPath);
                }
            } else if (mMediaType == 2) {
                mReserved = (boolean) params[3];
                mPageNo =(Integer)params[4];
                mMediaEmbeddedName = (String) params[2];

                // An embedded name is either an image file, optionally followed by "&subject", or
                // a ".json" popup name looked up in mr_popup.json.
                if (!mMediaEmbeddedName.endsWith(".json")) {
                    String imageName = mMediaEmbeddedName;
                    // For example "photo.jpg&Box1" is read from disk as "photo.jpg"; onPostExecute
                    // uses the part after "&" to find the annotation to draw on.
                    if (imageName.contains("&")) {
                        imageName = imageName.substring(0, imageName.indexOf("&"));
                    }
                    mMimeType = Common.getMimeType(imageName);
                    // The decoded image is kept in DataHolder.mMediaBitmap for the viewer. If
                    // decoding gives null, control falls through to the final return false and an
                    // invalid-link toast is shown.
                    DataHolder.mMediaBitmap = BitmapFactory.decodeFile(PDFController.getInstance().getAppPdfFolderPath(mContext, (String) params[1]) + imageName);

                    if (DataHolder.mMediaBitmap != null) {
                        return true;
                    }
                } else {
                    // For example "promo.json" gives the popup key "promo".
                    String popupName = mMediaEmbeddedName.substring(0, mMediaEmbeddedName.indexOf(".json"));
                    if(PDFUtils.mPopupInfo == null) {
                        PDFUtils.mPopupInfo = new ArrayList<>();
                    }
                    if(PDFUtils.mPopupView == null) {
                        PDFUtils.mPopupView = new ArrayList<>();
                    }

                    // Empty popupinfo if the issue rendering is not presentation
                    if(DataHolder.mIssueToView.getRenderStyle() != MRConstants.RenderStyle.PRESENTATION) {
                        PDFUtils.mPopupInfo = new ArrayList<>();
                    }

                    // All popups of a document are described in one mr_popup.json, keyed by popup
                    // name. Each value is an array that starts with "full" or holds left, top,
                    // right and bottom numbers.
                    String jsonFilePath = PDFController.getInstance().getAppPdfFolderPath(mContext,(String)params[1]) + "mr_popup.json";
                    File jsonFile = new File(jsonFilePath);
                    if(!jsonFile.exists()) {
                        return false;
                    }
                    String jsonText = Common.readFileAsString(jsonFilePath);

                    if(StringUtils.isEmpty(jsonText)) {
                        return false;
                    }
                    JSONArray popupProps = null;
                    boolean bitmapLoaded = false;
                    try {
                        JSONObject jsonDetails = new JSONObject(jsonText);
                        // getJSONArray throws when the name is missing, and the catch below then
                        // returns bitmapLoaded, which is still false at that point.
                        popupProps = jsonDetails.getJSONArray(popupName);
                        PDFUtils.PopupAnnotInfo popupInfo = new PDFUtils.PopupAnnotInfo();
                        popupInfo.mPageNo = mPageNo;
                        String popupPath = PDFController.getInstance().getAppPdfFolderPath(mContext,(String)params[1]) + popupName;
                        // The image extension is found by Common.getPopExtension; if the image
                        // file is missing, the task fails before anything is added to the list.
                        String popupExt = Common.getPopExtension(popupPath);
                        popupPath = popupPath + "." + popupExt;
                        File file = new File(popupPath);
                        if(!file.exists()) {
                            return false;
                        }
                        Bitmap bitmap = BitmapFactory.decodeFile(popupPath);
                        popupInfo.pBitmap = bitmap;
                        // Once the image is decoded, a later exception in this block still makes
                        // the task report success.
                        bitmapLoaded = true;
                        // A non-full popup that is already in the list is not added twice; its
                        // index is recorded so onPostExecute can close it instead.
                        if (!popupProps.optString(0).equals("full") && PDFUtils.mPopupInfo != null && PDFUtils.mPopupInfo.size() > 0) {
                            for (int i = 0; i < PDFUtils.mPopupInfo.size(); i++) {
                                if(PDFUtils.mPopupInfo.get(i).pName.equals(popupName)) {
                                    mAlreadyOpen = true;
                                    mViewOpen = i;
                                    return true;
                                }
                            }
                        }
                        popupInfo.pName = popupName;
                        if (popupProps == null) {
                            return false;
                        }
                        // Only a numeric rectangle in presentation style gives a floating popup.
                        // Any other case is shown full screen, with the bitmap rescaled by
                        // Common.scaleBitmapFullScreen using the factor 0.9.
                        if(!popupProps.optString(0).equals("full") && DataHolder.mIssueToView.getRenderStyle() == MRConstants.RenderStyle.PRESENTATION) {
                            popupInfo.isFull = false;
                            popupInfo.pLeft = (float) popupProps.optDouble(0);
                            popupInfo.pTop = (float) popupProps.optDouble(1);
                            popupInfo.pRight = (float) popupProps.optDouble(2);
                            popupInfo.pBottom = (float) popupProps.optDouble(3);
                        } else {
                            popupInfo.isFull = true;
                            popupInfo.pLeft = 0f;
                            popupInfo.pTop = 0f;
                            popupInfo.pRight = 0f;
                            popupInfo.pBottom = 0f;
                            popupInfo.pBitmap = Common.scaleBitmapFullScreen(mContext, bitmap, 0.9f);
                        }
                        // Appended last, so onPostExecute takes the last element as the popup to
                        // show.
                        PDFUtils.mPopupInfo.add(popupInfo);
                    } catch(Exception e) {
                        e.printStackTrace();
                        return bitmapLoaded;
                    }
                    return true;
                }
            } else if (mMediaType == 3) {
                // Type 3 only builds the video path and MIME type from the document media folder;
                // the file is not checked here and the task always reports success.
                String videoName = (String) params[2];
                mMimeType = Common.getMimeType(videoName);
                mMediaPath = PDFController.getInstance().getDocumentMediaPath(mContext, (String) params[1]) + videoName;
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                // The progress dialog is dismissed before any activity or popup is opened.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                if (result) {
                    if (mMediaType == 1) {
                        Common.goToVideoPlayer(mContext, mMediaPath, null);
                    } else if (mMediaType == 2) {
                        // When concurrent popups are disabled, all popups already on screen are
                        // removed before the new one is handled, and the "already open" state is
                        // cleared.
                        if(!mContext.getResources().getBoolean(R.bool.pdf_concurrent_popups)
                                && PDFUtils.mPopupView != null && PDFUtils.mPopupView.size() > 0){
                            mAlreadyOpen = false;
                            PDFUtils.removeAllPopupsFromLayout(mMainLayout);
                        }
                        if(mMediaEmbeddedName.endsWith(".json")) {
                            String popupName = mMediaEmbeddedName.replace(".json","");
                            // Scans for a popup that is shown now; when several are shown, the
                            // index of the last one is kept.
                            for (int i = 0; i < PDFUtils.mPopupInfo.size(); i++) {
                                if (PDFUtils.mPopupInfo.get(i).isShown) {
                                    mAlreadyOpen = true;
                                    mViewOpen = i;
                                }
                            }

                            // A tap on a link while a popup is shown closes the first popup view
                            // and drops the info at mViewOpen. If that view's tag equals this
                            // popup's name, the tap only closes it; otherwise the new popup is
                            // then opened.
                            if (mAlreadyOpen) {
                                mAlreadyOpen = false;
                                boolean isSamePopup = false;

                                if(PDFUtils.mPopupView.size() > 0) {
                                    if(PDFUtils.mPopupView.get(0).getTag().equals(popupName)) {
                                        isSamePopup = true;
                                    }
                                }
                                if (mViewOpen > -1 && PDFUtils.mPopupView.get(0) != null) {
                                    mMainLayout.removeView(PDFUtils.mPopupView.get(0));
                                    PDFUtils.mPopupView.remove(0);
                                    PDFUtils.mPopupInfo.get(mViewOpen).isShown = false;
                                    PDFUtils.mPopupInfo.remove(mViewOpen);
                                    mMainLayout.invalidate();
                                }
                                if(isSamePopup) {
                                    return;
                                }
                            }
                            // The thumbnail strip is hidden and the action menu updated before the
                            // popup appears.
                            Callbacks.hideThumbView();
                            updateActionMenu(2);
                            PDFUtils.PopupAnnotInfo popupAnnot = null;
                            // The newest entry is the one doInBackground appended, or the existing
                            // entry when it returned early.
                            if(PDFUtils.mPopupInfo.size() > 0) {
                                popupAnnot = PDFUtils.mPopupInfo.get(PDFUtils.mPopupInfo.size() - 1);
                            }
                            if(popupAnnot != null) {
                                // Floating popups are drawn over the page layout. Full-screen
                                // popups go to PhotoViewerActivity through
                                // DataHolder.mMediaBitmap, with the Reserved flag as an extra.
                                if(!popupAnnot.isFull) {
                                    PDFUtils.prepareFloatingMultiplePopup(mContext, mLayoutView.PDFGetDoc(), mMainLayout, mLayoutView.getPDFLayout(), popupAnnot);
                                    popupAnnot.isShown = true;
                                    mLayoutView.invalidate();
                                } else {

                                    popupAnnot.isShown = false;
                                    DataHolder.mMediaBitmap = popupAnnot.pBitmap;
                                    Intent intent = new Intent(mContext, PhotoViewerActivity.class);
                                    intent.putExtra("Reserved", mReserved);
                                    mContext.startActivity(intent);
                                }
                            }
                        }
                        // mMimeType is set only for plain image names, so a ".json" popup never
                        // reaches this branch because each execution uses a new task object.
                        if (mMimeType != null && mMimeType.toLowerCase().startsWith("image")) {
                            // In presentation style, an image name with an "&subject" suffix is
                            // drawn into the page over the matching popup annotation; any other
                            // image opens full screen in PhotoViewerActivity.
                            if(mMediaEmbeddedName.contains("&") && DataHolder.mIssueToView.getRenderStyle() == MRConstants.RenderStyle.PRESENTATION) {
                                Callbacks.hideThumbView();
                                updateActionMenu(2);
                                // Parse popup annotation object
                                Document doc = mLayoutView.PDFGetDoc();
                                PDFUtils.parsePopupAnnot(doc, mMediaEmbeddedName.substring(mMediaEmbeddedName.indexOf("&") + 1), mPageNo, mLayoutView.getPDFLayout());
                                mLayoutView.invalidate();
                            } else {
                                Intent intent = new Intent(mContext, PhotoViewerActivity.class);
                                intent.putExtra("Reserved", mReserved);
                                mContext.startActivity(intent);
                            }
                        }
                    } else if (mMediaType == 3) {
                        // Only files whose MIME type starts with "video" are played; other type 3
                        // files are ignored.
                        if(mMimeType.toLowerCase().startsWith("video")) {
                            Common.goToVideoPlayer(mContext, mMediaPath, null);
                        }
                    }
                } else {
                    // Any false result, whether the media is missing, the JSON is bad or an image
                    // could not be decoded, ends with the same invalid-link toast.
                    Toast.makeText(mContext, mContext.getString(R.string.invalid_uri), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MobileReplica", e.getMessage());
            }
        }
    }

    /**
     * Set the toolbar
     * @param toolbar
     */
    public void setToolbar(Toolbar toolbar) {
        mToolbar = toolbar;
    }

    /**
     * Set the selected text
     * @param string
     */
    public void setSelectedText(String string) {
        mSelectedText = string;
    }

    /**
     * Check if app is in search mode
     * @return
     */
    public boolean isSearching() {
        return searching;
    }

    /**
     * Set search mode state
     *
     * @param searching
     */
    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * Get the layout for search actions view
     *
     * @return
     */
    public RelativeLayout getSearchActionsHolder() {
        return mSearchActionsHolder;
    }

    /**
     * Set the layout for search actions view
     *
     * @param searchActionsHolder
     */
    public void setSearchActionsHolder(RelativeLayout searchActionsHolder) {
        mSearchActionsHolder = searchActionsHolder;
    }

    /**
     * Manage back button on action mode
     */
    public void onBackPressed() {
        // Records whether back arrived while an action mode was open, so that onDestroyActionMode
        // leaves the selection without copying it or marking it up.
        if (mActionMode != null) {
            mBackWasPressedInActionMode = true;
        } else {
            mBackWasPressedInActionMode = false;
        }
    }

    /**
     * Manage annotation tapped
     *
     * @param annotation
     * @param pageno
     */
    public boolean onAnnotTapped(Page.Annotation annotation, int pageno) {
        // The global tap flag is raised for every call, even when the annotation ends up not being
        // handled.
        DataHolder.annotTapped = true;
        if (annotation != null && mContext.getResources().getBoolean(R.bool.enable_pdf_annotations)
                && !blockAllFeatures) {
            // Checked in order: an internal page destination, then a URI, then a rich media (26)
            // or screen (21) annotation. True is returned only for these three cases.
            int dest = annotation.GetDest();
            if (dest > -1) {
                mLayoutView.PDFGotoPage(dest);
                mLayoutView.PDFEndAnnot();
                return true;
            } else if (annotation.GetURI() != null) {
                // On direct-to-TV devices URI links are not opened, but the tap is still reported
                // as handled.
                if (!Common.isDirectToTV(mContext)) {
                    if (annotation.GetURI() != null) {
                        // Popup links open without vibrating; every other link vibrates for 100
                        // ms.
                        if (!annotation.GetURI().toLowerCase().startsWith("popup")) {
                            vibrate(100);
                        }
                    }
                    // The reserved flag passed on is the negation of the issue's share setting.
                    handleAnnotLink(annotation, mFileName, !DataHolder.mIssueToView.isShare(), pageno);
                    mLayoutView.PDFEndAnnot();
                }
                return true;
            } else if (annotation.GetType() == 26 || annotation.GetType() == 21) { // rich media or screen annotation
                PDFController pdfController = PDFController.getInstance();
                String folderPath = pdfController.getDocumentMediaPath(mContext, mFileName);
                handleAnnotRichMedia(annotation, folderPath, mFileName);
                mLayoutView.PDFEndAnnot();
                return true;
            }
        }
        return false;
    }

    /**
     * Manage page changing
     */
    public void onPageChanged() {
        // Everything tied to the old page is cleared: overlay views, the action mode, smart zoom,
        // text-to-speech, the popup annotation and all popup views and lists.
        PDFUtils.resetOverlayViews(mMainLayout);
        if (mActionMode != null) {
            mActionMode.finish();
        }
        // Smart zoom is left running while its delayed vMoveEnd is still pending.
        if (mSmartZoomFinished) {
            exitSmartZoomMode();
        }
        // Speech is stopped first, so toggleTextToSpeechMode finds it inactive and restores the
        // normal action button.
        ReaderHandler.stopTextToSpeech(null);
        toggleTextToSpeechMode();
        PDFUtils.sPopupAnnot = null;
        PDFUtils.removeAllPopupsAndList(mMainLayout);
    }

    public void onPageRendered(final int pageno) {
        try {
            // Runs only when no popup view is on screen and the first stored popup belongs to the
            // page just rendered.
            if ((PDFUtils.mPopupView == null || PDFUtils.mPopupView.size() == 0) && PDFUtils.mPopupInfo != null
                    && PDFUtils.mPopupInfo.size() > 0 && PDFUtils.mPopupInfo.get(0) != null &&
                    PDFUtils.mPopupInfo.get(0).mPageNo == pageno) {
                showPopup();
            }
            // renderSlideAnnotation stores the page whose slides it built in
            // PDFUtils.mSlidePageNo, so this branch runs again only for that page.
            if(pageno == PDFUtils.mSlidePageNo) {
                PDFUtils.resetOverlayViews(mMainLayout);
                // After PDFUtils.mAnnotSlideDelay, slide animations and img: overlays are built
                // again. Then the toolbar, buttons, search bar, thumbnail strip and the layout
                // view's parent are brought to the front in that order, so the new overlay views
                // do not cover them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSlideAnnotation(pageno);
                        checkAnnotToAnnot();
                        if (mToolbar != null) {
                            mToolbar.bringToFront();
                        }
                        FABController.bringToFront(mContext, mMainLayout);
                        if (mSearchActionsHolder != null) {
                            mSearchActionsHolder.bringToFront();
                        }
                        Callbacks.bringThumbViewToFront();
                        ((RelativeLayout)mLayoutView.getParent()).bringToFront();
                    }
                }, PDFUtils.mAnnotSlideDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConfigChanged() {
        // Overlay views and popup views are placed by page coordinates, so they are removed when
        // the configuration changes.
        PDFUtils.resetOverlayViews(mMainLayout);
        PDFUtils.removeAllPopupsFromLayout(mMainLayout);
    }

    public void showPopup(){
        if((PDFUtils.mPopupInfo != null && PDFUtils.mPopupInfo.size() > 0)
                ||(PDFUtils.mPopupView != null && PDFUtils.mPopupView.size() > 0)) {
            for (int i = 0; i < PDFUtils.mPopupInfo.size(); i++) {
                if(PDFUtils.mPopupInfo.get(i).isShown) {
                    boolean isFull = PDFUtils.mPopupInfo.get(i).isFull;
                }
            }
        }
    }

    public void onZoomStart() {
        // Overlays are removed while zooming because their positions come from the page layout at
        // the old scale.
        PDFUtils.resetOverlayViews(mMainLayout);
    }

    public void onZoomEnd() {
        try {
            TypedValue value = new TypedValue();
            mContext.getResources().getValue(R.dimen.pdf_zoom_step, value, true);
            // The button alpha scale spans from the minimum scale to the minimum plus one
            // pdf_zoom_step.
            float maxZoom = mLayoutView.PDFGetMinScale() + value.getFloat();
            ReaderHandler.reAdjustAfterZoom(mLayoutView.getPDFLayout(), getCurrentPage(), 3);
            // Back at the minimum scale, smart zoom is left, the layout move is finished and
            // onPageRendered rebuilds the overlays for the current page.
            if(mLayoutView.PDFGetScale() == mLayoutView.PDFGetMinScale()){
                exitSmartZoomMode();
                mLayoutView.getPDFLayout().vMoveEnd();
                onPageRendered(getCurrentPage());
            }

            // For example, with a minimum scale of 1.0 and a step of 1.0, maxZoom is 2.0. A scale
            // of 1.0 gives alpha 1, a scale of 1.5 gives 0.57 × 2 / 1.5 = 0.76, and a scale of 2.0
            // or more gives 0.57.
            float alpha = (mLayoutView.PDFGetScale() >= maxZoom) ? 0.57f : (mLayoutView.PDFGetScale() <= mLayoutView.PDFGetMinScale()) ? 1f : 0.57f * (maxZoom / mLayoutView.PDFGetScale());
            FABController.updateAlpha(mContext, mMainLayout, alpha);
            if (searching) {
                if (mSearchActionsHolder != null) {
                    mSearchActionsHolder.setAlpha(alpha);
                }
            }
            // The audio feedback holder fades with the buttons when the layout contains one.
            RelativeLayout holder = (RelativeLayout) mMainLayout.findViewById(R.id.audio_feedback_holder);
            if (holder != null) {
                holder.setAlpha(alpha);
            }
        } catch (Exception e) { e.getMessage(); }
    }

    /**
     * Manage double tap
     *
     * @param layout
     * @param x
     * @param y
     * @return
     */
    public boolean onDoubleTapped(PDFLayout layout, float x, float y) {
        // Overlays are removed before the zoom and onZoomEnd restores alpha and overlays after it.
        // The double tap is always reported as handled.
        onZoomStart();
        if (mContext.getResources().getBoolean(R.bool.support_column_based_zoom)) { // column based zoom supported
            handleSmartZoom(layout, x, y);
        } else { // not supported, use standard approach
            handleNormalZoom(layout, x, y);
        }
        onZoomEnd();
        layout.vZoomEnd();

        return true;
    }

    /**
     * Manage close action
     */
    public void onClose() {
        // The document is saved only when a highlight was removed or added and the view allows
        // saving; the flag is cleared either way.
        if (needToSave) {
            if (mLayoutView != null) {
                if (mLayoutView.PDFCanSave()) {
                    mLayoutView.PDFGetDoc().Save();
                }
            }
            needToSave = false;
        }
        exitSmartZoomMode();
    }

    /**
     * Returns 0 when there is no view. Bookmark, note and attachment keys use this value plus 1,
     * while video file names use it unchanged.
     */
    public int getCurrentPage() {
        if (mLayoutView == null) {
            return 0;
        }
        return mLayoutView.PDFGetCurrPage();
    }

    public boolean validateGestureDetector(MotionEvent event) {
        // The movement lock is handed to the layout view before the touch is processed.
        mLayoutView.setLock(mLockMove);
        // Any touch while a media bitmap is held recycles it and clears the popup annotation, and
        // ignoreSingleTap is raised so the host can skip this touch as a tap.
        if (DataHolder.mMediaBitmap != null) {
            PDFUtils.sPopupAnnot = null;
            DataHolder.mMediaBitmap.recycle();
            DataHolder.mMediaBitmap = null;
            mLayoutView.invalidate();
            ignoreSingleTap = true;
        }

        mOverlayViewTouchDetected = false;
        ImageView overlayView = PDFUtils.getTouchedOverlayView(event.getX(), event.getY());
        // The returned view is checked against its own bounds; for example, a view at x=50 with
        // width 100 accepts touches from x=50 to x=150.
        if (overlayView != null && (event.getX() >= overlayView.getX() && event.getX() <=
                overlayView.getX() + overlayView.getWidth())
                && (event.getY() >= overlayView.getY() && event.getY() <=
                overlayView.getY() + overlayView.getHeight())) {
            mOverlayViewTouchDetected = true;
            // The tag is the annotation index set in createOverlayView. A touch on a slide overlay
            // stops that slide's animation before the gesture is interpreted.
            PDFUtils.mTouchedAnnotIndex = (Integer) overlayView.getTag();
            stopSlideAnimation((Integer) overlayView.getTag());
            return mGestureDetector.onTouchEvent(event);
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Set floating action buttons
     *
     * @param parent
     */
    public void initFloatingActionButtons(View parent) {
        // The parent passed in must be the RelativeLayout that holds the buttons and the overlay
        // views.
        mMainLayout = (RelativeLayout) parent;
        mActionMenu = (FloatingActionsMenu) mMainLayout.findViewById(R.id.floating_btn_actions);
        // The listener lets FABController read the current page and swallow the next long press,
        // for example after its own long press.
        FABController.setsReaderListener(new FABController.ReaderListener() {
            @Override
            public int getReaderCurrentPage() {
                return getCurrentPage();
            }

            @Override
            public void ignoreLongPressEvent() {
                mIgnoreLongPressEvent = true;
            }
        });
        FABController.initFab(mContext, mMainLayout, mFileName);

        // The reader_fab_menu_support flag picks between the button inside the expandable menu,
        // whose label comes from getLabelView, and a stand-alone button with its own label view.
        // Button and label get the same handler.
        FloatingActionButton bookmarkButton = (FloatingActionButton) mMainLayout.findViewById((mContext.getResources().
                getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_bookmarks : R.id.bookmarks_fab));
        bookmarkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While a showcase is active the action is skipped, but the menu is still updated.
                if (!Callbacks.isShowCaseActive()) {
                    handleBookmarkAction();
                }

                updateActionMenu(2);
            }
        });
        View v = ((mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? bookmarkButton.getLabelView() :
                mMainLayout.findViewById(R.id.bookmarks_fab_label)));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Callbacks.isShowCaseActive()) {
                    handleBookmarkAction();
                }

                updateActionMenu(2);
            }
        });

        FloatingActionButton noteFab = (FloatingActionButton) mMainLayout.findViewById(mContext.getResources().
                getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_note : R.id.note_fab);
        noteFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Callbacks.isShowCaseActive()) {
                    // Notes are keyed by page number plus 1.
                    handleNoteAction(getCurrentPage() + 1);
                }

                updateActionMenu(2);
            }
        });
        v = (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? noteFab.getLabelView() : mMainLayout.findViewById(R.id.note_fab_label));
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Callbacks.isShowCaseActive()) {
                    handleNoteAction(getCurrentPage() + 1);
                }

                updateActionMenu(2);
            }
        });

        // add record video buttons
        if (mContext.getResources().getBoolean(R.bool.enable_page_video_attachment) && DeviceStatController.isIndustrialDevice(mContext)) {
            FloatingActionButton videoFab = (FloatingActionButton) mMainLayout.findViewById((mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_add_video : R.id.add_video_fab));
            videoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermission();

                    updateActionMenu(2);
                }
            });
            v = (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? videoFab.getLabelView() : mMainLayout.findViewById(R.id.add_video_fab_label));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCameraPermission();

                    updateActionMenu(2);
                }
            });

            FloatingActionButton playVideoFab = (FloatingActionButton) mMainLayout.findViewById((mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_play_video : R.id.play_video_fab));
            playVideoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMediaRecorder(1);

                    updateActionMenu(2);
                }
            });
            v = (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? playVideoFab.getLabelView() : mMainLayout.findViewById(R.id.play_video_fab_label));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMediaRecorder(1);

                    updateActionMenu(2);
                }
            });

            FloatingActionButton deleteVideoFab = (FloatingActionButton) mMainLayout.findViewById((mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? R.id.action_delete_video : R.id.delete_video_fab));
            deleteVideoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDeleteVideo();

                    updateActionMenu(2);
                }
            });
            v = (mContext.getResources().getBoolean(R.bool.reader_fab_menu_support) ? deleteVideoFab.getLabelView() : mMainLayout.findViewById(R.id.delete_video_fab_label));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDeleteVideo();

                    updateActionMenu(2);
                }
            });
        }
    }

    private void checkCameraPermission() {
        // Recording starts only when Callbacks reports that the camera permission is granted.
        if (Callbacks.checkCameraPermission()) {
            startMediaRecorder(0);
        }
    }

    public void startMediaRecorder(int mode) {
        Intent videoRecordIntent = new Intent(mContext, MediaRecorder.class);
        // For example, "issue.pdf" with current page 4 records to "issue_4.mp4" in the document
        // media folder. mContext must be a PDFViewerActivity to receive the result.
        String fileName = PDFController.getInstance().getDocumentMediaPath(mContext, mFileName) + mFileName.replace(".pdf", "") + "_" + getCurrentPage() + ".mp4";
        videoRecordIntent.putExtra("MEDIA_MODE", mode);
        videoRecordIntent.putExtra("OUTPUT_FILE_NAME", fileName);
        ((PDFViewerActivity) mContext).startActivityForResult(videoRecordIntent, MRConstants.MEDIA_RECORDER_ACTIVITY_REQUEST_CODE);
        updateActionMenu(0);
    }

    private void handleDeleteVideo() {
        new MobileReplicaDialog(mContext, mContext.getString(R.string.delete_video_message),
                mContext.getString(R.string.button_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PDFController pdfController = PDFController.getInstance();
                // The file is found by the same name pattern that startMediaRecorder uses. The
                // attachment record is then updated for page number plus 1 with the current time.
                String videoPath = pdfController.getDocumentMediaPath(mContext, mFileName) + mFileName.replace(".pdf", "") + "_" + getCurrentPage() + ".mp4";
                File file = new File(videoPath);
                file.delete();
                AttachmentsController.addUpdateAttachmentVideo(mContext, mFileName, getCurrentPage() + 1, DataHolder.mIssueToView.getProdTitle(), DataHolder.mIssueToView.getIssueTitle(), DataHolder.mIssueToView.getProdCode(), -1, System.currentTimeMillis());

                updateActionMenu(2);
            }
        }, mContext.getString(R.string.button_cancel), null).show();
    }

    /**
     * Show alert message for blocked features
     * @param featureName
     */
    public void showBlockedFeaturesMessage(String featureName) {
        // The U+00A3 character in the message resource is replaced with the feature name.
        new MobileReplicaDialog(mContext, mContext.getString(R.string.blocked_features_message).replace("\u00A3", featureName)).show();
    }

    /**
     * Update action menu
     * @param requestType
     */
    public void updateActionMenu(int requestType) {
        FABController.updateActionMenu(mContext, mMainLayout, mFileName, requestType);
    }

    /**
     * Check if action menu is shown
     * @return true if it was shown
     */
    public boolean isActionMenuShown() {
        return FABController.isActionMenuShown(mContext, mMainLayout);
    }

    /**
     * Execute vibrate action
     *
     * @param time
     */
    private void vibrate(int time) {
        ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(time);
    }

    /**
     * Manage Annotation link-based actions
     *
     * @param annotation
     * @param fileName
     * @param reserved
     */
    private void handleAnnotLink(Page.Annotation annotation, final String fileName, boolean reserved, int pageno) {
        /*
         * Link types handled:
         * http links (YouTube video, cached web view or external browser), mailto:,
         * popup:Name, video:Name, gear:params, img:image&subject, slide:
         */

        if (annotation != null) {
            try {
                // Supported link forms are http (YouTube, cached web view or external browser),
                // mailto:, popup:, video:, gear:, img: and slide:. Any other non-empty URI is
                // ignored.
                String uri = annotation.GetURI();
                if (StringUtils.isNotEmpty(uri)) {
                    if (uri.toLowerCase().startsWith("http")) {
                        // A recognised YouTube id opens its embed URL with rel=0 after the user
                        // confirms. A URI containing mr_cache=1 opens in the in-app web view, and
                        // any other link goes through the open-link dialog.
                        String youTubeVideoToPlay = Common.getYouTubeId(uri);
                        if (StringUtils.isNotEmpty(youTubeVideoToPlay)) {
                            final StringBuffer sYURL = new StringBuffer();
                            sYURL.append("https://www.youtube.com/embed/").append(youTubeVideoToPlay).append("?rel=0");
                            new MobileReplicaDialog(mContext, mContext.getString(R.string.open_link_youtube), mContext.getString(R.string.button_continue), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Common.goToYouTube(mContext, sYURL.toString(), null);
                                }
                            }, mContext.getString(R.string.button_cancel), null).show();
                        } else if(uri.toLowerCase().contains("mr_cache=1")) {
                            PDFController.getInstance().openWebView(mContext, uri);
                        } else if (!Common.isDirectToTV(mContext)) {
                            showOpenLinkDialog(uri);
                            // The URL toast is shown again on each tick and at the end of a 1 s
                            // timer, so it stays up while the dialog is shown.
                            final Toast tag = Toast.makeText(mContext, "URL: " + uri, Toast.LENGTH_LONG);
                            tag.show();
                            new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                    tag.show();
                                }

                                public void onFinish() {
                                    tag.show();
                                }

                            }.start();
                        }
                    } else if (uri.toLowerCase().startsWith("mailto:")) {
                        showOpenLinkDialog(uri);
                    } else if (uri.toLowerCase().startsWith("popup:")) {
                        // A popup tap is ignored while a video load is marked in progress, but it
                        // does not set mLoading itself.
                        if(mLoading) {
                            return;
                        }
                        // The file name is the text after the last slash; for example
                        // "popup:/docs/promo.json" gives "promo.json".
                        String popupFileName = uri.substring(uri.lastIndexOf("/") + 1);
                        new LoadMediaTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2, fileName,
                                popupFileName, reserved, pageno);
                    } else if (uri.toLowerCase().startsWith("video:")) {
                        if(mLoading) {
                            return;
                        }
                        // mLoading blocks further video and popup taps for 1 s; the timer clears
                        // it even if the load takes longer.
                        mLoading = true;
                        String videoFileName = uri.substring(uri.lastIndexOf("/") + 1);
                        new LoadMediaTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3, fileName, videoFileName);
                        new CountDownTimer(1000, 100) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                mLoading = false;
                            }

                        }.start();
                    } else if (uri.toLowerCase().startsWith("gear:")) {
                        // gear: links need a command base URL and an installed web app; otherwise
                        // a not-found dialog is shown.
                        if(StringUtils.isEmpty(DataHolder.mCommandBaseUrl) || PDFController.getInstance().isWebappMissing(mContext, DataHolder.mCommandBaseUrl)) {
                            new MobileReplicaDialog(mContext, mContext.getString(R.string.webapp_not_found)).show();
                            return;
                        }
                        // For example "gear:/a=1&b=2" opens DataHolder.mCommandBaseUrl +
                        // "?a=1&b=2".
                        String params = uri.substring(uri.lastIndexOf("/") + 1);
                        PDFController.getInstance().openWebView(mContext, DataHolder.mCommandBaseUrl + "?" + params);
                    } else if (uri.toLowerCase().startsWith("img:")) {
                        // For example "img:/pic.png&Box1" gives image "pic.png" and subject
                        // "Box1". Without an "&", substring throws and the catch below only logs
                        // it.
                        String imageLink = uri.substring(uri.lastIndexOf("/") + 1);
                        String image = imageLink.substring(0, imageLink.indexOf("&"));
                        String subject = imageLink.substring(imageLink.indexOf("&") + 1);
                        handleAnnotToAnnotLink(image, subject);
                    } else if (uri.toLowerCase().startsWith("slide:")) {
                        // slide: links stop the running animation of the tapped annotation's own
                        // slide overlay.
                        stopSlideAnimation(annotation.GetIndexInPage());
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.invalid_uri), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Manage Annotation RichMedia-based actions
     *
     * @param annotation
     * @param richMediaPath
     * @param fileName
     */
    private void handleAnnotRichMedia(Page.Annotation annotation, String richMediaPath, String fileName) {
        if (annotation != null) {
            try {
                String uri;
                if (annotation.GetRichMediaItemCount() > 0) {
                    // For rich media the name is taken from the first item's parameters between
                    // "source=" and "&". Otherwise the movie name is used.
                    uri = StringUtils.substringBetween(annotation.GetRichMediaItemPara(0), "source=", "&");
                } else {
                    uri = annotation.GetMovie();
                }
                if (StringUtils.isNotEmpty(uri)) {
                    // For example "source=clip%20one.mp4&loop=1" gives "clip%20one.mp4", which
                    // becomes "clip one.mp4" before Common.getRichMediaName is applied.
                    uri = Common.getRichMediaName(uri.replace("%20", " "));

                    // EXECUTE ASYNC TASK TO GET MEDIA FILE
                    new LoadMediaTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1, annotation, richMediaPath + uri, uri, fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show the alert dialog to open link in a new window or cancel
     *
     * @param url
     */
    private void showOpenLinkDialog(final String url) {
        if (!Common.isDirectToTV(mContext)) {
            // The link is opened only after confirmation, with ACTION_VIEW, so the system chooses
            // the app that handles http or mailto.
            new MobileReplicaDialog(mContext, mContext.getString(R.string.open_link, mContext.getString(R.string.app_name)), mContext.getString(R.string.button_continue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(browserIntent);
                }
            }, mContext.getString(R.string.button_cancel), null).show();
        }
    }

    /**
     * Text To Speech Mode
     */
    private void toggleTextToSpeechMode() {
        if (mContext.getResources().getBoolean(R.bool.activate_text_to_speech)) {
            // The main action button mirrors ReaderHandler.mTextToSpeechActive. While speech runs,
            // the button is red with a close icon, its expand toggle is off, and a click stops
            // speech and restores it. Otherwise it gets the default colour, no icon, the toggle
            // back on and no click listener.
            if (ReaderHandler.mTextToSpeechActive) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.red));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.red));
                } else {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.red));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.red));
                }
                mActionMenu.setIcon(R.drawable.ic_close_white_24dp);
                mActionMenu.handleToggle(false);

                mActionMenu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ReaderHandler.stopTextToSpeech(null);

                        toggleTextToSpeechMode();
                        mLayoutView.invalidate();
                    }
                });
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                } else {
                    mActionMenu.setColorNormal(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                    mActionMenu.setColorPressed(ContextCompat.getColor(mContext, R.color.floating_btn_bg));
                }
                mActionMenu.setIcon(0);
                mActionMenu.handleToggle(true);
                mActionMenu.setOnClickListener(null);
            }
        }
    }

    /**
     * Manage the long press event for annotations
     *
     * @param annotation
     * @param pageno
     */
    private void handleAnnotLongPressed(Page.Annotation annotation, int pageno) {
        if (annotation != null) {
            try {
                // Page movement stays locked while the highlight is selected; onDestroyActionMode
                // releases it.
                mLockMove = true;
                mLayoutView.setAnnot(annotation, pageno);
                mLayoutView.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Manage bookmark action
     */
    private void handleBookmarkAction() {
        // The bookmark button toggles a bookmark for page number plus 1: an existing one is
        // deleted, otherwise one is inserted and a page thumbnail is produced for it.
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(mContext.getString(R.string.bookmarks_blocked_message));
        } else {
            PDFController pdfController = PDFController.getInstance();
            if (pdfController.doesBookmarkExists(mContext, mFileName, getCurrentPage() + 1)) {
                pdfController.deleteBookmark(mContext, mFileName, getCurrentPage() + 1);
            } else {
                pdfController.insertBookmark(mContext, mFileName, getCurrentPage() + 1, DataHolder.mIssueToView.getProdTitle(), DataHolder.mIssueToView.getIssueTitle(), DataHolder.mIssueToView.getProdCode(), true, System.currentTimeMillis());
                pdfController.getPageThumbnailBitmap(mContext, mFileName, getCurrentPage() + 1, mLayoutView.PDFGetDoc());
            }
        }
    }

    /**
     * Manage the note action for the given page
     *
     * @param page
     */
    public void handleNoteAction(int page) {
        if (blockAllFeatures) {
            showBlockedFeaturesMessage(mContext.getString(R.string.notes_blocked_message));
        } else {
            Intent intent = new Intent(mContext, MRNoteActivity.class);
            PDFController pdfController = PDFController.getInstance();
            // The existing note for the page is passed as "OldNote". mContext must be an Activity,
            // which receives the result under NOTE_ACTIVITY_REQUEST_CODE.
            intent.putExtra("OldNote", pdfController.getPageNote(mContext, mFileName, page));
            ((Activity) mContext).startActivityForResult(intent, MRConstants.NOTE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Print the given pdf file
     *
     * @param totalPages
     */
    public void printPDF(final int totalPages) {
        PDFController pdfController = PDFController.getInstance();
        // The PDF is first copied to the public attachment folder, and the print adapter streams
        // that copy.
        String attachmentPath = pdfController.createAttachmentPublicPath(mContext);
        final String mDocPath = attachmentPath + mFileName;
        String appDocPath = pdfController.getAppPdfFolderPath(mContext, mFileName) + File.separator + mFileName;
        Common.copyFile(appDocPath, mDocPath);

        PrintManager printManager = (PrintManager) mContext
                .getSystemService(Context.PRINT_SERVICE);
        String jobName = mFileName.replace(".pdf", "_print.pdf");

        printManager.print(jobName, new PrintDocumentAdapter() {

            @Override
            public void onLayout(PrintAttributes oldAttributes,
                                 PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback,
                                 Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                } else {
                    // The page count comes from the caller; zero or less makes the layout fail
                    // with a page-count message.
                    if (totalPages > 0) {
                        PrintDocumentInfo.Builder builder = new PrintDocumentInfo
                                .Builder(mFileName.replace(".pdf", "_print.pdf"))
                                .setContentType(
                                        PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .setPageCount(totalPages);

                        PrintDocumentInfo info = builder.build();
                        callback.onLayoutFinished(info, true);
                    } else {
                        callback.onLayoutFailed("Page count calculation failed.");
                    }
                }
            }

            @Override
            public void onWrite(PageRange[] pageRanges,
                                ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {

                InputStream input = null;
                OutputStream output = null;
                try {
                    // The copy is streamed in 1 KB blocks. Cancellation is checked once before
                    // copying starts, and the whole document is reported as written whatever page
                    // ranges were asked for.
                    if (!TextUtils.isEmpty(mDocPath)) {
                        input = new FileInputStream(mDocPath);
                        output = new FileOutputStream(destination.getFileDescriptor());
                        byte[] buf = new byte[1024];
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            input.close();
                            output.close();
                            return;
                        }
                        int bytesRead;
                        while ((bytesRead = input.read(buf)) > 0) {
                            output.write(buf, 0, bytesRead);
                        }
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        input.close();
                        output.close();
                    } else {
                        callback.onWriteFailed(mContext.getString(R.string.print_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onWriteFailed(e.toString());
                }
            }
        }, null);
    }

    /**
     * Standard approach for zoom
     *
     * @param layout
     * @param x
     * @param y
     */
    private void handleNormalZoom(PDFLayout layout, float x, float y) {
        try {
            float zoomLevel = layout.vGetZoom();

            // At the minimum scale the zoom step is reloaded from pdf_zoom_step, so each zoom
            // cycle starts by zooming in.
            if (mLayoutView.PDFGetScale() <= mLayoutView.PDFGetMinScale()) {
                TypedValue value = new TypedValue();
                mContext.getResources().getValue(R.dimen.pdf_zoom_step, value, true);
                Global.zoomStep = value.getFloat();
            }

            // The step flips sign past the top and at zoom 1. For example, with a step of 0.5 and
            // Global.zoomLevel 2, taps give 1.5, 2.0 and 2.5; the next tap flips the step so zoom
            // goes back through 2.0 and 1.5 to 1.0, where it flips to positive again.
            if ((zoomLevel > Global.zoomLevel && Global.zoomStep > 0) || (zoomLevel == 1.000000 && Global.zoomStep < 0)) {
                Global.zoomStep *= -1;
            }

            layout.vZoomSet((int) x, (int) y, layout.vGetPos((int) x, (int) y), zoomLevel + Global.zoomStep);
            mLayoutView.invalidate();
        } catch (Exception e) { e.getMessage(); }
    }

    /**
     * Smart approach for zoom
     *
     * @param layout
     * @param x
     * @param y
     */
    private void handleSmartZoom(final PDFLayout layout, float x, float y) {
        PDFLayout.PDFPos pos = null;
        try {
            pos = layout.vGetPos((int) x, (int) y);
            // When already zoomed in, a double tap returns to zoom 1.0 around the tapped point and
            // aborts scrolling; this cast requires the layout to be a PDFDualLayout.
            if (layout.vGetScale() > layout.vGetMinScale()) { // revert to normal zoom
                exitSmartZoomMode();
                layout.vZoomSet((int) x, (int) y, pos, 1.0f);
                ((PDFDualLayout) layout).scrollAbort();
            } else { // try smart mode
                mSmartZoomFinished = false;
                // ReaderHandler first tries to zoom to the column under the tap; only when that
                // returns false is the stepped normal zoom used.
                if (!ReaderHandler.startSmartZoom(0, mLayoutView, layout, pos)) { // if there were some columns, keep them...
                    handleNormalZoom(layout, x, y); // if not, try normal zoom
                }
                mLayoutView.invalidate();
                Handler handler = new Handler();
                // The move is finished 5 ms later, after the redraw request; only then is smart
                // zoom marked finished for onPageChanged.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layout.vMoveEnd();
                        mSmartZoomFinished = true;
                    }
                }, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exit the smart zoom mode
     */
    private void exitSmartZoomMode() {
        try {
            ((RelativeLayout) mLayoutView.getParent()).findViewById(R.id.pdf_view_mirror).setVisibility(View.GONE);
            ReaderHandler.exitSmartMode();
        } catch (Exception e) { e.getMessage(); }
    }

    /**
     * Create animation for slide annotations
     * @param pageno
     */
    private void checkSlideAnnotation(int pageno) {
        // Every slide annotation that PDFUtils finds on the page gets its own overlay animation.
        List<Page.Annotation> annotationList = PDFUtils.getSlideAnnotations(mLayoutView.PDFGetDoc().GetPage(pageno));
        if(annotationList != null ){
            for(Page.Annotation annotation : annotationList) {
                renderSlideAnnotation(annotation, pageno );
            }
        }
    }

    private void renderSlideAnnotation(Page.Annotation annotation, int pageNo) {
        try {
            // Recorded even if parsing fails below, so onPageRendered rebuilds slides only for
            // this page.
            PDFUtils.mSlidePageNo = pageNo;
            // The parsed link gives the resource name, a "start-end" frame range and a frame time
            // in seconds. For example ["frame", "1-3", "0.5"] loads frame1 to frame3, each shown
            // for 500 ms.
            List<String> animationInfo = PDFUtils.parseSlideAnnotLink(annotation.GetURI());
            if (animationInfo != null) {
                // Obtain animation frames
                PDFUtils.SlideAnnotInfo slideAnnotInfo = new PDFUtils.SlideAnnotInfo();
                slideAnnotInfo.mResourceName = animationInfo.get(0);
                slideAnnotInfo.mAnnotIndex = annotation.GetIndexInPage();
                slideAnnotInfo.mSlideStartIndex =  Integer.parseInt(animationInfo.get(1).substring(0, animationInfo.get(1).indexOf("-")));
                slideAnnotInfo.mSlideEndIndex = Integer.parseInt(animationInfo.get(1).substring(animationInfo.get(1).indexOf("-") + 1));
                slideAnnotInfo.mSlideDuration = (int)(Float.parseFloat(animationInfo.get(2)) * 1000);
                slideAnnotInfo.mSlideAnimation = new AnimationDrawable();
                for(int i = slideAnnotInfo.mSlideStartIndex; i <= slideAnnotInfo.mSlideEndIndex; i ++) {
                    // Each frame's extension is found by Common.checkFileExtension in the document
                    // folder; frames that cannot be found are skipped.
                    String slideName = Common.checkFileExtension(PDFController.getInstance().getAppPdfFolderPath(mContext, mFileName), animationInfo.get(0) + i);
                    if(StringUtils.isNotEmpty(slideName)) {
                        Drawable slideFrame = Drawable.createFromPath(slideName);
                        slideAnnotInfo.mSlideAnimation.addFrame(slideFrame, slideAnnotInfo.mSlideDuration);
                    }
                }
                // The overlay is created even when no frame was found. The animation is kept in
                // PDFUtils.mSlideAnnotInfos so stopSlideAnimation can stop it by annotation index.
                ImageView overlayView = createOverlayView(annotation, pageNo);
                if (overlayView != null) {
                    overlayView.setImageDrawable(slideAnnotInfo.mSlideAnimation);
                }
                slideAnnotInfo.mSlideAnimation.start();
                PDFUtils.mSlideAnnotInfos.add(slideAnnotInfo);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show the given image over the annotation with the given subject
     * @param image
     * @param subject
     */
    private void handleAnnotToAnnotLink(String image, String subject) {
        try {
            // Always the current page; the image and subject are remembered only when the image
            // file exists.
            mAnnotToAnnotPage = getCurrentPage();
            String appDocPath = PDFController.getInstance().getAppPdfFolderPath(mContext, mFileName);
            String imageFile = appDocPath + image;
            File file = new File(imageFile);

            if (file.exists()) {
                mAnnotToAnnotImage = image;
                mAnnotToAnnotSubject = subject;
                // The target is the annotation on the current page whose subject matches. An
                // existing overlay for that annotation index is reused, so repeated taps replace
                // the image rather than stacking views.
                Page.Annotation annotation = PDFUtils.getAnnotationBySubject(mLayoutView.PDFGetDoc().GetPage(mAnnotToAnnotPage), subject);
                if (annotation != null) {
                    ImageView overlayView = PDFUtils.getOverlayView(annotation.GetIndexInPage());
                    if (overlayView == null) {
                        overlayView = createOverlayView(annotation, mAnnotToAnnotPage);
                        if (overlayView != null) {
                            overlayView.setImageDrawable(Drawable.createFromPath(imageFile));
                        }
                    } else {
                        overlayView.setImageDrawable(Drawable.createFromPath(imageFile));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if some annotations must be shown
     */
    private void checkAnnotToAnnot() {
        // Runs after a delayed re-render and draws the remembered image again only when the same
        // page is shown.
        if (mAnnotToAnnotPage == getCurrentPage() && StringUtils.isNotEmpty(mAnnotToAnnotImage)) {
            handleAnnotToAnnotLink(mAnnotToAnnotImage, mAnnotToAnnotSubject);
        }
    }

    private void stopSlideAnimation(int annotationIndex) {
        if(PDFUtils.mSlideAnnotInfos != null) {
            // Every running animation registered for this annotation index is stopped; animations
            // that are already stopped are left alone.
            for(PDFUtils.SlideAnnotInfo slideAnnotInfo : PDFUtils.mSlideAnnotInfos) {
                if(slideAnnotInfo.mAnnotIndex == annotationIndex && slideAnnotInfo.mSlideAnimation != null &&
                        slideAnnotInfo.mSlideAnimation.isRunning()) {
                    slideAnnotInfo.mSlideAnimation.stop();
                }
            }
        }
    }

    private ImageView createOverlayView(Page.Annotation annotation, int pageno) {
        try {
            // The overlay gets a white background and is placed over the annotation rectangle by
            // PDFUtils.setLayoutParams. It is tracked in PDFUtils.mOverlayViews for hit testing
            // and removal, and its tag is the annotation index. It returns null if any step
            // throws.
            ImageView imageView = new ImageView(mContext);
            imageView.setBackgroundColor(Color.WHITE);
            PDFUtils.setLayoutParams(mLayoutView.getPDFLayout(), imageView, annotation.GetRect(), pageno);
            mMainLayout.addView(imageView);
            mMainLayout.invalidate();
            PDFUtils.mOverlayViews.add(imageView);
            imageView.setTag(annotation.GetIndexInPage());
            return imageView;
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Action mode callback for text selection and annotation actions
     */

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // A selected highlight gets only a Delete item with a trash icon; a text selection
            // gets only a Cancel item.
            if (annotClicked) {
                menu.add(1, MRConstants.MODIFY_FINISH_MENU_ITEM, 1, R.string.button_delete).setIcon(R.drawable.ic_trashcan);
            } else {
                menu.add(1, 210684, 1, R.string.button_cancel);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int i = item.getItemId();
            if ( i == MRConstants.MODIFY_FINISH_MENU_ITEM) {
                // Deleting removes the selected annotation and marks the document for saving on
                // close.
                mLayoutView.PDFRemoveAnnot();
                needToSave = true;
                mode.finish();
                return true;
            } else if ( i == 210684) {
                // The tag marks a cancelled selection, so onDestroyActionMode does not apply
                // markup.
                mode.setTag("Cancel");
                mode.finish();
                return true;
            } else {
                return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            try {
                // A text selection closed any other way than back or Cancel is applied as markup
                // type 0, copied to the clipboard when enabled, and marked for saving.
                if (!mBackWasPressedInActionMode && !annotClicked && mode.getTag() == null) {
                    if (mContext.getResources().getBoolean(R.bool.support_reader_highlight_clipboard)) {
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mFileName, mSelectedText);
                        clipboard.setPrimaryClip(clip);
                    }
                    mLayoutView.PDFSetSelMarkup(0);
                    needToSave = true;
                }
                // Shared cleanup: the action mode and selected annotation are cleared. A highlight
                // ends its annotation and unlocks movement; a text selection calls PDFSetSelect
                // again, the call that began it in onLongPress. The per-mode flags are reset for
                // the next action mode.
                mActionMode = null;
                mLayoutView.setAnnot(null, -1);
                if (annotClicked) {
                    mLockMove = false;
                    mLayoutView.PDFEndAnnot();
                } else {
                    mLayoutView.PDFSetSelect();
                }
                mLayoutView.invalidate();
                annotClicked = false;
                mBackWasPressedInActionMode = false;
            } catch (Exception e) { e.printStackTrace(); }
        }
    };
}
