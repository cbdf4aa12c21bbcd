/*
 * Loads the second-level issue list for one product in the background, then shows it in the given
 * EdicolaFragment or, when no fragment is given, opens TVSecondLevelActivity. The constructor
 * stores the product in DataHolder.sSecondLevelProduct and builds a progress dialog that can be
 * cancelled only when cancellable is true. onPreExecute shows that dialog, starts or clears the
 * folder background image and stops the task when offline. doInBackground refreshes an expired
 * session before asking MobileReplicaController for the issues. onPostExecute treats an empty
 * string as success and any other text as a message to show, and connectivityDialogShown stops a
 * second connectivity dialog.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.mobile.fragments.EdicolaFragment;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.activities.TVSecondLevelActivity;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class LoadEdicolaLevel2Task extends AsyncTask<String, Void, String> {

    /**
     * Held weakly, so each callback reads it again and does nothing when the context has been
     * collected.
     */
    private WeakReference<Context> mWeakContext;
    /**
     * A null fragment selects the TV path in onPostExecute, which starts TVSecondLevelActivity
     * instead of refreshing a fragment.
     */
    private EdicolaFragment edicola;
    private Product product;
    private ProgressDialog progressDialog;
    /**
     * Set when the offline dialog has already been shown, so onPostExecute returns without showing
     * another one.
     */
    private boolean connectivityDialogShown;

    public LoadEdicolaLevel2Task(Context context, Product product, EdicolaFragment edicola, final boolean cancellable) {
        this.product = product;
        this.edicola = edicola;
        this.mWeakContext = new WeakReference<>(context);
        // Published to shared state as soon as the task is built, before it runs and whether or
        // not it is later cancelled.
        DataHolder.sSecondLevelProduct = product;
        connectivityDialogShown = false;
        // Back press is swallowed completely when not cancellable, because super.onBackPressed is
        // only reached inside the branch.
        progressDialog = new ProgressDialog(context) {
            @Override
            public void onBackPressed() {
                if (cancellable) {
                    cancelTask();
                    super.onBackPressed();
                }
            }
        };
        progressDialog.setCanceledOnTouchOutside(cancellable);
        // Also fires on an outside-touch cancel, so both ways of dismissing the dialog cancel the
        // task under the same flag.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancellable) {
                    cancelTask();
                }
            }
        });
    }

    @Override
    protected void onPreExecute() {
        final Context context = mWeakContext.get();

        if (context != null) {
            try {
                progressDialog.setMessage(context.getString(R.string.loading_wait_message));
                progressDialog.setIndeterminate(true);
                // The dialog is marked cancelable, but back presses still go through the
                // overridden onBackPressed, so a non-cancellable task ignores back.
                progressDialog.setCancelable(true);
                progressDialog.show();

                // The image download runs on the thread pool beside this task; with no URL, any
                // cached image at filesDir/<hash>_background (for hash "abc", the file
                // abc_background) is deleted so an old background is not reused.
                if (StringUtils.isNotEmpty(product.getFolderBackgroundUrl())) {
                    new DownloadBackgroundImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, product.getFolderBackgroundUrl(), product.getHash() + "_background", edicola, product.getFolderBackgroundColor());
                } else {
                    File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + product.getHash() + "_background");
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }

                // Offline: the progress dialog is closed, the task is cancelled and the flag is
                // set before the error dialog is shown.
                if (!SettingsController.isOnline(context)) {
                    progressDialog.dismiss();
                    cancelTask();
                    connectivityDialogShown = true;
                    new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
                }
            } catch (Throwable e) {
                // A failure while preparing only shows the generic error; the task itself is not
                // cancelled here.
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    @Override
    protected String doInBackground(final String... params) {
        final Context context = mWeakContext.get();

        if (context != null) {
            // userData[1] is the stored password, used to log in again when the session key has
            // expired.
            final String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
            if (MobileReplicaController.getNewInstance().isSessionKeyExpired(context, DataHolder.mUser)) {
                MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, userData[1]);
            }

            // verifyLogin can set mWrongPasswordDetected; the non-empty "Error" makes
            // onPostExecute take its failure branch, where this flag opens the password dialog.
            if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
                return "Error";
            } else if (isCancelled()) {
                return "Error";
            }
            // An empty string means the issues were loaded; any other string is an error text that
            // onPostExecute shows as is.
            return MobileReplicaController.getNewInstance().getEdicolaLevel2Issues(context, product);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {
        final Context context = mWeakContext.get();
        if (context == null) {
            return;
        }
        try {
            if (connectivityDialogShown || isCancelled()) {
                // the connectivity dialog is already shown and the task should not
                // continue
                return;
            }
            // Checked again because the connection can drop while the fetch is running.
            if (!SettingsController.isOnline(context)) {
                connectivityDialogShown = true;
                progressDialog.dismiss();
                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
                return;
            }

            if (!result.equals("")) {
                progressDialog.dismiss();
                if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
                    // Confirming the password starts a fresh task for the same product and
                    // fragment that cannot be cancelled; cancelling does nothing.
                    LoginDialog.showPasswordDialog(context, DataHolder.mUser, new LoginDialog.PasswordChangeListener() {

                        @Override
                        public void onConfirmListener() {
                            new LoadEdicolaLevel2Task(context, product, edicola, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onCancelListener() {
                        }
                    });
                } else {
                    new MobileReplicaDialog(context, result).show();
                }
            } else {
                // On success the fragment is refreshed; without a fragment the TV screen opens
                // only if DataHolder.issues is not empty, and the cast requires a FragmentActivity
                // context.
                if (edicola != null) {
                    edicola.updateDetailDataToShow();
                } else if (DataHolder.issues != null && DataHolder.issues.length > 0) {
                    // Launch Activity in TV
                    context.startActivity(new Intent(context, TVSecondLevelActivity.class),
                            ActivityOptionsCompat.makeSceneTransitionAnimation((FragmentActivity) context).toBundle());

                }
                // Dismissed after the navigation step, so the progress stays visible while the
                // next screen starts.
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            progressDialog.dismiss();
            // The cast assumes the context is an Activity; no dialog is shown over a finishing
            // one.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    private void cancelTask() {
        // cancel(true) may interrupt the background thread while it is running.
        cancel(true);
    }
}
