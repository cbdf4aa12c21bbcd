/*
 * Hosts the PDF reader screen: it opens the document named by the launching intent, builds the
 * page view, thumbnail strip, toolbar and controller, and then routes taps, keys, menu items and
 * library callbacks to that controller. Text search runs in one of two modes, chosen by a resource
 * flag. Engine search highlights matches on the page, while the full-text mode draws one stored
 * rectangle per result. Both modes share the search-actions bar and its previous/next logic.
 * Notes, media, mail, message and social sharing, printing and commands are reached from the menu.
 * In sample mode, once the document is limited to a page count, most of these are blocked.
 */
package it.gear.mobilereplica.mobile.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.tasks.LoadBookmarksAndNotesTask;
import it.gear.mobilereplica.tasks.LoadPDFIndexTask;
import it.gear.mobilereplica.tasks.SearchPDFTask;
import it.gear.mobilereplica.tasks.SendByMailTask;
import it.gear.mobilereplica.tv.activities.SearchActivity;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;
import it.gear.mobilereplica.utils.ShareHandler;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFLayoutView;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFThumbLayout;
import it.gear.mobilereplica.utils.pdfviewer.MRPDFThumbView;
import it.gear.mobilereplica.utils.pdfviewer.PDFDocument;
import it.gear.mobilereplica.utils.pdfviewer.PDFUtils;
import it.gear.mobilereplica.utils.pdfviewer.PDFViewerController;
import it.gear.mobilereplica.utils.pdfviewer.ReaderHandler;
import it.gear.mobilereplica.widgets.MaterialListAdapter;
import it.gear.mobilereplica.widgets.WaveFormView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to the PDF layout view and to the thumbnail strip, keeping per-screen state in fields.
 * The opened issue, the command URLs and the media bitmap are read from static holders that other
 * screens also reach.
 */
