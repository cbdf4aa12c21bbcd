/*
 * Fetches the second-level issues of a product and gives the listener that list without the issue
 * whose id equals id. doInBackground refreshes an expired session and returns "Error" on wrong
 * password, cancellation or no connection; otherwise it returns the controller result, where an
 * empty string means success. onPostExecute then reads the issues from DataHolder.issues, filters
 * them and passes them on, or clears DataHolder.hasRelatedIssueFromLv2 on failure.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class LoadRelatedIssueTask extends AsyncTask<String, Void, String> {

    /**
     * Held as a strong reference for the whole life of the task.
     */
    private Context context;
    private Product product;
    private Callbacks.UpdateRelatedIssue listener;
    // issue to be exluded from the list
    private String id;

    public LoadRelatedIssueTask(Context context, Product product, Callbacks.UpdateRelatedIssue listener, String id) {
        this.context = context;
        this.product = product;
        this.listener = listener;
        this.id = id;
    }

    @Override
    protected String doInBackground(String... params) {
        // userData[1] is the stored password, used to log in again when the session key has
        // expired.
        String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
        if (MobileReplicaController.getNewInstance().isSessionKeyExpired(context, DataHolder.mUser)) {
            MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, userData[1]);
        }

        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
            return "Error";
        } else if (isCancelled()) {
            return "Error";
        } else if (!SettingsController.isOnline(context)) {
            return "Error";
        }

        return MobileReplicaController.getNewInstance().getEdicolaLevel2Issues(context, product);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result.equals("")) {
                // j counts the kept issues and is also the next write position in the new array.
                int j = 0;
                if (DataHolder.issues != null && DataHolder.issues.length > 0) {
                    // Sized for every issue; the unused tail is cut off by copyOf, so issues a,b,c
                    // with id "b" give a,c,null, j=2, and the list [a,c].
                    Issue[] newRelatedIssueArray = new Issue[DataHolder.issues.length];
                    for (int i = 0; i < DataHolder.issues.length; i++) {
                        // A null id excludes nothing, since equals(null) is false for every issue
                        // id.
                        if (!DataHolder.issues[i].getId().equals(id)) {
                            newRelatedIssueArray[j] = DataHolder.issues[i];
                            j++;
                        }
                    }
                    // The listener is called only when DataHolder.issues holds at least one issue,
                    // so an empty or null array gives no callback.
                    if (listener != null) {
                        listener.onUpdateRelatedList(Arrays.asList(Arrays.copyOf(newRelatedIssueArray, j)));
                    }
                }
            } else {
                // Any non-empty result, "Error" or a server message, clears the flag.
                DataHolder.hasRelatedIssueFromLv2 = false;
            }
        } catch (Throwable throwable) {
            throwable.getStackTrace();
        }

    }
}
