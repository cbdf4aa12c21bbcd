/*
 * Downloads a newer version of an issue's cover and PDF in the background, then updates the stored
 * issue and opens it. doInBackground keeps the product-opening arguments from execute() in fields,
 * fetches the cover and downloads the PDF. A completed download that was not cancelled goes
 * through updateIssue, which sets mVersionUpdated. onPostExecute checks that flag before
 * re-indexing the text and notifying the version listener. It then ends the progress display and
 * opens the product. Progress goes to a DownloadProgressListener or, when there is none, to a
 * modal ProgressDialog.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.HashMap;

public class DownloadNewIssueVersionTask extends AsyncTask<Object, Integer, Void> {

    private Context mContext;
    private Callbacks.DownloadProgressListener mDownloadProgressListener;
    private ProgressDialog mProgressDialog;
    private String mPdfPath;
    private int mPageToShow;
    private FTS mFtsResult;
    private int mPositionInList;
    private int mPosition;
    private Issue mIssue;
    private boolean mPreviewMode = false;
    private byte[] mNewCover;
    private Callbacks.IssueVersionUpdateListener mIssueVersionUpdateListener;
    private String mTextQuery;
    private Bitmap mCoverBitmap;
    private boolean mVersionUpdated = false;

    DownloadNewIssueVersionTask(Context context, Issue issue, Callbacks.DownloadProgressListener downloadProgressListener) {
        mContext = context;
        mIssue = issue;
        mDownloadProgressListener = downloadProgressListener;
    }

    @Override
    protected void onPreExecute() {
        // With a listener the bar is reset to 0. Otherwise an indeterminate dialog is shown, and
        // onPostExecute dismisses it in the same no-listener case.
        if (mDownloadProgressListener != null) {
            updateProgressbar(0);
        } else {
            mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.download_in_progess_warning), true);
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Argument layout: 0 PDF path, 1 page, 3 position in list, 4 position, 5 preview flag, 6
        // version listener, and optionally 7 FTS result and 8 text query; index 2 is not read. The
        // int and boolean casts unbox, so a null in those slots throws.
        mPdfPath = (String) params[0];
        mPageToShow = ((int) params[1]);
        mPositionInList = ((int) params[3]);
        mPosition = ((int) params[4]);
        mPreviewMode = ((boolean) params[5]);
        mIssueVersionUpdateListener = ((Callbacks.IssueVersionUpdateListener) params[6]);
        mFtsResult = params.length > 7 ? (FTS) params[7] : null;
        mTextQuery = params.length > 8 ? (String) params[8] : null;

        mCoverBitmap = MobileReplicaController.getNewInstance().downloadIssueCover(mContext, DataHolder.mBaseUrl + mIssue.getImageUrl(),
                mIssue.getLastIssueHash(), true);
        // If the cover download fails, the issue keeps its previous cover and mNewCover stays
        // null, which is what the version listener then receives.
        if (mCoverBitmap != null) {
            mNewCover = Common.convertBitmapToByteArray(mContext, mCoverBitmap);
            mIssue.setCover(mNewCover);
        }

        PDFController pdfController = PDFController.getInstance();
        if (Common.isTV(mContext)) {
            Callbacks.TaskUpdateListener taskUpdateListener = new Callbacks.TaskUpdateListener() {
                @Override
                public boolean onProgressUpdate(int progressPercent, int totalSize) {
                    publishProgress(progressPercent, totalSize);
                    return isCancelled();
                }
            };

            String downloadResult = pdfController.downloadPDF(mContext, mIssue.getPdfUrl(), mIssue.getPdfFileName(), mIssue.getPdfSize(),
                    taskUpdateListener);
            // The final 100% update also serves as the cancellation check, because the callback
            // returns isCancelled(). A download that finishes after cancel() is therefore not
            // applied to the issue.
            if (downloadResult.equals("DONE") && !taskUpdateListener.onProgressUpdate(100, mIssue.getPdfSize()))
                updateIssue(pdfController);
        } else {
            String downloadResult = pdfController.downloadPDF(mContext, mIssue.getPdfUrl(), mIssue.getPdfFileName(), mIssue.getPdfSize(),
                    null, this);
            if (downloadResult.equals("DONE")) {
                updateIssue(pdfController);
            }
        }

        // This runs whatever the download outcome, so available document versions are rechecked
        // even after a failure.
        HashMap<String, String> mapPdfVersions = pdfController.getDocumentsVersion(mContext);
        if (mapPdfVersions != null) {
            MobileReplicaController.getNewInstance().checkAvailableVersions(mContext, mapPdfVersions);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mDownloadProgressListener != null && !isCancelled()) {
            // values arrive as published by the TV callback, [percent, totalSize]. The listener
            // receives the total first, then the percent, the size as text and the issue id.
            mDownloadProgressListener.onProgressUpdate(values[1], values[0], "" + mIssue.getPdfSize(), mIssue.getId());
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // updateIssue deleted the issue's old full-text entries, so the text is parsed again
            // only when a new version was actually stored.
            if (mVersionUpdated) {
                new FTSParseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext, mIssue.getPdfFileName(),
                        mIssue.getIssueCountry(), mIssue.getSku(), mIssue.getSignature(), mIssue.getTags(), mIssue.isOnlyShop(), mIssue.isReserved());
            }
            if (mIssueVersionUpdateListener != null && mVersionUpdated) {
                mIssueVersionUpdateListener.onIssueVersionUpdated(mPositionInList, mPosition, mIssue.getLastIssueHash(), mNewCover,
                        mCoverBitmap, mIssue.getProdCode());
            }
            if (mDownloadProgressListener != null) {
                mDownloadProgressListener.onProgressFinished(mPosition, mIssue.getProdCode(), false, mIssue.getId());
            } else {
                mProgressDialog.dismiss();
            }
            // The issue is opened with the arguments captured in doInBackground, even when no new
            // version was stored. Any exception in these steps is only printed, so a throw here
            // skips the remaining steps.
            Common.processProduct(mContext, mIssue, mPdfPath, mPageToShow, mPreviewMode, mFtsResult, mTextQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateProgressbar( final int progress) {
        if (mDownloadProgressListener != null)
            mDownloadProgressListener.onProgressUpdate(mPosition, progress, mIssue.getProdCode(), mIssue.getId());
    }

    /**
     * Attachments and the issue record are saved first, then the product title, and then the
     * issue's full-text entries are removed. The flag is set last, so a throw midway leaves
     * mVersionUpdated false.
     */
    private void updateIssue(PDFController pdfController) {
        pdfController.manageDocumentsAttachments(mContext, mIssue);
        pdfController.updateIssue(mContext, mIssue);
        pdfController.updateIssuesProductTitle(mContext, mIssue.getProdTitle(), mIssue.getProdCode());
        FTSController.deleteFromFTS(mContext, mIssue.getId());
        mVersionUpdated = true;
    }
}
