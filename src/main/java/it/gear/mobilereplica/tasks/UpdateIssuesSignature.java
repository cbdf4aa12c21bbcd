/*
 * Refreshes the stored signature and async key of each downloaded issue in the background, but
 * only when the force_update_documents_signature resource flag is true. Issues whose render style
 * is in STREAM_MODE or is WEBAPP are skipped. For each remaining issue, PDFController supplies new
 * signature data, which is saved on the issue through updateIssue. The new async key and a derived
 * half-term are then mirrored into the default shared preferences, keyed by the issue SKU.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.MRConstants;

public class UpdateIssuesSignature extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        // The Context must be passed as the first execute argument; no other parameter is read.
        Context context = ((Context) params[0]);
        if (context != null) {
            if (context.getResources().getBoolean(R.bool.force_update_documents_signature)) {
                PDFController controller = PDFController.getInstance();
                Issue[] allIssues = controller.getAllIssues(context);
                if (allIssues != null) {
                    for (Issue issue : allIssues) {
                        if (!MRConstants.STREAM_MODE.contains(issue.getRenderStyle()) && issue.getRenderStyle() != MRConstants.RenderStyle.WEBAPP) {
                            // Element 0 is the new signature and element 1 the async key as
                            // decimal text, which Long.parseLong requires; a null result leaves
                            // the issue untouched.
                            String[] singatureData = controller.updateIssueSignature(context, issue.getSku());
                            if (singatureData != null) {
                                issue.setSignature(singatureData[0]);                               
                                issue.setAsyncKeyData(Long.parseLong(singatureData[1]));
                                controller.updateIssue(context, issue);
                                // update halfTime signature and async key
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                boolean updateHalfTime = false;
                                // Preferences are rewritten only when nothing is stored for this
                                // SKU or the stored key is lower than the new one, so an equal or
                                // newer saved key is kept.
                                if (prefs.getString(issue.getSku(), null) != null) {
                                    long asyncKey = Long.parseLong(prefs.getString(issue.getSku(), null));
                                    if (asyncKey < issue.getAsyncKeyData())
                                        updateHalfTime = true;
                                } else {
                                    updateHalfTime = true;
                                }
                                if (updateHalfTime) {
                                    // ..retrieve and save the half term of the
                                    // signature
                                    SharedPreferences.Editor ed = prefs.edit();
                                    ed.remove(issue.getSku());
                                    ed.remove(issue.getSku() + "half");
                                    ed.putString(issue.getSku(), String.valueOf(issue.getAsyncKeyData()));
                                    // The half-term is half the time from now until the async key,
                                    // using long integer division. With key 10000 and current time
                                    // 4000 the stored value is 6000/2 = 3000; a key already past
                                    // gives a negative value, such as (1000 - 4000)/2 = -1500.
                                    ed.putString(issue.getSku() + "half", "" + (issue.getAsyncKeyData() - System.currentTimeMillis()) / 2);
                                    // commit writes synchronously, here on the task's background
                                    // thread.
                                    ed.commit();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