public class PDFViewerActivity extends AppCompatActivity implements PDFLayoutView.PDFLayoutListener,
        MRPDFThumbLayout.ThumbListener {

    /**
     * Path from the "PDFPath" extra. It is also passed on to the engine search task and to the TV
     * search screen.
     */
    private String filePath;

    /**
     * Single 7-second countdown that hides the toolbar and thumbnails when it ends. It is null
     * whenever no countdown is pending.
     */
    private CountDownTimer mActionBarTimer;

    private Toolbar mToolbar;
    /**
     * Reused by showToastWithPageNumber, so fast page changes update one toast instead of queuing
     * new ones.
     */
    private Toast pagesToast;

    /**
     * Audio feedback views, looked up only on tablets in voice mode by renderSearchResultPage, and
     * dropped again by closeSearch.
     */
    private WaveFormView mWaveView;
    private TextView mAudioStatus;
    private RelativeLayout mAudioFeedbackHolder;

    private MRPDFLayoutView mLayoutView;
    private MRPDFThumbView mThumbView;
    /**
     * pageNumD is a 1-based page and mExtraAction a pending bookmark action (1 note, 2 media),
     * waiting for that page to appear. mShareType keeps the chosen share target across a
     * permission request. samplePages is the sample page limit, where 0 means the full document.
     */
    private int pageNumD = -7, mShareType, samplePages = 0, mExtraAction = 0;

    private SearchView searchView;
    /**
     * searchQuery is the last submitted query, and mFilename is the last path segment of filePath,
     * used as the key for notes, attachments and mail.
     */
    private String searchQuery, mFilename;
    private PDFViewerController mController;
    /**
     * Result currently shown in full-text mode; closeSearch sets it back to null.
     */
    private PDFSearchResult mCurrentSearchResult;
    /**
     * 1-based page of the last rendered search result, used by showSearchActionBar(int) when it is
     * given -1.
     */
    private int searchedPageNo;
    /**
     * blockAllFeatures is set in sample mode and gates search, sharing, printing, thumbnails,
     * bookmarks and annotations. mActivateAudioMode says whether the speech receiver is meant to
     * be registered.
     */
    private boolean blockAllFeatures = false, mActivateAudioMode = false;
    private MRConstants.RenderStyle mRenderStyle;

    /**
     * Coordinates of the latest touch, recorded in dispatchTouchEvent before any view sees the
     * event, and read by handleSingleTap for the corner page turns.
     */
    private float mTouchX, mTouchY;
    /**
     * Counts clicks on the tutorial overlay; only the first click hides it.
     */
    private int mCaseViewCounter = 0;
    private ShowcaseView mReaderShowCaseView;

    /**
     * Updated only in presentation style. It chooses between display metrics and decor view size
     * when handleSingleTap measures the screen.
     */
    private boolean mSystemUiVisible = true;

    /**
     * Created with the activity and closed before each open in initPdfViewer. onDestroy drops it
     * after the layout view is closed.
     */
    private PDFDocument mDocument = new PDFDocument();

    /**
     * Exists only when social sharing is enabled, because initPdfViewer creates it only then.
     */
    private CallbackManager mFBCallbackManager;

    /**
     * Opens the document and builds the layout first. Only then does a full-text query passed in
     * as "TextQuery" start a search, because startSearch needs the controller and views that
     * initLayout creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the action bar overlay the page instead of pushing it down, so showing and hiding
        // the toolbar does not resize the reader.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        initPdfViewer();

        // A query made only of spaces trims to empty and is ignored. A real query closes the
        // tutorial and the action bar first, so the search opens on a clean page.
        if (getResources().getBoolean(R.bool.enable_fts_search_in_pdf)
                && getIntent().hasExtra("TextQuery") && getIntent().getStringExtra("TextQuery") != null) {
            String query = getIntent().getStringExtra("TextQuery").trim();
            if (!query.isEmpty()) {
                if (isShowCaseActive())
                    hideShowCase();

                if (getSupportActionBar() != null)
                    getSupportActionBar().hide();

                startSearch(query);
            }
        }
    }

    /**
     * Maps speech status codes to feedback. 0 draws the wave at full amplitude, 1 shows listening,
     * 2 decoding, 3 an error in red, and any other value resets to the default grey text. It does
     * nothing until renderSearchResultPage has found the audio views.
     */
    private void updateAudioStatus(int status) {
        if (mWaveView == null || mAudioStatus == null)
            return;

        // Status 0 keeps the current label text and only turns it blue with an active wave. Status
        // 3 draws the wave with the flag set to false.
        if (status == 0) {
            mWaveView.updateAmplitude(1.0f, true);
            mAudioStatus.setTextColor(Color.BLUE);
        } else if (status == 1) {
            mAudioStatus.setText(R.string.listening);
            mAudioStatus.setTextColor(Color.BLUE);
        } else if (status == 2) {
            mAudioStatus.setText(R.string.decoding);
            mAudioStatus.setTextColor(ContextCompat.getColor(this, R.color.gplus_color_1));
        } else if (status == 3) {
            mWaveView.updateAmplitude(1.0f, false);
            mAudioStatus.setText(R.string.voice_recognition_error);
            mAudioStatus.setTextColor(Color.RED);
        } else {
            mAudioStatus.setText(R.string.default_audio_status);
            mAudioStatus.setTextColor(Color.GRAY);
        }

        mWaveView.invalidate();
    }

    /**
     * Receives speech broadcasts while voice mode is active. An intent carries either a status
     * code or recognized text. Text is lowercased and matched against command keyword lists in a
     * fixed order: list, previous, next, cancel, back. The first list with any hit wins. For
     * example, text holding both a list word and a next word opens the result list.
     */
    BroadcastReceiver mSpeechRecognizedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status;
            // -2 is the default when the extra is missing, so any other value, including an
            // unknown one, is handled as a status only.
            status = intent.getIntExtra("SPEECH_STATUS", -2);

            if (status != -2) {
                updateAudioStatus(status);
                return;
            }

            String recognizedText = intent.getStringExtra("SPEECH_TEXT");

            Log.d("---S2T Reader---", recognizedText);
            updateAudioStatus(2);

            // A hit is any index from indexOfAny of 0 or more, so a keyword matches anywhere in
            // the phrase, even inside a longer word.
            if (StringUtils
                    .indexOfAny(recognizedText.toLowerCase(), MRConstants.LIST_COMMANDS) > -1) {
                openSearchList();

            } else if (StringUtils.indexOfAny(recognizedText.toLowerCase(),
                    MRConstants.PREV_COMMANDS) > -1) {
                updateSearchResult(false);

            } else if (StringUtils.indexOfAny(recognizedText.toLowerCase(),
                    MRConstants.NEXT_COMMANDS) > -1) {
                updateSearchResult(true);

            } else if (StringUtils.indexOfAny(recognizedText.toLowerCase(),
                    MRConstants.CANCEL_COMMANDS) > -1) {
                closeSearch();

            } else if (StringUtils.indexOfAny(recognizedText.toLowerCase(),
                    MRConstants.BACK_COMMANDS) > -1) {
                onBackPressed();

            } else {
                updateAudioStatus(3);
                Toast.makeText(PDFViewerActivity.this, R.string.voice_recognition_error,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Records the open time of the issue each time the screen becomes visible. A failure here is
     * swallowed so the reader still opens.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            PDFController.getInstance().updateLastOpenedDate(this, DataHolder.mIssueToView.getId(),
                    new Date());
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Stops speech output and saves the 0-based current page before the screen leaves. initLayout
     * reads this page back when it opens the issue again.
     */
    @Override
    public void onPause() {
        ReaderHandler.stopTextToSpeech(null);

        // Pairs with the registration in onResume, and uses the same flag.
        if (mActivateAudioMode)
            unregisterReceiver(mSpeechRecognizedReceiver);


        if (mLayoutView != null) {
            PDFController.getInstance().updateLastOpenedPage(this, DataHolder.mIssueToView.getId(),
                    mLayoutView.PDFGetCurrPage());
        }

        super.onPause();
    }

    /**
     * Registers for speech broadcasts only in voice mode, which initLayout enables from the
     * full-text result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mActivateAudioMode)
            registerReceiver(mSpeechRecognizedReceiver, new IntentFilter(
                    "it.gear.mobilereplica.SPEECH_RECOGNIZED"));
    }

    /**
     * Resets static flags from other entry paths before leaving. While the tutorial is showing,
     * back only closes it and does not leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (!PDFUtils.sFilterQRCollection)
            PDFUtils.sJumpOpenQRValidation = false;

        BeaconController.isPdfOpenViaBeacon = false;

        if (isShowCaseActive()) {
            hideShowCase();
            return;
        }

        // An open search is closed and then the screen still finishes through super; back does not
        // stop at closing the search.
        if (mController != null && mController.isSearching()) {
            closeSearch();
        }

        super.onBackPressed();
    }

    /**
     * Tears down in order. Static media and command state is cleared first, which also hides the
     * command menu for the next screen. Then the controller, search and thumbnails close while the
     * layout still has its document, and only then is the layout view closed. Any exception is
     * swallowed so destruction continues.
     */
    @Override
    protected void onDestroy() {
        try {
            // Clears the popup annotation reference before recycling the bitmap, and nulls the
            // holder afterwards so no later screen uses a recycled bitmap.
            if (DataHolder.mMediaBitmap != null) {
                PDFUtils.sPopupAnnot = null;
                DataHolder.mMediaBitmap.recycle();
                DataHolder.mMediaBitmap = null;
            }
            // Reverses the keep-screen-on flag added by initLayout.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            DataHolder.mCommandBaseUrl = null;
            DataHolder.mCommandUrls = null;
            DataHolder.annotTapped = false;

            clearPDFVariables();

            Global.RemoveTmp();

            if (mLayoutView != null) {
                mLayoutView.PDFClose();
                mLayoutView = null;
            }

            if (mDocument != null) {
                mDocument = null;
            }

            if (pagesToast != null) {
                pagesToast.cancel();
                pagesToast = null;
            }

            super.onDestroy();

            System.gc();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * After a rotation the controller adjusts first. Then the old search rectangle is cleared and
     * the highlight is redrawn for the current mode, the page toast appears, and the menu is
     * rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            mController.onConfigChanged();

            mLayoutView.setSearchResultRect(null);

            if (!getResources().getBoolean(R.bool.enable_fts_search_in_pdf))
                highlightSearchMatches(mLayoutView.PDFGetCurrPage());
            else
                highlightSearchMatches(mCurrentSearchResult);

            showToastWithPageNumber(mLayoutView.PDFGetCurrPage());
            invalidateOptionsMenu();

            // An open tutorial is hidden and rebuilt after 150 ms with hasTarget true, so it is
            // not marked single-shot and can show again.
            if (isShowCaseActive()) {
                hideShowCase();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initShowCaseView(true);
                    }
                }, 150);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles four kinds of results. Note edits are saved under the 1-based current page. A TOC
     * pick jumps to its page, unless it is past the sample limit. Media recordings add a video
     * attachment. Any other request code, including a TOC result that was not OK, goes to the
     * social callback manager when social sharing is enabled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Notes are keyed by 1-based page, so index 4 in the view becomes note page 5.
        if (requestCode == MRConstants.NOTE_ACTIVITY_REQUEST_CODE) {
            int pageIndex = mLayoutView.PDFGetCurrPage() + 1;
            // A cancel that still carries data deletes the note for this page, while a cancel
            // without data leaves it alone.
            if (resultCode == RESULT_CANCELED && data != null) {

                PDFController.getInstance().deleteNote(this, mFilename, pageIndex);

            } else if (resultCode == RESULT_OK) {
                // The note text comes back as the intent data string. Nothing is written when it
                // equals "OldNote". Text cleared to empty deletes the note, and any other text is
                // inserted with the issue details and the current time.
                String returnedNote = data.getData() == null ? "" : data.getData().toString();

                if (!returnedNote.equals(data.getStringExtra("OldNote"))) {

                    if (returnedNote.equals(""))
                        PDFController.getInstance().deleteNote(this, mFilename, pageIndex);
                    else {
                        PDFController.getInstance().insertNote(
                                this,
                                mFilename,
                                pageIndex,
                                returnedNote,
                                DataHolder.mIssueToView.getProdTitle(),
                                DataHolder.mIssueToView.getIssueTitle(),
                                DataHolder.mIssueToView.getProdCode(),
                                System.currentTimeMillis());

                        // Regenerates the page thumbnail after a note is saved.
                        PDFController.getInstance().getPageThumbnailBitmap(this, mFilename,
                                pageIndex, mDocument);
                    }
                }
            }
            mController.updateActionMenu(2);
        } else if (requestCode == MRConstants.TOC_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // With samplePages 5, picking TOC index 6 opens the purchase dialog instead of
            // jumping. Index 5 still jumps, since only indexes above the limit are blocked.
            int index = data.getIntExtra("INDEX", -1);
            if (samplePages > 0 && index > samplePages)
                handlePreviewMode();
            else
                mLayoutView.PDFGotoPage(index);
        } else if (requestCode != MRConstants.MEDIA_RECORDER_ACTIVITY_REQUEST_CODE && getResources().getBoolean(R.bool.enable_social_share)) {
            // The media recorder result is kept out of this branch so that it reaches the
            // attachment handling below.
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == MRConstants.MEDIA_RECORDER_ACTIVITY_REQUEST_CODE) {
            // Only MEDIA_MODE 0 adds a video attachment. The menu is refreshed in every case.
            if (data != null
                    && data.getIntExtra("MEDIA_MODE", -1) == 0)
                AttachmentsController.addUpdateAttachmentVideo(this, mFilename, mLayoutView.PDFGetCurrPage() + 1,
                        DataHolder.mIssueToView.getProdTitle(), DataHolder.mIssueToView.getIssueTitle(),
                        DataHolder.mIssueToView.getProdCode(),
                        1, System.currentTimeMillis());

            mController.updateActionMenu(1);
        }
    }

    /**
     * For email, share and print, only the first grant entry decides between running the action
     * and showing the settings dialog. The camera case requires every requested permission and
     * then starts the recorder with mode 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MRConstants.EMAIL_PERMISSIONS_REQUEST_WRITE_SDCARD:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        handleShareByEmail(false);
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        handlePermissionDenied();
                    }
                }
                return;

            case MRConstants.SHARE_PERMISSIONS_REQUEST_WRITE_SDCARD:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        handleShareSocial();
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        handlePermissionDenied();
                    }
                }
                return;

            case MRConstants.CAMERA_PERMISSIONS_REQUEST_WRITE_SDCARD:
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        handleCameraPermissionDenied();
                        return;
                    }
                }

                mController.startMediaRecorder(0);
                return;

            case MRConstants.PRINT_PERMISSIONS_REQUEST_WRITE_SDCARD:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mController.printPDF(mDocument.GetPageCount());
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        handlePermissionDenied();
                    }

                }
                return;
        }
    }

    /**
     * On TV the search key opens a separate search screen with the file path. Other devices use
     * the standard search handling.
     */
    @Override
    public boolean onSearchRequested() {
        if (Common.isTV(getApplicationContext())) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("FILE_PATH", filePath);
            startActivity(intent);
            return true;
        } else
            return super.onSearchRequested();
    }

    /**
     * Offers a button that opens this app's system settings page in a new task, so the user can
     * grant storage permission by hand.
     */
    private void handlePermissionDenied() {
        new MobileReplicaDialog(this, getString(R.string.permission_denied_msg),
                getString(R.string.modify_permission), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getString(R.string.button_cancel), null).show();
    }

    /**
     * Same settings shortcut as handlePermissionDenied, with the camera and microphone message.
     */
    private void handleCameraPermissionDenied() {
        new MobileReplicaDialog(this, getString(R.string.camera_permission_denied_msg),
                getString(R.string.modify_permission), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, getString(R.string.button_cancel), null).show();
    }

    /**
     * While the tutorial is showing, Enter (on key up) clicks its button, which lets remote
     * controls dismiss it. Other key-ups go first to the layout view, and a handled key stops
     * there. Back is also forwarded to the controller before normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                if (isShowCaseActive() && mReaderShowCaseView.getButton() != null) {
                    mReaderShowCaseView.getButton().performClick();
                    return true;
                }
            }

            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mLayoutView != null && mLayoutView.onKeyUp(event.getKeyCode(), event)) {
                    return true;
                }
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mController != null)
                mController.onBackPressed();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Records the raw touch point for handleSingleTap before dispatching. The controller's gesture
     * detector gets the event first, and normal view dispatch runs only if the detector did not
     * take it. Until the controller exists, the method returns false without dispatching to views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = false;
        try {
            mTouchX = event.getX();
            mTouchY = event.getY();

            if (mController != null && (mController.validateGestureDetector(event) || super.dispatchTouchEvent(event)))
                ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds the search action view. In engine mode a submit starts a background search of the
     * open document and marks the controller as searching. In full-text mode queries shorter than
     * src_full_min_len are rejected with a dialog, and longer ones go through startSearch. Both
     * paths hide the keyboard and drop focus.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf_menu, menu);

        // Without a search service the menu is still shown, but the search view is left
        // unconfigured.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null == searchManager)
            return true;

        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenu.getActionView();

        // Replaces the icon of the collapsed search button with the app's own drawable.
        ImageView closeButton = searchView.findViewById(R.id.search_button);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_search));

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                if (!getResources().getBoolean(R.bool.enable_fts_search_in_pdf)) {
                    searchQuery = query;
                    new SearchPDFTask(PDFViewerActivity.this, mDocument, query, filePath)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }

                    mController.setSearching(true);
                    searchView.clearFocus();

                } else {
                    // The length check uses the trimmed query, so with a minimum of 3, "ab " is
                    // rejected and " abc " is searched as "abc".
                    int minQuerySize = getResources().getInteger(R.integer.src_full_min_len);
                    if (query.trim().length() < minQuerySize) {
                        new MobileReplicaDialog(
                                PDFViewerActivity.this,
                                getString(R.string.search_min_len, minQuerySize))
                                .show();
                    } else {
                        startSearch(query.trim());

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (null != inputManager) {
                            inputManager.hideSoftInputFromWindow(
                                    searchView.getWindowToken(), 0);
                        }
                        searchView.clearFocus();
                    }
                }
                return true;
            }


            // Any typing cancels the auto-hide countdown so the toolbar stays up while the query
            // is edited. Returning false keeps the widget's default handling.
            @Override
            public boolean onQueryTextChange(String newText) {
                cancelActionBarTimer();
                return false;
            }
        });


        // Opening the search field during the tutorial collapses it again. Otherwise the auto-hide
        // countdown is cancelled, and in sample mode the blocked message appears and focus is
        // dropped.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowCaseActive()) {
                    searchView.clearFocus();
                    searchView.setIconified(true);
                } else {

                    cancelActionBarTimer();
                    if (blockAllFeatures) {
                        mController
                                .showBlockedFeaturesMessage(getString(R.string.search_blocked_message));
                        searchView.clearFocus();
                    }
                }
            }
        });

        return true;
    }

    /**
     * Starts a full-text search for one issue. Thumbnails and the toolbar are hidden first, and
     * any previous search is closed so its rectangle and action bar go away. Then the task runs
     * with the issue id and the voice-mode flag. The query is stored for the result list screen.
     */
    private void startSearch(String query) {
        hideThumbsView(true);

        closeSearch();
        searchQuery = query;
        new SearchPDFTask(this, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                DataHolder.mIssueToView.getId(), mActivateAudioMode);
        mController.setSearching(true);
    }

    /**
     * Any menu item is ignored while the tutorial is showing. Otherwise the auto-hide countdown is
     * cancelled and the item dispatched. The three mail items share one path for sending the
     * current page. The share document item sends the whole document. Facebook, Twitter and
     * LinkedIn map to share types 1, 2 and 3.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (isShowCaseActive())
            return true;

        cancelActionBarTimer();

        if (menuItem.getItemId() == R.id.mainmenu_send_by_mail
                || menuItem.getItemId() == R.id.mainmenu_share_by_mail
                || menuItem.getItemId() == R.id.share_page) {

            handleSendByMailAction();

        } else if (menuItem.getItemId() == R.id.share_document) {
            if (blockAllFeatures) {
                mController.showBlockedFeaturesMessage(getString(R.string.mail_blocked_message));
                return true;
            } else {
                handleShareByEmail(true);
            }

        } else if (menuItem.getItemId() == R.id.share_message_document) {
            handleShareByMessage();

        } else if (menuItem.getItemId() == R.id.print) {
            if (blockAllFeatures) {
                mController.showBlockedFeaturesMessage(getString(R.string.print_blocked_message));
                return true;
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MRConstants.PRINT_PERMISSIONS_REQUEST_WRITE_SDCARD);
                } else
                    mController.printPDF(mDocument.GetPageCount());
            }

        } else if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();

        } else if (menuItem.getItemId() == R.id.mainmenu_show_bookmarks) {
            handleBookmarksNotesAction();

        } else if (menuItem.getItemId() == R.id.share_facebook) {
            handleShareAction(1);

        } else if (menuItem.getItemId() == R.id.share_twitter) {
            handleShareAction(2);

        } else if (menuItem.getItemId() == R.id.share_linkedin) {
            handleShareAction(3);

        } else if (menuItem.getItemId() == R.id.show_toc) {
            // Opens the table of contents for a result. onActivityResult turns the returned
            // "INDEX" into a page jump.
            Intent intent = new Intent(this, TocActivity.class);
            startActivityForResult(intent, MRConstants.TOC_ACTIVITY_REQUEST_CODE);

        } else if (menuItem.getItemId() == R.id.menu_help) {
            initShowCaseView(true);

        } else if (menuItem.getItemId() == R.id.menu_command) {
            openCommandsList();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Later rules override earlier ones, so the order matters. For example, with support_print_pdf
     * false the print item is hidden, but on an industrial device the last block shows it again.
     * Exceptions are caught so a missing item does not stop menu display.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            if (mDocument.GetOutlines() != null)
                menu.findItem(R.id.show_toc).setVisible(true);

            // The command item is shown only when a base URL and a command map are both present.
            // onDestroy clears both.
            if (DataHolder.mCommandBaseUrl != null && DataHolder.mCommandBaseUrl.length() > 0)
                if (DataHolder.mCommandUrls != null)
                    menu.findItem(R.id.menu_command).setVisible(true);

            if (!PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("ENABLE_PDF_SHARE", true)) {
                menu.findItem(R.id.mainmenu_share).setVisible(false);
                menu.findItem(R.id.mainmenu_share_by_mail).setVisible(false);
            }

            if (!getResources().getBoolean(R.bool.enable_social_share)) {
                menu.findItem(R.id.share_facebook).setVisible(false);
                menu.findItem(R.id.share_twitter).setVisible(false);
                menu.findItem(R.id.share_linkedin).setVisible(false);

                menu.findItem(R.id.mainmenu_share).setVisible(false);
                menu.findItem(R.id.mainmenu_share_by_mail).setVisible(true);
            }

            // Shared issues replace the single mail item with the share submenu, but only if at
            // least one of print, share-all or share-page is supported. Issues that are not shared
            // hide both.
            if (DataHolder.mIssueToView.isShare()
                    || getResources().getBoolean(R.bool.toppress_share_issues)) {
                if (getResources().getBoolean(R.bool.support_print_pdf)
                        || getResources().getBoolean(R.bool.support_share_all_pdf)
                        || getResources().getBoolean(R.bool.support_share_single_page)) {
                    menu.findItem(R.id.mainmenu_share_by_mail).setVisible(false);
                    menu.findItem(R.id.menu_share).setVisible(true);
                }
            } else {
                menu.findItem(R.id.mainmenu_share_by_mail).setVisible(false);
                menu.findItem(R.id.menu_share).setVisible(false);
            }

            if (!getResources().getBoolean(R.bool.support_print_pdf))
                menu.findItem(R.id.print).setVisible(false);

            if (!getResources().getBoolean(R.bool.support_share_all_pdf))
                menu.findItem(R.id.share_document).setVisible(false);

            if (!getResources().getBoolean(R.bool.support_share_single_page))
                menu.findItem(R.id.share_page).setVisible(false);

            menu.findItem(R.id.share_message_document).setVisible(
                    getResources().getBoolean(R.bool.support_share_message)
                            && DataHolder.mIssueToView.isShareMessage());

            // Industrial devices always get the share menu and print, and see whole-document
            // sharing only when the issue allows sharing.
            if (DeviceStatController.isIndustrialDevice(PDFViewerActivity.this)) {
                menu.findItem(R.id.menu_share).setVisible(true);
                menu.findItem(R.id.print).setVisible(true);

                menu.findItem(R.id.share_document).setVisible(DataHolder.mIssueToView.isShare());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Forwards render completion so the controller can act on the rendered page.
     */
    @Override
    public void onPDFPageRendered(int pageNo) {
        if (mController != null)
            mController.onPageRendered(pageNo);
    }

    @Override
    public void onPDFCacheRendered(int arg0) {
    }

    /**
     * Runs on every page change. It clears the old highlight and redraws it for the current mode,
     * then either hides the bars (when automatic fullscreen is disabled) or keeps the thumbnail
     * strip in step. It shows the page toast and refreshes the action menu. Finally it runs an
     * action that was deferred until this page appeared.
     */
    @Override
    public void OnPDFPageChanged(int pageNo) {
        if (mController != null)
            mController.onPageChanged();

        if (mLayoutView != null) {
            mLayoutView.setSearchResultRect(null);

            if (!getResources().getBoolean(R.bool.enable_fts_search_in_pdf))
                highlightSearchMatches(pageNo);
            else
                highlightSearchMatches(mCurrentSearchResult);

            if (getResources().getBoolean(R.bool.disable_reader_automatic_fullscreen))
                hideThumbsView(true);
            else {
                if (mThumbView != null && mThumbView.getVisibility() == View.VISIBLE)
                    mThumbView.thumbGotoPage(pageNo);
            }

            showToastWithPageNumber(pageNo);

            mController.updateActionMenu(2);

            // pageNumD is 1-based and pageNo 0-based. A note requested for page 8 from page 3
            // jumps to index 7, and when this callback reports 7, the check 7 + 1 == 8 runs the
            // note action once and clears mExtraAction.
            if (mExtraAction > 0 && pageNumD == pageNo + 1) {
                hideThumbsView(true);

                if (mExtraAction == 1)
                    mController.handleNoteAction(pageNumD);
                else if (mExtraAction == 2)
                    mController.startMediaRecorder(1);

                mExtraAction = 0;
            }
        }
    }

    @Override
    public void OnPDFPageModified(int arg0) {
    }

    /**
     * Annotation taps act only when annotations are enabled, outside sample mode, and once the
     * controller exists. If the controller does not handle the annotation, the tap counts as a
     * plain single tap.
     */
    @Override
    public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot) {
        if (annot != null && getResources().getBoolean(R.bool.enable_pdf_annotations)) {

            if (!blockAllFeatures && mController != null) {

                boolean flag = mController.onAnnotTapped(annot, vpage.GetPageNo());

                if (!flag)
                    handleSingleTap();
            }
        }
    }

    /**
     * A tap on empty page area follows the same path as an unhandled annotation tap.
     */
    @Override
    public void OnPDFBlankTapped() {
        handleSingleTap();
    }

    /**
     * Passes the selected text to the controller, which keeps it for later actions.
     */
    @Override
    public void OnPDFSelectEnd(String selected) {
        if (mController != null)
            mController.setSelectedText(selected);
    }

    @Override
    public void OnPDFOpenURI(String uri) {
    }

    @Override
    public void OnPDFOpenJS(String js) {
    }

    @Override
    public void OnPDFOpenAttachment(String attachmentUri) {
    }

    @Override
    public void OnPDFOpenSound(int[] arg0, String arg1) {
    }

    @Override
    public void OnPDFOpenMovie(String uri) {
    }

    @Override
    public void OnPDFOpen3D(String uri) {
    }

    /**
     * Zoom start and end are forwarded so the controller can change its UI during zooming.
     */
    @Override
    public void OnPDFZoomStart() {
        if (mController != null)
            mController.onZoomStart();
    }

    @Override
    public void OnPDFZoomEnd() {
        if (mController != null)
            mController.onZoomEnd();
    }

    @Override
    public void onPDFSearchFinished(boolean found) {
    }

    /**
     * In presentation style double taps are consumed and do nothing. Otherwise, at minimum scale
     * the bars are hidden before the controller handles the zoom.
     */
    @Override
    public boolean OnPDFDoubleTapped(PDFLayout pdfLayout, float x, float y) {
        if (mRenderStyle == MRConstants.RenderStyle.PRESENTATION)
            return true;

        if (pdfLayout.vGetScale() == pdfLayout.vGetMinScale())
            hideThumbsView(false);

        return mController.onDoubleTapped(pdfLayout, x, y);
    }

    /**
     * A thumbnail tap jumps to that page and restarts the auto-hide countdown 50 ms later, so the
     * bars stay visible for a full 7 seconds after the choice.
     */
    @Override
    public void OnPageClicked(int pageIndex) {
        mLayoutView.PDFGotoPage(pageIndex);
        cancelActionBarTimer();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActionBarTimer();
            }
        }, 50);
    }

    /**
     * Scrolling the strip cancels auto-hide. The countdown starts again only on a later thumbnail
     * tap or when the bars are shown again.
     */
    @Override
    public void OnThumbsScrolled() {
        cancelActionBarTimer();
    }

    /**
     * Sets up the PDF library once per screen, then opens the file. Library defaults are applied
     * first and then overridden with the reader's zoom, fling, thumbnail and colour settings. The
     * view mode is picked from the render style, and the document is opened from the "PDFPath"
     * extra. Only status 0 builds the layout. Status -1 reports a wrong password, and every other
     * code reports a generic open failure that finishes the screen.
     */
    private void initPdfViewer() {
        try {
            // Init comes before the settings below, and default_config runs before the overrides,
            // so the values assigned after it are the ones used.
            Global.Init(this);
            PDFUtils.mPopupInfo = null;
            PDFUtils.mPopupView = null;

            Global.highlight_annotation = false;
            Global.annotTransparencyColor = ContextCompat.getColor(this, R.color.annotation_highlight_color);

            // The colour values here are ARGB integers. Each setting stays in force until the next
            // reader screen sets it again.
            Global.default_config();
            Global.zoomLevel = 4.0f;
            Global.debug_mode = false;
            Global.fling_dis = 0.5f;
            Global.fling_speed = 0.3f;
            Global.layoutZoomLevel = 15.0f;
            Global.thumbViewHeight = 150;
            Global.selColor = 0x40C00000;
            Global.useSelIcons = false;
            Global.findPrimaryColor = 0x408800EE;
            Global.findSecondaryColor = 0x408800EE;
            Global.thumbViewBgColor = ContextCompat.getColor(this, R.color.pdf_reader_toolbar);
            Global.fit_different_page_size = getResources().getBoolean(R.bool.reader_fit_different_page_size);

            // Double-page style uses view mode 6, which updateSearchResult and showSearchActionBar
            // test for in landscape. Other styles use 2 when the page curl preference, defaulting
            // to enable_curl_effect, is on, and 3 otherwise.
            mRenderStyle = DataHolder.mIssueToView.getRenderStyle();
            if (mRenderStyle == MRConstants.RenderStyle.DOUBLE_PAGE)
                Global.def_view = 6;
            else {
                if (PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(getString(R.string.page_curl_effect), getResources().getBoolean(R.bool.enable_curl_effect)))
                   Global.def_view = 2;
                else
                    Global.def_view = 3;
            }

            // The social SDK and its callback manager are set up only when social sharing is
            // enabled; onActivityResult forwards results to them under the same flag.
            if (getResources().getBoolean(R.bool.enable_social_share)) {
                FacebookSdk.sdkInitialize(getApplicationContext());
                mFBCallbackManager = CallbackManager.Factory.create();
            }

            // Closes any earlier document in this PDFDocument before opening a new one.
            mDocument.Close();

            Intent intent = getIntent();
            filePath = intent.getStringExtra("PDFPath");
            // Keeps the text after the last slash, so "/files/12/issue.pdf" gives "issue.pdf". A
            // path without a slash is used whole, because lastIndexOf returns -1 and the substring
            // starts at 0.
            mFilename = filePath.substring(filePath.lastIndexOf('/') + 1);

            // The second array element holds the numeric open status that is parsed and checked
            // below.
            String p1[] = PDFController.getInstance().openDocument(this, mDocument, filePath);
            int retValue = Integer.parseInt(p1[1]);

            switch (retValue) {
                case -10:
                    showErrorAndExit(getString(R.string.pdf_open_problem));
                    break;

                case -3:
                    showErrorAndExit(getString(R.string.pdf_open_problem));
                    break;

                case -2:
                    showErrorAndExit(getString(R.string.pdf_open_problem));
                    break;

                case -1:
                    showErrorAndExit(getString(R.string.failed_invalid_password));
                    break;

                case 0:
                    initLayout();
                    break;

                default:
                    showErrorAndExit(getString(R.string.pdf_open_problem));
                    break;
            }

        } catch (OutOfMemoryError er) {

            // When memory runs out, the dialog relaunches the app's launcher activity with
            // CLEAR_TOP and finishes this screen, whether or not a launch intent exists.
            View.OnClickListener restartAppListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    finish();
                }
            };

            new MobileReplicaDialog(this, getString(R.string.pdf_out_of_memory_message),
                    getString(R.string.button_ok), restartAppListener).show();

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Builds the reader after a good open. It applies the sample limit, registers the shared
     * viewer callbacks, attaches the document to the layout view and creates the controller and
     * toolbar. It opens thumbnails and picks the starting page. It then applies an incoming
     * full-text hit and sets how the bars first appear. The callbacks must be set before PDFOpen,
     * so library events during opening find a listener.
     */
    private void initLayout() {
        try {

            setContentView(R.layout.pdf_layout);
            // The screen stays on while reading. onDestroy removes the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (mRenderStyle == MRConstants.RenderStyle.PRESENTATION)
                initPresentationRenderStyle();

            mLayoutView = (MRPDFLayoutView) findViewById(R.id.pdf_layout);

            mDocument.GetPagesMaxSize();

            // The limit applies only when 0 < samplePages <= page count. With 5 sample pages in a
            // 40-page document, reading stops after 5 pages and features are blocked. A limit
            // above the page count leaves the document whole.
            samplePages = DataHolder.mIssueToView.getSamplePages();
            if (samplePages > 0 && samplePages <= mDocument.GetPageCount()) {
                blockAllFeatures = true;
                mDocument.setPagesLimit(samplePages);
            }

            Callbacks.setPDFViewerListener(new Callbacks.PDFViewerListener() {
                @Override
                public void hideThumbView() {
                    hideThumbsView(false);
                }

                @Override
                public void bringThumbViewToFront() {
                    if (mThumbView != null)
                        mThumbView.bringToFront();
                }

                @Override
                public boolean onDoubleTap(PDFLayout pdfLayout, float x, float y) {
                    return OnPDFDoubleTapped(pdfLayout, x, y);
                }

                @Override
                public boolean isShowCaseActive() {
                    return PDFViewerActivity.this.isShowCaseActive();
                }

                @Override
                public void onSearchResultItemSelected(PDFSearchResult searchResult) {
                    // A null result means the result list closed without a pick. In voice mode
                    // that ends listening. Otherwise the action bar is shown again at full alpha,
                    // and if no action bar exists yet the first result is rendered to create it. A
                    // real pick jumps straight to the page on TV. Elsewhere it hides the keyboard
                    // and renders the result with highlighting.
                    try {
                        if (searchResult == null) {
                            if (mActivateAudioMode) {
                                unregisterReceiver(mSpeechRecognizedReceiver);
                                mActivateAudioMode = false;
                            } else {
                                if (mController.getSearchActionsHolder() == null) {
                                    if (getSearchResult() != null)
                                        renderSearchResultPage(getSearchResult().get(0));
                                }
                                mController.getSearchActionsHolder().setAlpha(1.0f);
                            }
                            return;
                        } else if (mController.getSearchActionsHolder() != null)
                            mController.getSearchActionsHolder().setAlpha(1.0f);

                        // Results carry 1-based page numbers, so the layout index is one less.
                        if (Common.isTV(getApplicationContext()))
                            mLayoutView.PDFGotoPage(searchResult.getPageNumber() - 1);
                        else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.hideSoftInputFromWindow(
                                        searchView.getWindowToken(),
                                        0);
                            renderSearchResultPage(searchResult);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Returns true only when both microphone and camera are already granted. Otherwise
                // it requests just the missing ones and returns false. The camera case of
                // onRequestPermissionsResult starts the recorder once all are granted.
                @Override
                public boolean checkCameraPermission() {
                    boolean recordAudioGranted = ContextCompat.checkSelfPermission(
                            PDFViewerActivity.this,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    boolean recordVideoGranted = ContextCompat.checkSelfPermission(
                            PDFViewerActivity.this,
                            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (!recordAudioGranted || !recordVideoGranted) {
                        List<String> permissions = new ArrayList<>();
                        if (!recordAudioGranted) {
                            permissions.add(Manifest.permission.RECORD_AUDIO);
                        }
                        if (!recordVideoGranted) {
                            permissions.add(Manifest.permission.CAMERA);
                        }
                        String[] permissionsArr = new String[permissions.size()];
                        permissions.toArray(permissionsArr);
                        ActivityCompat
                                .requestPermissions(
                                        PDFViewerActivity.this,
                                        permissionsArr,
                                        MRConstants.CAMERA_PERMISSIONS_REQUEST_WRITE_SDCARD);
                        return false;
                    }
                    return true;
                }
            });

            mLayoutView.PDFOpen(mDocument, this);

            // The controller is created after PDFOpen and wraps the opened layout view. Many
            // handlers above check it for null because events can arrive before this line.
            mController = new PDFViewerController(mLayoutView, mFilename);

            if (!Common.isTV(getApplicationContext())) {
                View fab = findViewById(R.id.reader_layout);
                mController.initFloatingActionButtons(fab);
            }

            mToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mController.setToolbar(mToolbar);

            if (DeviceStatController.isIndustrialDevice(this)) {
                TextView title = mToolbar.findViewById(R.id.title);
                title.setText(DataHolder.mIssueToView.getIssueTitle());
            }

            // After 150 ms the outline index is loaded in the background, if the document has one,
            // and the first page toast appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDocument.GetOutlines() != null)
                        new LoadPDFIndexTask().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                mDocument);

                    showToastWithPageNumber(mLayoutView.PDFGetCurrPage());
                }
            }, 150);

            // The thumbnail strip is optional in the layout. Its open flag is the first boolean in
            // the bools array, defaulting to false.
            if ((mThumbView = (MRPDFThumbView) findViewById(R.id.pdf_thumb)) != null) {
                TypedArray typedArray = getResources().obtainTypedArray(R.array.bools);
                mThumbView.thumbOpen(mDocument, this, typedArray.getBoolean(0, false));
                typedArray.recycle();
            }

            // Reads the zoom step from a dimension resource as a raw float.
            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.pdf_zoom_step, typedValue,
                    true);
            Global.zoomStep = typedValue.getFloat();

            // An explicit "PageToShow" index wins when it is below the page count. Otherwise the
            // last saved page is restored unless always_open_document_first_page is set, and an
            // out-of-range saved page is ignored.
            final int pageToShow = getIntent().getIntExtra("PageToShow",
                    -1);
            if (pageToShow != -1 && pageToShow < mDocument.GetPageCount())
                mLayoutView.PDFGotoPage(pageToShow);
            else if (!getResources().getBoolean(R.bool.always_open_document_first_page)) {
                int lastPageNo = IssuesController
                        .getLastOpenedPage(this, DataHolder.mIssueToView.getId());

                if (lastPageNo != -1 && lastPageNo < mDocument.GetPageCount())
                    mLayoutView.PDFGotoPage(lastPageNo);
            }

            initShowCaseView(false);

            // An incoming full-text hit sets voice mode. When its type is non-empty and not "TAG",
            // its rectangle and page index become a tag highlight.
            FTS ftsResult = getIntent().getParcelableExtra("FTS_RESULT_ITEM");
            if (ftsResult != null) {
                mActivateAudioMode = ftsResult.isActivateAudioMode();
                if (StringUtils.isNotEmpty(ftsResult.getType())
                        && !(ftsResult.getType().equals("TAG"))) {
                    mLayoutView.setTagRect(new float[]{(float) ftsResult.getRectLeft(),
                            (float) ftsResult.getRectTop(), (float) ftsResult.getRectRight(),
                            (float) ftsResult.getRectBottom(), ftsResult.getPageIndex()});
                    mLayoutView.invalidate();
                }
            }



            // Sets how the bars first appear. While the tutorial is showing, they are hidden in
            // presentation style or when automatic fullscreen is allowed. Without the tutorial, TV
            // and presentation start hidden, and everything else starts with thumbnails shown and
            // the auto-hide countdown running.
            if (isShowCaseActive()) {
                if (mRenderStyle == MRConstants.RenderStyle.PRESENTATION
                        || !getResources().getBoolean(
                        R.bool.disable_reader_automatic_fullscreen)) {
                    hideThumbsView(true);
                    getSupportActionBar().hide();
                }
            } else {
                if (Common.isTV(getApplicationContext())) {
                    hideThumbsView(true);
                    getSupportActionBar().hide();
                } else if (mRenderStyle == MRConstants.RenderStyle.PRESENTATION) {
                    hideThumbsView(true);
                    getSupportActionBar().hide();
                } else
                    showThumbsView();
            }

        } catch (OutOfMemoryError er) {

            View.OnClickListener restartAppListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    finish();
                }
            };

            new MobileReplicaDialog(this, getString(R.string.pdf_out_of_memory_message),
                    getString(R.string.button_ok), restartAppListener).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the message and finishes the screen when the user confirms.
     */
    private void showErrorAndExit(String message) {
        View.OnClickListener finishActivityListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };

        new MobileReplicaDialog(this, message, getString(R.string.button_ok),
                finishActivityListener).show();
    }

    /**
     * True only while the tutorial overlay is on screen. Many input handlers use it to ignore or
     * redirect input.
     */
    public boolean isShowCaseActive() {
        return (mReaderShowCaseView != null && mReaderShowCaseView.isShowing());
    }

    /**
     * Presentation style renders at zoom level 1 and tracks whether the system bars are showing.
     * On KitKat and later, when the fullscreen flag drops, all visibility flags are reset and
     * mSystemUiVisible is set true. Any other change marks the bars hidden.
     */
    private void initPresentationRenderStyle() {
        Global.layoutZoomLevel = 1.0f;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                PDFViewerActivity.this.
                                        getWindow()
                                        .getDecorView()
                                        .setSystemUiVisibility(0);
                                mSystemUiVisible = true;
                            } else
                                mSystemUiVisible = false;
                        }
                    });
        }
    }

    /**
     * Loads bookmarks and notes in the background and registers what a pick should do. Pick pages
     * are 1-based. A pick on the current page runs the note (1) or media (2) action at once. A
     * pick elsewhere jumps there and leaves the action in pageNumD and mExtraAction for
     * OnPDFPageChanged.
     */
    private void handleBookmarksNotesAction() {
        if (blockAllFeatures) {
            mController.showBlockedFeaturesMessage(getString(R.string.bookmarks_notes_blocked_message));
        } else {
            new LoadBookmarksAndNotesTask(this, mFilename, mDocument)
                    .executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{});

            PDFController.getInstance().setBookmarksNotesCallback(new Callbacks.IBookmarksNotesCallback() {
                @Override
                public void onBookmarksNotesItemSelected(int pageNo, int actionType) {

                    if (mLayoutView.PDFGetCurrPage() + 1 == pageNo) {
                        hideThumbsView(true);
                        if (actionType == 1)
                            mController.handleNoteAction(pageNo);
                        else if (actionType == 2)
                            mController
                                    .startMediaRecorder(1);

                    } else {
                        // the action runs once the requested page has been shown
                        mLayoutView.PDFGotoPage(pageNo - 1);
                        pageNumD = pageNo;
                        mExtraAction = actionType;
                    }
                }
            });
        }
    }

    /**
     * Sending the current page by mail needs storage and accounts permissions. Missing ones are
     * requested together, and the grant result later starts the same send with fullDoc false.
     */
    private void handleSendByMailAction() {
        if (blockAllFeatures)
            mController.showBlockedFeaturesMessage(getString(R.string.mail_blocked_message));
        else {
            boolean writeExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

            boolean getAccountPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;

            if (!writeExternalStoragePermission || !getAccountPermission) {
                List<String> permissions = new ArrayList<>();
                if (!writeExternalStoragePermission) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (!getAccountPermission) {
                    permissions.add(Manifest.permission.GET_ACCOUNTS);
                }
                String[] permissionsArr = new String[permissions.size()];
                permissions.toArray(permissionsArr);

                ActivityCompat.requestPermissions(
                        this,
                        permissionsArr,
                        MRConstants.EMAIL_PERMISSIONS_REQUEST_WRITE_SDCARD);

            } else {
                handleShareByEmail(false);
            }
        }
    }

    /**
     * Sends the 1-based current page, or the whole document when fullDoc is true, by mail through
     * a background task. The product code, last issue hash and issue version are passed as task
     * parameters.
     */
    private void handleShareByEmail(boolean fullDoc) {
        new SendByMailTask(
                this,
                mFilename,
                DataHolder.mIssueToView.getIssueTitle(),
                mLayoutView.PDFGetCurrPage() + 1, new Handler(), fullDoc).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                        DataHolder.mIssueToView.getProdCode(),
                        DataHolder.mIssueToView.getLastIssueHash(),
                        DataHolder.mIssueToView.getIssueVersion()});
    }

    /**
     * Shares the issue's stored PDF through the system share sheet via this app's FileProvider,
     * whose authority is the package name plus ".provider". Files of 64 MB or more are not
     * attached. Instead a dialog offers to fetch a share link and send it as text.
     */
    private void handleShareByMessage() {
        String filePath = getFilesDir() + "/"
                + DataHolder.mIssueToView.getId() + "/"
                + DataHolder.mIssueToView.getPdfFileName();

        File theFile = new File(filePath);
        // Integer division rounds down. 70,000,000 bytes gives 66 MB and takes the link path,
        // while 5,000,000 bytes gives 4 MB and is attached. A missing file has length 0 and is
        // attached.
        long fileSizeInMb = theFile.length() / 1024L / 1024L;

        if (fileSizeInMb < 64) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() +
                    ".provider", theFile);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(shareIntent);
        } else {
            // too large to attach: offer to share a link instead
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.share_via_message_size_limit_exceeded)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The share link is fetched on a new thread so the dialog
                                    // callback does not block the UI. An empty or null link shows
                                    // a connectivity toast on the UI thread.
                                    final Runnable runnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            final String sLinkURL = PDFController.getInstance()
                                                    .retrieveShareLink(PDFViewerActivity.this,
                                                            DataHolder.mIssueToView.getProdCode(),
                                                            DataHolder.mIssueToView.getLastIssueHash(),
                                                            DataHolder.mIssueToView.getIssueVersion());

                                            if (sLinkURL != null && !sLinkURL.equals("")) {
                                                Intent sendSMSintent = new Intent(Intent.ACTION_SEND);
                                                sendSMSintent.setType("text/plain");
                                                sendSMSintent.putExtra(Intent.EXTRA_TEXT, sLinkURL);
                                                startActivity(sendSMSintent);
                                            } else
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(PDFViewerActivity.this,
                                                                R.string.connectivity_error_message,
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        }
                                    };
                                    new Thread(runnable).start();
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Stores the share target in mShareType before any permission request, so the grant callback,
     * which carries no target, can still run the right share.
     */
    private void handleShareAction(int actionType) {
        try {
            if (blockAllFeatures)
                mController.showBlockedFeaturesMessage(getString(R.string.mail_blocked_message));
            else {
                mShareType = actionType;

                if (ContextCompat.checkSelfPermission(PDFViewerActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat
                            .requestPermissions(
                                    PDFViewerActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    MRConstants.SHARE_PERMISSIONS_REQUEST_WRITE_SDCARD);
                } else
                    handleShareSocial();
            }
        } catch (Exception e) {e.getMessage();}
    }

    /**
     * Renders page index 0 as a bitmap and passes it to the social share helper chosen by
     * mShareType. Facebook uses the product title; Twitter and LinkedIn use the browsing message
     * with its placeholder characters replaced by the product title and app name. A type outside 1
     * to 3 does nothing.
     */
    private void handleShareSocial() {
        try {
            String browsingMessage = getString(
                    R.string.share_browsing_message)
                    .replace("§", DataHolder.mIssueToView.getProdTitle())
                    .replace("£", getString(R.string.app_name));

            Bitmap imageBitmap;
            switch (mShareType) {
                case 1:
                    imageBitmap = PDFController.getInstance().createImageAttachmentBitmap(this, mFilename, 0, 0.8f);
                    ShareHandler.shareViaFacebook(
                            this,
                            mFBCallbackManager,
                            "book",
                            "it_gear_test_mr:browse",
                            DataHolder.mIssueToView.getProdTitle(),
                            "http://shop.example/mobile-apps",
                            imageBitmap);

                    break;

                case 2:
                    imageBitmap = PDFController.getInstance().createImageAttachmentBitmap(this, mFilename, 0, 1.5f);
                    ShareHandler.shareViaTwitter(this, browsingMessage, imageBitmap);
                    break;

                case 3:
                    imageBitmap = PDFController.getInstance().createImageAttachmentBitmap(this, mFilename, 0, 1.5f);
                    ShareHandler.shareViaLinkedin(this, browsingMessage, imageBitmap);
                    break;
            }
        } catch (Exception e) {e.getMessage();}
    }

    /**
     * Lists the named commands from DataHolder in a dialog, unless the command host is reported
     * missing. A pick opens a web view at the base URL plus "?" plus the command's value, so base
     * "B" and value "a=1" give "B?a=1".
     */
    private void openCommandsList() {
        try {
            boolean notFoundAddress = PDFController.getInstance().isWebappMissing(this, DataHolder.mCommandBaseUrl);

            if (notFoundAddress)
                new MobileReplicaDialog(this, getString(R.string.webapp_not_found)).show();
            else {
                final MaterialListAdapter adapter = new MaterialListAdapter(this);
                for (Map.Entry<String, String> entry : DataHolder.mCommandUrls.entrySet())
                    adapter.add(
                            new MaterialSimpleListItem.Builder(this)
                                    .content(entry.getKey())
                                    .icon(R.drawable.ic_right_2_fab)
                                    .backgroundColor(Color.WHITE).build()
                    );

                new MaterialDialog.Builder(this)
                        .title(R.string.select_command)
                        .adapter(adapter, new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (adapter.getItem(which) != null) {
                                    String url = DataHolder.mCommandBaseUrl + "?" + DataHolder.mCommandUrls.get(
                                            adapter.getItem(which).getContent());
                                    PDFController.getInstance().openWebView(PDFViewerActivity.this, url);
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Shows the page as a position after the front covers. With 2 covers and 30 pages, index 1
     * shows the cover label, and index 4 shows "(3/28) " because 4 + 1 - 2 = 3 and 30 - 2 = 28.
     */
    private void showToastWithPageNumber(int pageIndex) {
        int frontCoverPagesNum = DataHolder.mIssueToView.getFrontCoverCount();
        int currPageVal;
        if (pageIndex < frontCoverPagesNum)
            currPageVal = 0;
        else currPageVal = pageIndex + 1 - frontCoverPagesNum;

        int totalPagesNum = mDocument.GetPageCount() - frontCoverPagesNum;

        String viewerText = "(" + ((currPageVal == 0) ? getString(R.string.cover) : currPageVal + "/"
                + totalPagesNum) + ") ";

        if (pagesToast == null)
            pagesToast = Toast.makeText(this, viewerText, Toast.LENGTH_LONG);
        else
            pagesToast.setText(viewerText);

        pagesToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        pagesToast.show();
    }

    /**
     * Builds the tutorial overlay, except on TV. With hasTarget false, which is the automatic
     * start from initLayout, it is marked single-shot under id 44. With hasTarget true, from the
     * help item or a rotation, it is built without that mark. The counter is reset so the next
     * click closes it.
     */
    private void initShowCaseView(boolean hasTarget) {
        if (!Common.isTV(getApplicationContext())) {

            mCaseViewCounter = 0;

            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            builder.setStyle(R.style.MRShowcaseTheme);
            builder.setTarget(Target.NONE);
            builder.setContentTitle(R.string.case_1_reader_title_S6);
            builder.setContentText(R.string.case_1_reader_message_S6);

            if (!hasTarget)
                builder.singleShot(44L);

            builder.setOnClickListener(mShowCaseClickListener);

            mReaderShowCaseView = builder.build();
            mReaderShowCaseView.setButtonText(getString(R.string.drawer_close));
        }
    }

    /**
     * The first click hides the tutorial and the bars. Later clicks only increase the counter.
     */
    private View.OnClickListener mShowCaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCaseViewCounter == 0) {
                try {
                    hideShowCase();
                    hideThumbsView(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mCaseViewCounter++;
        }
    };

    public void hideShowCase() {
        if (mReaderShowCaseView != null)
            mReaderShowCaseView.hide();
    }

    /**
     * Shows the action bar and slides the toolbar in, slower when a search is open, and starts the
     * 7-second auto-hide. In sample mode the strip stays hidden and the blocked message shows.
     * Otherwise the strip shows, and after 50 ms it scrolls to the current page. The menu is
     * updated and an open search bar bounces down from above the toolbar.
     */
    private void showThumbsView() {
        try {
            if (getSupportActionBar() != null && !getSupportActionBar().isShowing())
                getSupportActionBar().show();

            int duration = mController.isSearching() ? 500 : 300;

            mToolbar.animate().translationY(0).setDuration(duration)
                    .setInterpolator(new DecelerateInterpolator()).start();

            startActionBarTimer();

            if (blockAllFeatures) {
                mThumbView.setVisibility(View.GONE);
                mController.showBlockedFeaturesMessage(getString(R.string.thumbnails_blocked_message));
                return;
            }

            mThumbView.setVisibility(View.VISIBLE);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mThumbView != null && mLayoutView != null)
                        mThumbView.thumbGotoPage(mLayoutView.PDFGetCurrPage());
                }
            }, 50);

            mController.updateActionMenu(0);

            if (mController.isSearching() && mController.getSearchActionsHolder() != null) {

                ObjectAnimator animation = ObjectAnimator.ofFloat(
                        mController.getSearchActionsHolder(),
                        "translationY", -mToolbar.getBottom(), 0);
                animation.setDuration(1100);
                animation.setInterpolator(new BounceInterpolator());
                animation.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collapses the search field, then hides the toolbar and thumbnail strip and stops auto-hide.
     * While the tutorial is showing, only a forced call goes on. Nothing more happens when the
     * strip is already gone and the action menu is shown. An open search bar bounces up with the
     * toolbar on Lollipop and later.
     */
    private void hideThumbsView(boolean forceHide) {
        try {
            if (searchView != null) {
                searchView.setIconified(true);
                searchView.clearFocus();
            }

            if (isShowCaseActive() && !forceHide) {
                return;

            } else if (!(mThumbView.getVisibility() == View.GONE && mController
                    .isActionMenuShown())) {


                // Moves the toolbar up by its bottom edge, exactly off screen, instead of setting
                // it invisible. showThumbsView moves it back to 0.
                mToolbar.animate().translationY(-mToolbar.getBottom()).setDuration(300)
                        .setInterpolator(new DecelerateInterpolator()).start();
                if (mThumbView != null)
                    mThumbView.setVisibility(View.GONE);

                mController.updateActionMenu(1);

                cancelActionBarTimer();

                if (mController.isSearching()
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(
                            mController.getSearchActionsHolder(),
                            "translationY", 0, -mToolbar.getBottom());
                    animation.setDuration(1200);
                    animation.setInterpolator(new BounceInterpolator());
                    animation.start();
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Uses the countdown's finish only, with the tick interval equal to the total. The hide is not
     * forced, so an open tutorial keeps the bars.
     */
    private void startActionBarTimer() {
        mActionBarTimer = new CountDownTimer(7 * 1000, 7 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                hideThumbsView(false);
            }
        }.start();
    }

    /**
     * Nulls the field after cancelling so the next show starts a fresh countdown.
     */
    private void cancelActionBarTimer() {
        if (mActionBarTimer != null) {
            mActionBarTimer.cancel();
            mActionBarTimer = null;
        }
    }

    /**
     * Closes an open search, then the controller and the thumbnail strip. Errors are swallowed so
     * onDestroy can finish.
     */
    private void clearPDFVariables() {
        try {

            if (mController.isSearching())
                closeSearch();

            if (mController != null)
                mController.onClose();

            if (mThumbView != null)
                mThumbView.thumbClose();

        } catch (Exception e) {e.getMessage();}
    }

    /**
     * Shows one search result. The view is zoomed out to minimum scale first and the controller is
     * told zooming ended. For a result on another page, the result is stored and the view jumps
     * there, and the page-change callback draws the highlight. For a result on the current page,
     * it is highlighted here. Then the bars are hidden and the search bar is refreshed. On tablets
     * in voice mode the audio views are found once.
     */
    private void renderSearchResultPage(PDFSearchResult searchResult) {
        int newPage = searchResult.getPageNumber() - 1;

        if (mLayoutView.PDFGetScale() > mLayoutView.PDFGetMinScale()) {
            mLayoutView.resetScale();
            mController.onZoomEnd();
        }

        if (newPage != mLayoutView.PDFGetCurrPage()) {
            mCurrentSearchResult = searchResult;
            mLayoutView.PDFGotoPage(newPage);
        }

        hideThumbsView(false);

        if (newPage == mLayoutView.PDFGetCurrPage()) {
            if (!getResources().getBoolean(R.bool.enable_fts_search_in_pdf))
                highlightSearchMatches(mLayoutView.PDFGetCurrPage());
            else
                highlightSearchMatches(searchResult);
        }

        // Stored 1-based so that showSearchActionBar(-1) can use it.
        searchedPageNo = newPage + 1;

        showSearchActionBar();

        if (mActivateAudioMode && Common.isTablet(this)
                && mAudioFeedbackHolder == null) {
            mAudioFeedbackHolder = (RelativeLayout) findViewById(R.id.audio_feedback_holder);
            mAudioFeedbackHolder.setVisibility(View.VISIBLE);
            mWaveView = (WaveFormView) mAudioFeedbackHolder.findViewById(R.id.wave);
            mAudioStatus = (TextView) mAudioFeedbackHolder.findViewById(R.id.audio_status);
        }
    }

    /**
     * Full-text action bar: it wires close, previous, next and list. It disables previous when
     * mCurrentSearchResult is the first result and next when it is the last. When no result
     * matches, both stay enabled. With the strip hidden and the bar below the toolbar, the bar
     * first jumps up at once with duration 0.
     */
    private void showSearchActionBar() {
        RelativeLayout searchActionsHolder = (RelativeLayout) findViewById(R.id.search_actions_holder);

        try {
            if (!mThumbView.isShown() && searchActionsHolder.getY() > mToolbar.getBottom()) {
                searchActionsHolder.animate().translationY(-mToolbar.getBottom())
                        .setDuration(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchActionsHolder.setVisibility(View.VISIBLE);
        mController.setSearchActionsHolder(searchActionsHolder);

        FloatingActionButton actionButton = (FloatingActionButton) searchActionsHolder
                .findViewById(R.id.action_close);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        FloatingActionButton actionButton1 = (FloatingActionButton) searchActionsHolder
                .findViewById(R.id.action_prev);
        actionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchResult(false);
            }
        });
        FloatingActionButton actionButton2 = (FloatingActionButton) searchActionsHolder
                .findViewById(R.id.action_next);
        actionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchResult(true);
            }
        });

        // The result source depends on the search mode flag, as in getSearchResult.
        Vector<PDFSearchResult> searchResults = getSearchResult();

        actionButton1.setIcon(R.drawable.ic_left_2_fab);
        actionButton1.setEnabled(true);
        actionButton2.setIcon(R.drawable.ic_right_2_fab);
        actionButton2.setEnabled(true);

        for (int k = 0; k < searchResults.size(); k++) {
            PDFSearchResult result = searchResults.get(k);

            if (result.equals(mCurrentSearchResult)) {
                if (k == 0) {
                    actionButton1.setIcon(R.drawable.ic_left_2_fab);
                    actionButton1.setEnabled(false);
                }
                if (k == searchResults.size() - 1) {
                    actionButton2.setIcon(R.drawable.ic_right_2_fab);
                    actionButton2.setEnabled(false);
                }
            }
        }

        FloatingActionButton actionButton3 = (FloatingActionButton) searchActionsHolder
                .findViewById(R.id.action_search_list);
        actionButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchList();
            }
        });
    }

    /**
     * Engine search keeps its results in the PDF controller, while full-text search uses the
     * static issues vector.
     */
    private Vector<PDFSearchResult> getSearchResult() {
        return !getResources().getBoolean(R.bool.enable_fts_search_in_pdf) ? PDFController
                .getInstance().getSearchResultsVector() : IssuesController.sSearchResultsVector;
    }

    /**
     * Moves between results. Full-text mode steps by list position from mCurrentSearchResult.
     * Engine mode works from the current page: next is the first result at least one step ahead,
     * where a step is 2 pages in landscape double-page view. Previous is the result just before
     * the first one on or after the current page, and a page past the last result goes to the last
     * result.
     */
    private void updateSearchResult(boolean moveToNext) {

        if (!getResources().getBoolean(R.bool.enable_fts_search_in_pdf)) {
            Vector<PDFSearchResult> searchResultsVector = PDFController
                    .getInstance().getSearchResultsVector();

            // Example with results on pages 2, 4 and 7 and the view on index 3 (page 4), step 1:
            // next skips page 4 because 4 - 4 < 1 and renders page 7, while previous stops at page
            // 4 and renders the entry before it, page 2.
            int page = mLayoutView.PDFGetCurrPage() + 1;
            // two pages are shown at once in landscape double-page mode
            int step = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && Global.def_view == 6 ? 2 : 1);

            for (int k = 0; k < searchResultsVector.size(); k++) {
                PDFSearchResult result = searchResultsVector.get(k);
                if (result.getPageNumber() >= page) {
                    // On page 1 any later result counts as next even when the step is 2. This lets
                    // page 2 be reached in double-page view.
                    if (moveToNext
                            && (result.getPageNumber() - page >= step || (page == 1 && result
                            .getPageNumber() > page))) {
                        renderSearchResultPage(result);
                        break;
                    } else if (!moveToNext) {
                        // Viewing page 10 with results on pages 2 and 4, the first entry is below
                        // the page, so the branch further down renders the last result, page 4.
                        int prevIndex = k - 1;
                        if (prevIndex >= 0 || result.getPageNumber() < page) {
                            renderSearchResultPage(searchResultsVector.get(k - 1));
                            break;
                        }
                    }
                } else if (!moveToNext
                        && mLayoutView.PDFGetCurrPage() > searchResultsVector.get(
                        searchResultsVector.size() - 1).getPageNumber() - 1) {
                    renderSearchResultPage(searchResultsVector.get(searchResultsVector.size() - 1));
                    break;
                }
            }

        } else {
            Vector<PDFSearchResult> searchResultsVector = IssuesController.sSearchResultsVector;
            for (int k = 0; k < searchResultsVector.size(); k++) {
                PDFSearchResult result = searchResultsVector.get(k);

                // Previous and next run only from the entry equal to the current result. At the
                // list ends nothing is rendered, and the buttons for those cases are disabled by
                // showSearchActionBar.
                if (result.equals(mCurrentSearchResult)) {
                    if (moveToNext && k + 1 < searchResultsVector.size()) {
                        renderSearchResultPage(searchResultsVector.get(k + 1));
                        break;
                    }
                    if (!moveToNext && k - 1 >= 0) {
                        renderSearchResultPage(searchResultsVector.get(k - 1));
                        break;
                    }
                } else if (!moveToNext
                        && mLayoutView.PDFGetCurrPage() > searchResultsVector.get(
                        searchResultsVector.size() - 1).getPageNumber() - 1) {
                    renderSearchResultPage(searchResultsVector.get(searchResultsVector.size() - 1));
                    break;
                }
            }
        }
    }

    /**
     * Returns the first full-text result on the given 1-based page, or null when none is on it.
     */
    private PDFSearchResult doesPageExistInFTSSearchResult(int pageNumber) {
        PDFSearchResult currentResult = null;
        Vector<PDFSearchResult> searchResults = getSearchResult();
        for (int i = 0; i < searchResults.size(); i++) {
            PDFSearchResult result = searchResults.get(i);
            if (result.getPageNumber() == pageNumber) {
                currentResult = result;
                break;
            }

        }
        return currentResult;
    }

    /**
     * Engine-mode highlight for a 0-based page. It refreshes the search bar and asks the engine to
     * find the query again, but only when the page is among the results.
     */
    private void highlightSearchMatches(int pageIndex) {

        try {
            if (mController.isSearching()) {
                int pageNumber = pageIndex + 1;
                showSearchActionBar(pageNumber);

                if (doesPageExistInSearchResult(pageNumber)) {
                    mLayoutView.PDFFindStart(searchQuery, false, false);
                    mLayoutView.PDFFind(1);
                }
            }

        } catch (Exception e) { e.getMessage();}
    }

    /**
     * Linear check whether any engine result lies on the 1-based page.
     */
    private boolean doesPageExistInSearchResult(int pageNumber) {
        Vector<PDFSearchResult> searchResults = PDFController.getInstance()
                .getSearchResultsVector();
        for (int pagesCounter = 0; pagesCounter < searchResults.size(); pagesCounter++) {

            if (searchResults.get(pagesCounter).getPageNumber() == pageNumber)
                return true;
        }
        return false;
    }

    /**
     * Engine-mode action bar. It wires the buttons, then sets previous and next from the page's
     * place among the results. It expects at least one result, and -1 as the page means the last
     * rendered result page.
     */
    private void showSearchActionBar(int pageNumber) {
        RelativeLayout mSearchActionsHolder = (RelativeLayout) findViewById(R.id.search_actions_holder);
        mSearchActionsHolder.setVisibility(View.VISIBLE);

        mController.setSearchActionsHolder(mSearchActionsHolder);

        FloatingActionButton closeSearchBtn = (FloatingActionButton) mSearchActionsHolder
                .findViewById(R.id.action_close);
        closeSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        FloatingActionButton prevResultBtn = (FloatingActionButton) mSearchActionsHolder
                .findViewById(R.id.action_prev);
        prevResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchResult(false);
            }
        });
        FloatingActionButton nextResultBtn = (FloatingActionButton) mSearchActionsHolder
                .findViewById(R.id.action_next);
        nextResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchResult(true);
            }
        });

        Vector<PDFSearchResult> searchResultsVector = PDFController.getInstance()
                .getSearchResultsVector();

        boolean shouldResultVisible;

        // In landscape double-page view two pages show at once, so the last result may already be
        // visible on the facing page.
        int step = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && Global.def_view == 6 ? 2 : 1);

        // When every result is on one page, previous and next are both disabled.
        int firstPageNo = searchResultsVector.get(0).getPageNumber();
        boolean singlePage = true;
        for (PDFSearchResult result : searchResultsVector) {
            if (result.getPageNumber() != firstPageNo) {
                singlePage = false;
                break;
            }
        }


        prevResultBtn.setIcon(R.drawable.ic_left_2_fab);
        prevResultBtn.setEnabled(true);
        nextResultBtn.setIcon(R.drawable.ic_right_2_fab);
        nextResultBtn.setEnabled(true);

        if (pageNumber == -1)
            pageNumber = searchedPageNo;

        // Previous is enabled only when results span pages and the page is after the first result
        // page. With results on 3, 5 and 8, page 3 disables it and page 4 enables it.
        if (!singlePage && pageNumber > searchResultsVector.get(0).getPageNumber())
            shouldResultVisible = true;
        else
            shouldResultVisible = false;
        if (!shouldResultVisible) {
            prevResultBtn.setIcon(R.drawable.ic_left_2_fab);
            prevResultBtn.setEnabled(false);
        }

        // Next is disabled on or after the last result page. With step 2, a page just before the
        // last one also disables it (page 7 with last result 8), because page 8 shows beside it.
        // Page 1 is the exception.
        if (singlePage || pageNumber >= searchResultsVector.get(searchResultsVector.size() - 1).getPageNumber())
            shouldResultVisible = false;
        else if (step == 2 && pageNumber + 1 == searchResultsVector.get(
                searchResultsVector.size() - 1).getPageNumber() && pageNumber > 1)
            shouldResultVisible = false;
        else
            shouldResultVisible = true;

        if (!shouldResultVisible) {
            nextResultBtn.setIcon(R.drawable.ic_right_2_fab);
            nextResultBtn.setEnabled(false);
        }

        FloatingActionButton openResultListBtn = (FloatingActionButton) mSearchActionsHolder
                .findViewById(R.id.action_search_list);
        openResultListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearchList();
            }
        });
    }

    /**
     * Hides the search bar by alpha instead of removing it, so onSearchResultItemSelected can
     * restore it when the list closes. The list gets the query and voice flag, and the transition
     * has no animation.
     */
    private void openSearchList() {
        mController.getSearchActionsHolder().setAlpha(0.0f);

        Intent resultActIntent = new Intent(this, PDFSearchResultActivity.class);
        resultActIntent.putExtra("QUERY", searchQuery);
        resultActIntent.putExtra("AUDIO_MODE", mActivateAudioMode);

        startActivity(resultActIntent);
        overridePendingTransition(0, 0);
    }

    /**
     * Full-text highlight. If the given result is on the current page, it is used. If not, the
     * result for the current page is used, if any. For example, a stored result on page 5 while
     * viewing index 6 makes it look up page 7. The chosen result becomes current, and its
     * rectangle is drawn on the page.
     */
    private void highlightSearchMatches(PDFSearchResult result) {
        try {
            if (mController.isSearching()) {
                int page = result.getPageNumber();
                showSearchActionBar();

                boolean selectedStrategy = page - 1 != mLayoutView.PDFGetCurrPage();

                int pageNumber = selectedStrategy ? mLayoutView.PDFGetCurrPage() + 1 : page;

                PDFSearchResult pageResult = doesPageExistInFTSSearchResult(pageNumber);

                if (pageResult != null) {
                    if (selectedStrategy)
                        result = pageResult;
                    mCurrentSearchResult = result;

                    FTS fts = mCurrentSearchResult.getFts();

                    mLayoutView.setSearchResultRect(new float[]{
                            (float) fts.getRectLeft(), (float) fts.getRectTop(),
                            (float) fts.getRectRight(), (float) fts.getRectBottom()});

                    mLayoutView.invalidate();
                }
            }

        } catch (Exception e) {e.getMessage();}
    }

    /**
     * Ends any search mode. Voice mode is switched off only if its audio views were created. In
     * engine mode the engine's find is ended; in full-text mode the current result and rectangle
     * are cleared. The query is cleared, the keyboard hidden, and the action bar hidden and
     * detached from the controller. Errors are swallowed.
     */
    private void closeSearch() {
        try {

            if (mActivateAudioMode) {
                if (mAudioFeedbackHolder != null) {
                    mAudioFeedbackHolder.setVisibility(View.GONE);
                    mAudioFeedbackHolder = null;
                    mActivateAudioMode = false;
                    // Unregistering is wrapped because the receiver may already be unregistered,
                    // for example after the result list closed in voice mode.
                    try {
                        unregisterReceiver(mSpeechRecognizedReceiver);
                    } catch (Exception e) {
                    }
                }
            }

            if (!getResources().getBoolean(R.bool.enable_fts_search_in_pdf)) {
                mController.setSearching(false);
                mLayoutView.PDFFindEnd();
                searchView.setQuery("", false);
            } else {
                mController.setSearching(false);
                mCurrentSearchResult = null;
                mLayoutView.setSearchResultRect(null);
                searchView.setQuery("", false);
                mLayoutView.invalidate();
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm)
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

            // If no action bar was ever created, this call throws and the catch below ends
            // closeSearch early, after the search state above has already been reset.
            mController.getSearchActionsHolder().setVisibility(View.GONE);
            mController.setSearchActionsHolder(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preview limit dialog. OK only closes it. Purchase sets a static flag to start the purchase
     * flow and finishes the reader.
     */
    private void handlePreviewMode() {
        View.OnClickListener nativeReaderListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataHolder.mStartPurchaseProcedures = true;
                finish();
            }
        };
        new MobileReplicaDialog(
                this,
                getString(R.string.blocked_features_message)
                        .replace("£", getString(R.string.view_all_pdf_blocked_message)),
                getString(R.string.button_ok), null, getString(R.string.purchase_btn),
                nativeReaderListener
        ).show();
    }

    /**
     * Single-tap handling. At minimum scale, with corner taps enabled, a tap in a bottom corner
     * turns the page forward or back. A pending ignore flag from the controller is used up next.
     * Otherwise the tap toggles the bars, but a tap that just hit an annotation does not show
     * them.
     */
    private void handleSingleTap() {

        int currentPage = mLayoutView.PDFGetCurrPage();

        int tappableWidth = getResources().getDimensionPixelSize(
                R.dimen.reader_change_page_touch_width);
        // With the system bars hidden in presentation style, the decor view size is used instead
        // of display metrics.
        int displayWidth =
                mSystemUiVisible ? getResources().getDisplayMetrics().widthPixels : getWindow().getDecorView().getWidth();
        int displayHeight =
                mSystemUiVisible ? getResources().getDisplayMetrics().heightPixels : getWindow().getDecorView().getHeight();
        // For a width of 1080 px the corner zone is 162 px wide. With a touch band of 120 px on a
        // 1920 px display, x in 918..1080 and y in 1800..1920 turns to the next page.
        int edgePercentage = displayWidth * 15 / 100;

        // taps in the bottom corners turn the page when not zoomed
        if (mLayoutView.PDFGetScale() == mLayoutView.PDFGetMinScale()
                && getResources().getBoolean(R.bool.reader_support_angles_touch)) {

            // On the last page a right-corner tap is not consumed and goes on to the bar toggle
            // below.
            if (mTouchX <= displayWidth && mTouchX >= displayWidth - edgePercentage
                    && mTouchY <= displayHeight && mTouchY >= displayHeight - tappableWidth) {
                int nextPageIndex = currentPage + 1;
                if (nextPageIndex < mDocument.GetPageCount()) {
                    mLayoutView.PDFGotoPage(nextPageIndex);
                    return;
                }
            }

            // The left corner goes back only from index 1 or higher, so a tap on the first page
            // toggles the bars.
            if (mTouchX <= edgePercentage && mTouchX >= 0
                    && mTouchY <= displayHeight && mTouchY >= displayHeight - tappableWidth
                    && currentPage > 0) {
                mLayoutView.PDFGotoPage(currentPage - 1);
                return;
            }
        }

        // A one-shot flag from the controller that drops exactly one tap and is then cleared.
        if (mController.ignoreSingleTap) {
            mController.ignoreSingleTap = false;
            return;
        }

        if (mThumbView != null && mThumbView.getVisibility() == View.VISIBLE) {
            hideThumbsView(false);
        } else if (mThumbView != null && mThumbView.getVisibility() == View.GONE && !DataHolder.annotTapped)
            showThumbsView();

        // Reset after every tap that reaches this point, so an annotation tap blocks showing the
        // bars only once.
        DataHolder.annotTapped = false;
    }
}
