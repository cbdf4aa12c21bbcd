package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.WebserviceController;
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
 * Fetches the tag list from the webservice and returns it to the listener on the UI thread. The
 * result is never null; on any failure it is an empty list.
 */
public class EdicolaTagsTask extends AsyncTask<String, Void, List<String>> {

    private OnEdicolaTagsTaskCompletedListener mListener;
    private WeakReference<Context> mContextWeakReference = null;

    public EdicolaTagsTask(Context c, OnEdicolaTagsTaskCompletedListener listener) {
        // Assign listener
        mListener = listener;
        // Reference to context
        mContextWeakReference = new WeakReference<>(c);
    }

    @Override
    protected List<String> doInBackground(String... strings) {
        // Get query string parameters and pass to WebserviceController for formatting
        Map<String, String> params = new HashMap<>();
        // API 21 and later send a BCP 47 tag such as "it-IT". Older versions send
        // Locale.toString(), such as "it_IT", so the server receives either separator.
        if (Build.VERSION.SDK_INT >= 21) {
            // toLanguageTag is available from API 21
            params.put("language", Locale.getDefault().toLanguageTag());
        } else {
            params.put("language", Locale.getDefault().toString());
        }
        params.put("user", DataHolder.mUser);
        params.put("plattform", Common.isTV(mContextWeakReference.get()) ? "AndroidTV" : "android");
        // Prepare URL for Tags
        String url = DataHolder.mBaseUrl + mContextWeakReference.get().getString(R.string.get_tags_api);
        // Call Webservice
        JSONObject tagsJson = WebserviceController.getNewInstance().callWebService(url, true, params);
        // Empty String List
        List<String> tagsList = new ArrayList<>();
        // A null response or a missing "tags" key throws inside this block. The list then stays
        // empty. optString never throws, so once the array is read, every element is added.
        try {
            // Get Tags Array
            JSONArray tagsArray = tagsJson.getJSONArray("tags");
            // Cycle through tags in array
            for (int i = 0; i < tagsArray.length(); i++) {
                // Add to tags list
                tagsList.add(tagsArray.optString(i));
            }
        } catch (Exception e) {
            // If a problem occurs just print exception trace on console
            e.printStackTrace();
        }
        // Always returns a list, possibly empty, never null.
        return tagsList;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        // Call listener
        mListener.onEdicolaTagsTaskCompleted(result);
    }

    /**
     * Called on the UI thread with the list built in doInBackground.
     */
    public interface OnEdicolaTagsTaskCompletedListener {
        void onEdicolaTagsTaskCompleted(List<String> tagsList);
    }
}
