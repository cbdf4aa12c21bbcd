/*
 * Holds listener interfaces shared across screens, plus static slots that let code with no
 * reference to a screen reach the current one. Each slot keeps at most one listener, and a new set
 * call replaces the old one. Each dispatch method does nothing, or returns false, while its slot
 * is null. The remaining interfaces only declare contracts, and this class keeps no instance of
 * them.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.radaee.view.PDFLayout;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.model.PDFSearchResult;
import it.gear.mobilereplica.tasks.DownloadPdfTask;

import java.util.List;

public final class Callbacks {

    /**
     * Listener for detection of QR-Code.
     */

    public interface QRCodeDetector {
        void onQRCodeDetected(String qrCode);
    }

    /**
     * Only the most recently set detector receives QR codes; setting null turns delivery off.
     */
    private static QRCodeDetector sQrCodeDetector;

    public static void setQRCodeDetectorListener(QRCodeDetector detector) {
        sQrCodeDetector = detector;
    }

    public static void onQRCodeDetected(String qrCode) {
        if (sQrCodeDetector != null) {
            sQrCodeDetector.onQRCodeDetected(qrCode);
        }
    }


    /**
     * Listener to keep track of the state of the PDF viewer
     */

    public interface PDFViewerListener {

        boolean isShowCaseActive();

        void onSearchResultItemSelected(PDFSearchResult pdfSearchResult);

        void bringThumbViewToFront();

        void hideThumbView();

        boolean onDoubleTap(PDFLayout layout, float x, float y);

        boolean checkCameraPermission();
    }

    /**
     * A single PDF viewer listener; all six viewer dispatch methods below go through it.
     */
    private static PDFViewerListener mViewerListener;

    public static void setPDFViewerListener(PDFViewerListener pdfViewerListener) {
        mViewerListener = pdfViewerListener;
    }

    public static void hideThumbView() {
        if (mViewerListener != null) {
            mViewerListener.hideThumbView();
        }
    }

    public static void bringThumbViewToFront() {
        if (mViewerListener != null) {
            mViewerListener.bringThumbViewToFront();
        }
    }

    public static boolean onDoubleTap(PDFLayout layout, float x, float y) {
        if (mViewerListener != null) {
            return mViewerListener.onDoubleTap(layout, x, y);
        }
        // Without a listener the double tap is reported as not handled.
        return false;
    }

    public static void onSearchResultItemSelected(PDFSearchResult result) {
        if (mViewerListener != null) {
            mViewerListener.onSearchResultItemSelected(result);
        }
    }

    public static boolean isShowCaseActive() {
        // Reports false when no viewer is registered, so show-case mode counts as inactive.
        return mViewerListener != null && mViewerListener.isShowCaseActive();
    }

    public static boolean checkCameraPermission() {
        // Without a viewer listener camera permission counts as not granted.
        return mViewerListener != null && mViewerListener.checkCameraPermission();
    }

    public interface DownloadBackgroundImageListener {
        void onBackgroundImageDownload(Bitmap bitmap);

        void onBackgroundImageFailure(String error);

    }

    public interface EdicolaFTSResultListener{
        void onFTSResultReceived(List<Issue> data);
    }


    public interface DownloadProgressListener {
        void onProgressUpdate(int current, int total, String error, String prodCode);

        void onProgressFinished(int issueID, String totalDownloaded, boolean result, String code);

    }

    /**
     * Purchased Data Listener
     */

    public interface PurchasedDataUpdateListener {
        void onPurchasedDataUpdated(boolean result);
    }

    /**
     * Issue Update Listener
     */

    public interface IssueVersionUpdateListener {
        /**
         * Carries a version, product id, optional error and optional raw data and bitmap for an
         * updated issue.
         */
        void onIssueVersionUpdated(int version, int prodID, String error, byte[] byteData, Bitmap bitmap, String prodCode);
    }

    public interface TaskUpdateListener {
        /**
         * The boolean result is returned to the caller that reports progress; this class does not
         * interpret it.
         */
        boolean onProgressUpdate(int progress, int code);
    }


    /**
     * Notifies a change in the Data or UI status.
     */

    public interface FragmentListener {
        void notifyDataChanged();
    }

    /**
     * Two separate slots let a list screen and a details screen both receive the same
     * notification.
     */
    private static FragmentListener mFragmentListener;
    private static FragmentListener mDetailsFragmentListener;

    public static void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    public static void setDetailsFragmentListener(FragmentListener fragmentListener) {
        mDetailsFragmentListener = fragmentListener;
    }

    /**
     * Notifies the main fragment first, then the details fragment; either may be missing.
     */
    public static void notifyFragment() {

        if (mFragmentListener != null) {
            mFragmentListener.notifyDataChanged();
        }

        if(mDetailsFragmentListener != null){
            mDetailsFragmentListener.notifyDataChanged();
        }
    }


    public interface EdicolaListener{
        void onEdicolaLoaded();

        void onRefreshEdicola(boolean fromPositive, String message);

        void processIssue(Issue item, boolean fromAddToLibary, int value, View view);

        void onDownloadFinishedSuccessfully(int prodCRC, int prodvers, String fileName, String error);

        void removeDownloadTask(int code, String filePath, String codeError, DownloadPdfTask task);

        void showErrorInEdicola(String error, boolean updateMenu);

        void onIssueInfoLoaded(Issue itemDetail, int numcopieseparti, boolean fromSource, View view, int radioButtonCheckedId);
    }

    /**
     * Notifies the logged in status of the user
     */

    public interface LoginStatusListener {
        void onLoginStatusChangedListener(boolean result);
    }

    /**
     * Callback to close the activity
     */

    public interface ICloseActivityCallback {
        void onCloseActivity();
    }

    /**
     * Callback for the user click on one of the items in Bookmarks/Notes list
     */

    public interface IBookmarksNotesCallback {
        void onBookmarksNotesItemSelected(int type, int page);
    }

    public interface IVerifyLoginCallback {
        void onLoginVerified(int result, String message);
    }

    /**
     * Only one dialog listener is kept, so a new dialog's setter replaces the previous handler.
     */
    private static DialogListener mDialogListener;

    public interface DialogListener {
        void onPositive();
        void onNegative();
    }

    public static void setDialogListener(DialogListener dialogListener) {
        mDialogListener = dialogListener;
    }

    public static void onDialogPositiveAction() {
        if (mDialogListener != null) {
            mDialogListener.onPositive();
        }
    }

    public static void onDialogNegativeAction() {
        if (mDialogListener != null) {
            mDialogListener.onNegative();
        }
    }

    public interface FragmentNavigationListener{
        void onGoToLibrarySection(String libraryPrincipalDrawerItem);
    }

    public interface OnDownloadAllNewsListener{
        void onUnreadNewsReceived(List<News> newsList);
        void onDisabledNewsReceived(List<News> newsList);
    }

    public interface EventListener{
        void onSucess(Object data);
        void onError(String error);
    }

    /**
     * Receives URL changes from a web view along with the context it runs in.
     */
    private static WebViewListener sWebViewCallback;

    public interface WebViewListener{
        void onUrlChanged(Context context, String currentUrl);
    }

    public static void setWebViewCallback(WebViewListener listener){
        sWebViewCallback = listener;
    }

    public static void onWebViewUrlChanged(Context context, String currentUrl){
        if(sWebViewCallback != null){
            sWebViewCallback.onUrlChanged(context, currentUrl);
        }
    }




    /**
     * RELATED ISSUES CALLBACKS
     */

    public interface UpdateRelatedIssue{
        void onUpdateRelatedList(List<Issue> renewedList);
    }


    /**
     * AUTOMATIC DOWNLOAD ALL ISSUES
     */

    public interface AutomaticDownloadListener{
        /**
         * Gets current and total counts during automatic download of all issues.
         */
        boolean onProgressUpdate(int current, int total);
    }


}
