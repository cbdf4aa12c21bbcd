/*
 * Prepares and sends a PDF, or parts of it, by mail in the background behind a progress dialog.
 * When the whole document is shared, a share link is fetched first and passed to the mail step;
 * otherwise the link stays empty. An empty result string from either step means failure, and the
 * error dialog shown depends on the mode. Error dialogs are posted to the supplied Handler, so
 * they run on that handler's thread.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

public class SendByMailTask extends AsyncTask<String, Void, String>
{
    private ProgressDialog progressDialog;
    private Context context;
    private String pdfName;
    private String subject;
    private int option;
    private Handler handler;
    private boolean mAllDocument;

    public SendByMailTask(Context context, String pdfpath, String subject, int option, Handler handler, boolean showAll) {
        this.context = context;
        this.pdfName = pdfpath;
        this.subject = subject;
        this.option = option;
        this.handler = handler;
        this.mAllDocument = showAll;
    }

    @Override
    protected void onPreExecute() {
        try {
            // Whole-document mode shows a loading message; partial mode shows an
            // attachment-preparation message.
            String loadingMgs = mAllDocument ? context.getString(R.string.loading_wait_message)
                    : context.getString(R.string.prepare_attachments_waiting_message);
            progressDialog = ProgressDialog.show(context, "",
                    loadingMgs, true);
        } catch (Throwable e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
                }
            });
        }
    }

    @Override
    protected String doInBackground(String... params) {
        PDFController pdfController = PDFController.getInstance();
        String link = "";

        // A share link is only needed when the whole document is shared
        if (mAllDocument) {
            // params[0] to params[2] are read only in this mode. An empty link returns at once, so
            // sendByMail is skipped.
            link = pdfController.retrieveShareLink(this.context, params[0], params[1], params[2]);
            if (link.equals(""))
                return link;
        }

        return pdfController.sendByMail(context, pdfName, subject, option, handler, link);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            progressDialog.dismiss();
            // An empty result is read as a missing share URL in whole-document mode and as having
            // no bookmarks in the other mode.
            if (result.equals("")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = mAllDocument ? context.getString(R.string.file_share_url_error)
                                : context.getString(R.string.no_bookmarks_message);
                        new MobileReplicaDialog(context, msg).show();
                    }
                });
            }
        } catch (Throwable e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!((Activity) context).isFinishing())
                        new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
                }
            });
        }
    }
}
