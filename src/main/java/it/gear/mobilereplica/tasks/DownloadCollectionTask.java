/*
 * Downloads every issue of one product in the background. It fetches the issue list and stores
 * each issue. For each issue PDFController does not yet know, it downloads the cover and, when the
 * issue has a PDF, the PDF, its attachments and the full-text index. Progress is published per
 * issue, a short wake lock is taken before starting, and the result string is null on success or
 * an error message otherwise. onPostExecute turns that result into a finished or aborted listener
 * call, passing the hashes of issues left without a PDF and whether an expired user stopped the
 * run.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.PowerManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadCollectionTask extends AsyncTask<Object, Integer, String> {

    /**
     * Taken from the product at construction and used to identify the collection in every listener
     * callback.
     */
    private String mCollectionHash;
    private WeakReference<Context> mWeakContext;
    private DownloadCollectionListener mCollectionListener;

	/**
	 * Holds hashes of issues that need a PDF but did not get one; streamed and web-app issues are
	 * never added.
	 */
	private ArrayList<String> mIssuesNotDownloaded;
    private Product mProduct;
    private PowerManager.WakeLock mWakeLock;

	/**
	 * Set when a reserved issue meets an expired user; the run then returns null, so it is
	 * reported as finished rather than aborted.
	 */
	private boolean mUserIsExpired = false;
	
	public interface DownloadCollectionListener {
		public void onCollectionDownloadTaskFinished(final String collectionHash, final ArrayList<String> issuesNotDownloaded, final boolean userIsExpired);

		public void onCollectionDownloadTaskAborted(final String collectionHash, final String messageErr);

		/**
		 * progress is a percentage from 0 to 100, and issueNumber counts from 1 up to totIssues.
		 */
		public void onCollectionDownloadProgressUpdate(final String collectionHash, final int progress, 
		        final int issueNumber, final int totIssues);
    }
	
	public DownloadCollectionTask(Context context, Product product) {
		mWeakContext = new WeakReference<Context>(context);
		mProduct = product;
		mCollectionHash = mProduct.getHash();
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        PowerManager pm = (PowerManager) mWeakContext.get().getSystemService(Context.POWER_SERVICE);
        if(pm != null){
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            if(mWakeLock != null){
                // The 5000 ms timeout makes the lock drop on its own after five seconds, which is
                // why each release first checks isHeld.
                mWakeLock.acquire(5000);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
	protected String doInBackground(Object... params) {
		
		mIssuesNotDownloaded = new ArrayList<String>();
		
	    String urlToCall = mProduct.getIssuesUrl();
	    try {
            final JSONObject responseJsonObj;
            responseJsonObj = WebserviceController.getNewInstance().callWebService(DataHolder.mBaseUrl+urlToCall+"/sessionKey/"+(StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8")), true);

            // A null reply ends the run with the generic error message, which is routed to the
            // aborted callback.
            if(responseJsonObj == null){
                return mWeakContext.get().getString(R.string.operation_error);
            }

            // An error code that is absent or 0 means success; any other value goes to the error
            // branch.
            if(responseJsonObj.isNull(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) || responseJsonObj.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()) == 0){
                // Cancellation is checked only here, once, before the loop starts.
                if(isCancelled())
                    return null;

                int numIssues = responseJsonObj.optInt("issues_count");
                JSONArray jArray = responseJsonObj.optJSONArray("issues");

                // The loop is bounded by issues_count rather than the array length; a count larger
                // than the array makes getJSONObject throw, which ends the task with the generic
                // error.
                for(int j = 0; j < numIssues; j++) {
                    JSONObject jIssue = jArray.getJSONObject(j);
                    Issue issue = IssuesController.saveFromJsonIntoIssue(mWeakContext.get(), jIssue, mProduct.getProductCode(), mProduct.getProductTitle(), mProduct.getCrc());

                    // Aggiornamento a partire da un placeholder
                    if(issue != null){
                        // Placeholder issues have their full detail fetched before anything else
                        // uses them.
                        if(issue.getDetailStatus() == AbstractProduct.DetailStatus.PLACEHOLDER)
                            issue = MobileReplicaController.getNewInstance().getIssueDetail(mWeakContext.get(), issue);

                        // Se in mano ho un riservato e l'utente è scaduto non scarico più niente
                        if(issue.isReserved() && MobileReplicaController.isUserExpired(mWeakContext.get())) {
                            mUserIsExpired = true;
                            return null;
                        }

                        PDFController controller = PDFController.getInstance();
                        // Issues PDFController already knows are skipped but still count toward
                        // progress.
                        if(controller.getIssueInfo(mWeakContext.get(), issue.getId()) == null){
                            Bitmap bmp = MobileReplicaController.getNewInstance().downloadIssueCover(mWeakContext.get(), DataHolder.mBaseUrl + issue.getImageUrl(), issue.getLastIssueHash());
                            boolean downloaded = false;
                            if(bmp != null){
                                issue.setCover(Common.convertBitmapToByteArray(mWeakContext.get(), bmp));
                                // A positive pdfSize means the issue is stored only after the
                                // download returns "DONE"; otherwise only stream-mode or web-app
                                // issues are stored, without a PDF.
                                if(issue.getPdfSize()> 0) {
                                    if (controller.downloadPDF(mWeakContext.get(), issue.getPdfUrl(), issue.getPdfFileName(), issue.getPdfSize(), null, null).equals("DONE")) {
                                        downloaded = true;
                                        controller.manageDocumentsAttachments(mWeakContext.get(), issue);
                                        controller.insertIssue(mWeakContext.get(), issue);
                                        FTSController.extractIssueFTS(mWeakContext.get(), issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.getTags(),issue.isOnlyShop(),issue.isReserved());
                                    }

                                } else {
                                    if(MRConstants.STREAM_MODE.contains(issue.getRenderStyle()) || issue.getRenderStyle() == MRConstants.RenderStyle.WEBAPP){
                                        controller.insertIssue(mWeakContext.get(), issue);
                                    }
                                }
                            }

                            // A failed cover download leaves downloaded false, so a PDF issue
                            // without a cover is also listed as not downloaded.
                            if(!downloaded && !MRConstants.STREAM_MODE.contains(issue.getRenderStyle()) && issue.getRenderStyle() != MRConstants.RenderStyle.WEBAPP){
                                mIssuesNotDownloaded.add(issue.getLastIssueHash());
                            }
                        }
                    }
                    // The float division comes before the cast, e.g. j=2 and numIssues=8 give
                    // 3/8*100 = 37.5, which becomes 37; with zero issues the loop never runs.
                    int progressIndicator = (int) ((float)(j+1) / numIssues * 100);
                    publishProgress(progressIndicator, j+1, numIssues);
                }
            }else{
                // getErrorDescr maps the code to a string resource id, or to -1, in which case the
                // server's own description text is returned.
                int errorCode = Common.getErrorDescr(responseJsonObj.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString()));
                if(errorCode == -1)
                    return responseJsonObj.optString(MRConstants.JsonErrorKeys.ERROR_DESCRIPTION.toString());
                else
                    return mWeakContext.get().getString(errorCode);
            }
        } catch (Exception e) {
            // Any exception becomes the generic error message and reaches the aborted callback.
            return mWeakContext.get().getString(R.string.operation_error);
        }
        return null;
    }

    @Override
	protected void onCancelled() {
		super.onCancelled();
		// After cancellation, AsyncTask calls onCancelled instead of onPostExecute, so the lock
		// must be released here too.
		if(mWakeLock.isHeld())
		    mWakeLock.release();
	}
	
	@Override
	protected void onPostExecute(String result) {
        if(mWakeLock.isHeld()){
            mWakeLock.release();
        }
		// A null result means finished, including the expired-user stop; a non-null result is the
		// abort message.
		if(result == null){
			if(mCollectionListener != null)
				mCollectionListener.onCollectionDownloadTaskFinished(mCollectionHash, mIssuesNotDownloaded, mUserIsExpired);
		}else{
			if(mCollectionListener != null)
				mCollectionListener.onCollectionDownloadTaskAborted(mCollectionHash, result);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(mCollectionListener != null)
			mCollectionListener.onCollectionDownloadProgressUpdate(mCollectionHash, values[0], values[1], values[2]);
	}

	public String getCollectionHash() {
		return mCollectionHash;
	}
	
	public void setCollectionListener(DownloadCollectionListener listener) {
		mCollectionListener = listener;
	}
}
