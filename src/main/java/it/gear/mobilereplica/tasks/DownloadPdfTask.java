/*
 * Downloads an issue's PDF in the background and shows progress in a system notification and, when
 * one is given, a DownloadProgressListener. doInBackground fills in a missing cover, renews an
 * expired session, downloads the file and, for some modes, stores the attachments and the issue.
 * It returns an empty string on success and a message otherwise. onPostExecute removes the
 * notification, then shows an offline or error dialog, offers a password prompt that retries with
 * a new task, or starts text parsing and reports success through a listener or a broadcast. The
 * next notification id is kept in default SharedPreferences.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

public final class DownloadPdfTask extends AsyncTask<Void, String, String> {

    private Context context;
    private int notificationId;
    private Issue issue;
    private Notification.Builder mBuilder;
    private NotificationManager notificationManager;
    private int position;
    private int mDownloadMode;
    private Callbacks.EdicolaListener mEdicolaListener;
    private Callbacks.DownloadProgressListener downloadProgressListener;

    public DownloadPdfTask(Context context, Issue issue, int position, Callbacks.EdicolaListener listener,
                           Callbacks.DownloadProgressListener downloadProgressListener, int downloadMode) {
        this.context = context;
        this.issue = issue;
        this.position = position;
        this.mDownloadMode = downloadMode;
        this.mEdicolaListener = listener;
        this.downloadProgressListener = downloadProgressListener;

        // This task's notification uses the id read here; onPreExecute stores the value after it
        // for the next task.
        notificationId = PreferenceManager.getDefaultSharedPreferences(context).getInt("DR_NOTIFICATION_ID", 0);
    }

    @Override
    protected void onPreExecute() {
        Intent resultIntent = new Intent(context, MobileReplicaActivity.class);
        // CLEAR_TOP with SINGLE_TOP makes tapping the notification return to an existing
        // MobileReplicaActivity instead of stacking a new one. FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 with the latest extras.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new Notification.Builder(context);
        mBuilder.setTicker(context.getString(R.string.tv_download_text));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(context.getString(R.string.tv_download_text));
        mBuilder.setContentText(issue.getProdTitle() + " / " + issue.getIssueTitle());
        mBuilder.setSmallIcon(R.drawable.icon);
        // The bar is determinate with a maximum of 100, and onProgressUpdate moves it.
        mBuilder.setProgress(100, 0, false);
        mBuilder.setContentIntent(contentIntent);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, mBuilder.build());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Example: with a stored value of 4, this notification uses id 4 and the next task reads
        // 5. commit() writes synchronously.
        int currentNotificationId = notificationId + 1;
        editor.putInt("DR_NOTIFICATION_ID", currentNotificationId);
        editor.commit();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String result = "";
        try {
            // Only a missing cover is fetched, and an existing one is kept.
            if (issue.getCover() == null) {
                Bitmap coverBitmap = MobileReplicaController.getNewInstance().downloadIssueCover(context,
                        DataHolder.mBaseUrl + issue.getImageUrl(), issue.getLastIssueHash());
                if (coverBitmap != null) {
                    byte[] cover = Common.convertBitmapToByteArray(context, coverBitmap);
                    issue.setCover(cover);
                }
            }
            // A zero or negative size fails before any login check or PDF request.
            if (issue.getPdfSize() <= 0) {
                return context.getString(R.string.download_pdf_failure);
            }
            // When the session key has expired, data[1] is passed as the password. The login may
            // set DataHolder.mWrongPasswordDetected, which the next test reads.
            String[] data = MobileReplicaController.getNewInstance().getUserData(context);
            if (MobileReplicaController.getNewInstance().isSessionKeyExpired(context, DataHolder.mUser)) {
                MobileReplicaController.getNewInstance().verifyLogin(context, DataHolder.mUser, data[1]);
            }
            if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
                // "Error" is only a non-empty marker. onPostExecute detects this case from the
                // same DataHolder flags and shows the password dialog instead of this text.
                return "Error";
            }
            result = PDFController.getInstance().downloadPDF(context, issue.getPdfUrl(), issue.getPdfFileName(), issue
                    .getPdfSize(), this, null);
            if (result.equals("DONE")) {
                // Only modes 1 and 3 record the attachments and insert the issue. For mode 2,
                // onPostExecute hands the issue to processIssue instead.
                if (mDownloadMode == 1 || mDownloadMode == 3) {
                    PDFController.getInstance().manageDocumentsAttachments(context, issue);
                    PDFController.getInstance().insertIssue(context, issue);
                }
                // onPostExecute treats an empty string as success.
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty result, from an exception before the download or an empty reply, becomes the
        // generic failure text. If storing throws after a DONE download, "DONE" is returned, and
        // onPostExecute treats it as success too.
        return result.equals("") ? context.getString(R.string.download_pdf_failure) : result;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // progress[0] is the percentage string from updateNotificationProgress. Reposting with the
        // same id updates the notification in place.
        mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
        notificationManager.notify(notificationId, mBuilder.build());
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The third argument flags a wrong-password failure and is true only when a user is
            // set.
            if (downloadProgressListener != null)
                downloadProgressListener.onProgressFinished(position, issue.getProdCode(), DataHolder.mWrongPasswordDetected &&
                        StringUtils.isNotEmpty(DataHolder.mUser), issue.getId());

            notificationManager.cancel(notificationId);

            // In the wrong-password case the task is not removed here; the password dialog's
            // confirm or cancel path removes it.
            if (mEdicolaListener != null && !(DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser))) {
                mEdicolaListener.removeDownloadTask(position, issue.getProdCode(), issue.getLastIssueHash(), null);
            }

            // Being offline takes precedence over the result. A successful download made while
            // offline still shows the connectivity dialog and skips parsing and the success
            // callbacks.
            if (!SettingsController.isOnline(context)) {
                new MobileReplicaDialog(context, context.getString(R.string.connectivity_error_message)).show();
            } else if (!(result.equals("") || result.equals("DONE"))) {
                if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
                    LoginDialog.showPasswordDialog(context, DataHolder.mUser, new LoginDialog.PasswordChangeListener() {
                        @Override
                        public void onConfirmListener() {
                            // The retry uses the same arguments, and the new task is handed to the
                            // listener together with the removal.
                            DownloadPdfTask downloadPdfTask = new DownloadPdfTask(context, issue, position, mEdicolaListener, downloadProgressListener, mDownloadMode);
                            downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            if (mEdicolaListener != null) {
                                mEdicolaListener.removeDownloadTask(position, issue.getProdCode(), issue.getLastIssueHash(), downloadPdfTask);
                            }
                        }

                        @Override
                        public void onCancelListener() {
                            if (mEdicolaListener != null) {
                                mEdicolaListener.removeDownloadTask(position, issue.getProdCode(), issue.getLastIssueHash(), null);
                            }
                        }
                    });
                } else {
                    new MobileReplicaDialog(context, result).show();
                }
            } else {
                FTSParseTask issueFtsParseTask = new FTSParseTask();
                issueFtsParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, issue.getPdfFileName(),
                        issue.getIssueCountry(), issue.getSku(), issue.getSignature(), issue.getTags(), issue.isOnlyShop(),
                        issue.isReserved());

                // Mode 2 opens the issue directly. Other modes report completion and broadcast
                // DOWNLOAD_FINISHED with the product code.
                if (mDownloadMode == 2) {
                    if (mEdicolaListener != null) {
                        mEdicolaListener.processIssue(issue, true, position, null);
                    }
                } else {
                    if (mEdicolaListener != null)
                        mEdicolaListener.onDownloadFinishedSuccessfully(position, mDownloadMode, issue.getProdCode(), issue.getLastIssueHash());

                    Intent intent = new Intent("it.gear.mobilereplica.DOWNLOAD_FINISHED");
                    intent.putExtra("PROD_CODE", issue.getProdCode());
                    context.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This handler casts context to Activity, so this path expects an Activity context. No
            // dialog is shown while that Activity is finishing.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    public void updateNotificationProgress(int progress) {
        // publishProgress is protected, so this public wrapper lets code outside the task push
        // notification percentages.
        publishProgress(String.valueOf(progress));
    }

    public void updateProgressbar( final int progress) {
        // Posting to the main looper runs the listener on the UI thread, whichever thread calls
        // this, including the one running doInBackground.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadProgressListener != null) {
                    downloadProgressListener.onProgressUpdate(position, progress, issue.getProdCode(), issue.getId());
                }
            }
        });
    }
}
