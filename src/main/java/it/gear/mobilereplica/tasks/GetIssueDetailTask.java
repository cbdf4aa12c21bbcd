package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Fetches the detail for one product hash, saves it to the database, and passes the saved Issue to
 * the listener. The listener receives null if any step fails.
 */
public class GetIssueDetailTask extends AsyncTask<Void, Void, Void> {

    /**
     * Product hashcode to fetch
     */
    private String mHashCode;

    /**
     * Reference to Context
     */
    private WeakReference<Context> mContextWeakReference = null;

    /**
     * Reference to OnGetIssueDetailTaskListener
     */
    private OnGetIssueDetailTaskListener mOnGetIssueDetailTaskListener = null;

    /**
     * Product fetched
     */
    private Issue mIssue;

    /**
     * Parametrized Constructor.
     *
     * @param c            Context associated to AsyncTask
     * @param listener     OnGetIssueDetailTaskListener callback listener
     * @param productCode Product hashcode to fetch
     */
    public GetIssueDetailTask(Context c, OnGetIssueDetailTaskListener listener, String productCode) {
        // Reference to context
        mContextWeakReference = new WeakReference<>(c);
        // Product hashcode
        mHashCode = productCode;
        // Instance of OnGetIssueDetailTaskListener
        mOnGetIssueDetailTaskListener = listener;
    }

    /**
     * Perform background Get product detail and store it into DB
     *
     * @param params No parameter is used
     * @return nothing to return
     */
    @Override
    protected Void doInBackground(Void... params) {
        // The literal text "null" is sent when there is no session key.
        String sessionKey = "null";
        // The timestamp is sent in seconds. Locale.getDefault() is formatted through toString(),
        // for example "it_IT". The session key is URL-encoded so that characters such as '+', '/'
        // and '=' survive in the query string.
        try {
            // Prepare URL
            String url = DataHolder.mBaseUrl + mContextWeakReference.get().getString(R.string.get_detail_api,
                    DataHolder.mAppId,
                    DataHolder.mUser,
                    mHashCode,
                    Common.getDeviceUniqueId(mContextWeakReference.get()),
                    String.valueOf(System.currentTimeMillis() / 1000),
                    mContextWeakReference.get().getPackageManager().getPackageInfo(mContextWeakReference.get().getPackageName(), 0).versionName,
                    LanguageController.getSavedLanguage(mContextWeakReference.get()),
                    Locale.getDefault(),
                    Common.isTV(mContextWeakReference.get()) ? "AndroidTV":"android",
                    "null",
                    "1", "-1", "-1", "1",
                    !StringUtils.isEmpty(DataHolder.mSessionKey) ? URLEncoder.encode(DataHolder.mSessionKey, "utf-8") : sessionKey);
            // Call API
            JSONObject issuesArrayObject = WebserviceController.getNewInstance().callWebService(url, false);
            // Only the first issue is used. An empty array throws here, and mIssue stays null.
            JSONObject issueObject = issuesArrayObject.getJSONArray("issues").getJSONObject(0);
            // Manage Product hashcode, title and crc properties
            String prodCode = issueObject.getString("prod_code");
            String prodTitle = issueObject.getString("prod_title");
            // getString throws on a missing key, which aborts the save before anything is written.
            String prodCrc = issueObject.getString("prod_crc");
            // Parse JSON and save it to DB
            mIssue = IssuesController.saveFromJsonIntoIssue(mContextWeakReference.get(), issueObject, prodCode, prodTitle, prodCrc);
        } catch (Exception e) {
            // Every failure ends here and leaves mIssue null for the listener.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Override onPostExecute
     *
     * @param v unused resulting Object to ignore
     */
    @Override
    protected void onPostExecute(Void v) {
        // Call the listener to notify task is over
        mOnGetIssueDetailTaskListener.onGetIssueDetailTaskCompleted(mIssue);
    }

    /**
     * Interface to be implemented by given Activity to listen to task
     *
     */
    public interface OnGetIssueDetailTaskListener {
        /**
         * Return request result
         * @param issue Product fetched
         */
        void onGetIssueDetailTaskCompleted(Issue issue);
    }
}
