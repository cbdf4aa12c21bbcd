package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Computes the login hash as md5(clear password + user token) after fetching the token for the
 * user name.
 */
public class GetHashedPasswordTask extends AsyncTask<Void, Void, String> {

    private WeakReference<Context> mContextWeakReference = null;
    private String mUsername;
    private String mClearPassword;
    private GetHashedPasswordListener mListener;

    public GetHashedPasswordTask(Context c, String username, String clearPassword, GetHashedPasswordListener listener) {
        // Reference to context
        mContextWeakReference = new WeakReference<>(c);
        mUsername = username;
        mClearPassword = clearPassword;
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Prepare URL
        String url = DataHolder.mBaseUrl + mContextWeakReference.get().getString(R.string.user_token_api, mUsername);
        // Call Webservice to get Token
        JSONObject userJson = WebserviceController.getNewInstance().callWebService(url, true);
        // A null response yields an empty string, never null.
        if (userJson != null) {
            // Get User Token
            String mUserToken = userJson.optString("token", "KO");
            // Compute Hash: hash = md5(clear_pass + token)
            String hashString = Common.md5(mClearPassword + mUserToken);
            return hashString;
        }
        return "";
    }

    @Override
    protected void onPostExecute(String hash) {
        // The listener receives "" when the webservice returned nothing.
        mListener.OnGetHashedPasswordTaskFinished(hash);
    }

    /**
     * Interface to be implemented by given Activity to listen to task
     *
     */
    public interface GetHashedPasswordListener {
        /**
         * Get the hashed password value
         *
         * @param hashedPswd The hashed password
         */
        void OnGetHashedPasswordTaskFinished(String hashedPswd);
    }
}
