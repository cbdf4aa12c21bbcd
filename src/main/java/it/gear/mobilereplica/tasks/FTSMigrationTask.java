package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.FTSController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.model.Issue;

import java.lang.ref.WeakReference;

/**
 * Shows a non-cancellable dialog, rebuilds the FTS table, then re-extracts FTS data for every
 * stored issue.
 */
public class FTSMigrationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Progress Dialog to show when activity is loading data
     */
    private ProgressDialog mProgressDialog;

    /**
     * Reference to Context
     */
    private WeakReference<Context> mWeakContext = null;

    /**
     * Parametrized Constructor. Assigns context to member.
     *
     * @param c {@link Context} to assign
     */
    public FTSMigrationTask(Context c) {
        // Store WeakReference to Context
        mWeakContext = new WeakReference<Context>(c);
    }

    /**
     * Method to manage operations before task is executed.
     * Show a Progress to user to wait
     */
    @Override
    protected void onPreExecute() {
        // Assign context from WeakReference
        Context c = mWeakContext.get();
        // If context is still referenced in RAM
        if (c != null) {
            // Try to show a Progress
            try {
                // Instantiate a new Progress Dialog
                mProgressDialog = new ProgressDialog(c);
                // Set Dialog's message
                mProgressDialog.setMessage(c.getString(R.string.data_update_message));
                // Set dialog as non cancellable by user
                mProgressDialog.setCancelable(false);
                // Set it as indeterminate
                mProgressDialog.setIndeterminate(true);
                // Show Progress to wait for it finished
                mProgressDialog.show();
            } catch (Exception e) {
                // Any failure while creating or showing the dialog is ignored, and the message is
                // discarded, so nothing is logged. mProgressDialog may then exist without being
                // shown.
                e.getMessage();
            }
        }
    }

    /**
     * Populate FTS Table.
     * <p>
     * First upgrade FTS Table, then extract FTS data of every stored Issue
     *
     * @param paramsVoid used parameters
     * @return Called method returns void
     */
    @Override
    protected Void doInBackground(Void... paramsVoid) {

        // If the context has been collected, nothing is migrated, but onPostExecute still
        // dismisses the dialog.
        Context c = mWeakContext.get();
        if (c == null) {
            return null;
        }
        // Upgrade FTS Table
        FTSController.upgradeFTSTable(c);

        Issue[] issues = PDFController.getInstance().getAllIssues(c);
        Issue issue;
        // A null issues array is treated the same as an empty one.
        for (int i = 0; issues != null && i < issues.length; i++) {
            issue = issues[i];
            FTSController.extractIssueFTS(c, issue.getPdfFileName(), issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.getTags(), issue.isOnlyShop(), issue.isReserved());
        }
        return null;
    }

    /**
     * Override onPostExecute
     *
     * @param unused resulting Object to ignore
     */
    @Override
    protected void onPostExecute(Void unused) {
        // If Progress Dialog exists
        if (mProgressDialog != null) {
            // Dismiss it
            mProgressDialog.dismiss();
        }
    }
}
