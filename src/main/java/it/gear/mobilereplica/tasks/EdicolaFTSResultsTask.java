package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a server-side full-text search and hands the matching issues to the listener. Page hits
 * replace the contents of FTSController.sFtsResult.
 */
public class EdicolaFTSResultsTask extends AsyncTask<Object, Void, Void> {

    private WeakReference<Context> mContextWeakReference;
    private List<Issue> mIssuesResultList;
    private List<FTS> mFtsResultList;
    private Callbacks.EdicolaFTSResultListener mListener;

    public EdicolaFTSResultsTask(Context context, Callbacks.EdicolaFTSResultListener listener) {
        mContextWeakReference = new WeakReference<>(context);
        this.mListener = listener;
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            String searchText = (String) params[0];
            List<String> tags = (List<String>) params[1];
            
            // For this app id the caller's tags are ignored and only the fixed tag is sent.
            if (DataHolder.mAppId.equals("it.gear.gkult.comet")) {
                tags = new ArrayList<>();
                tags.add(new String("search-as-text"));
            }

            JSONArray jsonTags = new JSONArray(tags);

            // NO_WRAP keeps each Base64 value on a single line with no trailing newline in the
            // form body.
            searchText = Base64.encodeToString(searchText.getBytes(), Base64.NO_WRAP);
            String tagsToSend = Base64.encodeToString(jsonTags.toString().getBytes(), Base64.NO_WRAP);
            String url = DataHolder.mBaseUrl + "searchFts";

            Map<String, String> bodyParams = new HashMap<String, String>();

            // toLanguageTag needs API 21. Older devices send toString instead, for example "it_IT"
            // rather than "it-IT" for Italian in Italy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bodyParams.put("language", Locale.getDefault().toLanguageTag());
            } else {
                bodyParams.put("language", Locale.getDefault().toString());
            }

            // The context is held only weakly. If it has been collected, the resulting exception
            // is caught and the result lists stay null or partly filled.
            bodyParams.put("lan", LanguageController.getSavedLanguage(mContextWeakReference.get()));
            bodyParams.put("text", searchText);
            bodyParams.put("tags", tagsToSend);
            bodyParams.put("user", DataHolder.mUser);
            bodyParams.put("plattform", (Common.isTV(mContextWeakReference.get())) ? "AndroidTV" : "android");
            bodyParams.put("deviceId", Common.getDeviceUniqueId(mContextWeakReference.get()));
            bodyParams.put("app_id", DataHolder.mAppId);
            bodyParams.put("version", mContextWeakReference.get().getPackageManager().getPackageInfo(mContextWeakReference.get().getPackageName(), 0)
                    .versionName);

            JSONObject responseObject = WebserviceController.getNewInstance().callWebService(url, true, bodyParams);

            mFtsResultList = new ArrayList<>();
            mIssuesResultList = new ArrayList<Issue>();
            JSONArray subscriptions = responseObject.getJSONArray("subscriptions");
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject jsonCurrentIssue = subscriptions.optJSONObject(i);
                Issue issue = IssuesController.saveFromJsonIntoIssue(mContextWeakReference.get(), jsonCurrentIssue, jsonCurrentIssue.optString
                                ("prod_code"), jsonCurrentIssue.optString("prod_title"),
                        jsonCurrentIssue.optString("prod_crc"));
                mIssuesResultList.add(issue);
            }

            JSONArray fts = responseObject.getJSONArray("fts");
            for (int i = 0; i < fts.length(); i++) {
                JSONObject jsonFTS = fts.optJSONObject(i);
                FTS fts1 = new FTS();
                fts1.setDocumentTitle(jsonFTS.optString("title"));
                // A missing "title", "page" or "hash" falls back to "" or 0. A missing "type" or
                // "count" throws, which ends parsing and keeps only the entries added before it.
                fts1.setPageIndex(jsonFTS.optInt("page"));
                fts1.setDocument(jsonFTS.optString("hash"));
                fts1.setType(jsonFTS.getString("type"));
                fts1.setSnippet("");
                fts1.setOccurrences(jsonFTS.getInt("count"));
                mFtsResultList.add(fts1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Previous results are cleared even when this search failed.
        FTSController.sFtsResult.clear();
        // the list stays null when the request failed before it was created
        if (mFtsResultList != null) {
            FTSController.sFtsResult.addAll(mFtsResultList);
        }
        // The listener may receive null if the request failed before the list was created, or a
        // partly filled list.
        mListener.onFTSResultReceived(mIssuesResultList);
    }

}
