/*
 * Runs a background document sync while a progress dialog, a timed wake lock and the
 * keep-screen-on flag hold the screen. In the background it checks server data, deletes issues the
 * server lists as deleted, downloads each listed issue with its cover, uploads page attachments,
 * tells the server how the sync ended and fetches the maintenance list. Progress travels as (max,
 * progress) pairs through publishProgress, and a negative progress value is a code that switches
 * the dialog's mode. On exit it releases the lock, clears the flag and restarts the activity or
 * warns how many documents were not downloaded.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.AttachmentsController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MaintenanceController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PageAttachments;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AutomaticDownloadTask extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Held weakly so the running task does not keep the context alive. It is cast to Activity and
	 * MobileReplicaActivity in onPreExecute and onExitTask, so it has to be one.
	 */
	private final WeakReference<Context> mWeakContext;
  private ProgressDialog mProgressDialog;
  private String mSyncId;
  /**
   * mSyncStatus is 0 while issues are processed, 1 when every listed issue was downloaded and 2 on
   * failure, interruption or cancel; it is sent back in the end-of-sync URL. mTotalIssues stays -1
   * when the server sends no issue list.
   */
  private int mSyncStatus, mTotalIssues, mDownloadedIssues;
  private PowerManager.WakeLock mWakeLock;
  private String mServerError;
  private String mIssueTitle;
  /**
   * Set by the first progress code -1, when the attachment phase starts, and never reset, so later
   * updates take the attachment-message branch.
   */
  private boolean syncMode = false;
  /**
   * Set by progress code -2; code -3 then shows the attachment error message instead of the
   * progress message.
   */
  private boolean errorUpload = false;

	public AutomaticDownloadTask(Context applicationContext) {
	    this.mWeakContext = new WeakReference<>(applicationContext);
	}

	@Override
	protected void onPreExecute() {
    final Context context = mWeakContext.get();
    if (context == null) return;
    try {
      final Context toRestoreContext;
      toRestoreContext = context;
      mProgressDialog = new ProgressDialog(context);
      mProgressDialog.setMessage(context.getString(R.string.loading_wait_message));
      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mProgressDialog.setCancelable(false);
      mProgressDialog.setIndeterminate(true);
      // cancel(false) does not interrupt the worker thread; the background loops stop when they
      // next check isCancelled. A cancelled AsyncTask gets onCancelled instead of onPostExecute,
      // so onExitTask is called here directly.
      mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.interrupt), (dialog, which) -> {
        mSyncStatus = 2;
        cancel(false);
        onExitTask(toRestoreContext);
      });
      try {
        mProgressDialog.show();
      } catch(Exception e) {
        e.printStackTrace();
      }

      final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if(pm != null) {
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if(mWakeLock != null) {
          // The lock times out by itself after 5000 ms; onExitTask releases it only if it is still
          // held.
          mWakeLock.acquire(5000);
        }
      }

      ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } catch (Exception e) {
      e.getMessage();
    }
	}

  @Override
  protected Boolean doInBackground(Void... args) {
    // Controllers report progress through this listener, and its return value lets them stop when
    // the task is cancelled.
    Callbacks.AutomaticDownloadListener automaticListener = (max, progress) -> {
      publishProgress(max, progress);
      return isCancelled();
    };

    Context context = mWeakContext.get();
	  if(context != null) {
	    // Without a logged-in user or a connected industrial device nothing is synced and the
	    // result is false.
	    if(StringUtils.isNotEmpty(DataHolder.mUser) && SettingsController.isIndustrialDeviceConnected(context)) {
        try {
          MobileReplicaController.getNewInstance().validateServerAddress(context);
          AreaCategoryController.downloadAreaCategory(context);
          if(context.getResources().getBoolean(R.bool.support_multi_language_docs)) LanguageController.downloadSupportedLanguages(context);
          BeaconController.syncBeaconRelation(context);

          // The reply may carry sync_id, deleted, objects, command and err_descr; a null reply
          // skips the whole issue phase but attachments are still processed.
          JSONObject jo = IssuesController.checkIssuesToDownload(context, DataHolder.mUser, false);
          if(jo != null) {
            mSyncStatus = 0;
            mSyncId = jo.optString("sync_id");
            JSONArray deletedIssues = jo.optJSONArray("deleted");
            if (deletedIssues != null) {
              // Each deleted entry is an issue hash; hashes that match no local issue are ignored.
              for (int h = 0; h < deletedIssues.length() && !isCancelled(); h++) {
                Issue issue = PDFController.getInstance().getIssueByHash(context, (String) deletedIssues.get(h));
                if (issue != null)
                  PDFController.getInstance().deletePdf(context, issue.getPdfFileName(), issue.getId(), true);
              }
            }
            JSONArray objects = jo.optJSONArray("objects");
            // With -1 the count check below is skipped and onExitTask does nothing for issues.
            mTotalIssues = -1;
            if (objects != null) {
              automaticListener.onProgressUpdate(objects.length(), 0);
              mTotalIssues = objects.length();
              mDownloadedIssues = 0;
              DataHolder.mUpdatedIssues = new ArrayList<>();
              for (int i = 0; i < objects.length() && !isCancelled(); i++) {
                JSONObject jsonObject = (JSONObject)objects.get(i);
                String productCode = jsonObject.optString(MRConstants.IssueApiKeys.PRODUCT_CODE.toString());
                String productTitle = jsonObject.optString(MRConstants.IssueApiKeys.PRODUCT_TITLE.toString());
                String productCRC = jsonObject.optString(MRConstants.ProductListApiKeys.PRODUCT_CRC.toString());
                Issue toDownload = IssuesController.saveFromJsonIntoIssue(context, jsonObject,
                                                                          productCode, productTitle, productCRC);
                // A null issue advances the bar but is not counted as downloaded, so the totals
                // differ at the end. Example: three objects with one null and two downloads give 2
                // of 3, status 2, and a warning for 1 document.
                if (toDownload == null) {
                  automaticListener.onProgressUpdate(objects.length(), i + 1);
                  continue;
                }
                mIssueTitle = toDownload.getIssueTitle();
                automaticListener.onProgressUpdate(objects.length(), i);
                // 0 means success, 51 is logged and skipped without counting, and any other code
                // stops the loop with status 2.
                int downloadResult = IssuesController.downloadIssueReportingCode(context, toDownload);
                if (downloadResult == 0) {
                  mDownloadedIssues++;

                  //Delete cover
                  MobileReplicaController.getNewInstance().deleteProductCover(context, toDownload.getProdCode());
                  if(!toDownload.getProdImageUrl().isEmpty() && !toDownload.getProdCoverName().isEmpty()) {
                    Bitmap cover = MobileReplicaController.getNewInstance()
                                                           .downloadIssueCover(context,
                                                                                DataHolder.mBaseUrl + toDownload.getProdImageUrl(),
                                                                                toDownload.getProdHash());
                    if (cover != null) {
                      MobileReplicaController.getNewInstance().insertProductCover(context, toDownload.getProdCode(),
                          Common.convertBitmapToByteArray(context, cover));
                    }
                  }
                } else if(downloadResult == 51) {
                  // This error code does not stop the sync
                  Log.d("Sync-Error", "Error " + downloadResult + " on issue " + toDownload.getLastIssueHash() + " when trying to sync");
                } else {
                  mSyncStatus = 2;
                  break;
                }
                automaticListener.onProgressUpdate(objects.length(), i + 1);
              }
              // Cancelling mid-loop also leaves the counts unequal, so the last-sync date is saved
              // only after a full run.
              if (mDownloadedIssues == mTotalIssues) {
                context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE).edit()
                    .putLong(context.getString(R.string.last_sync_date_pref_key), System.currentTimeMillis()).apply();
                mSyncStatus = 1;
              } else {
                mSyncStatus = 2;
              }
            }
            // The factory reset runs after the download phase, whatever the sync status.
            if (StringUtils.isNotEmpty(jo.optString("command")) && jo.getString("command").equalsIgnoreCase("factory_reset")) {
              IssuesController.applyFactoryReset(context);
            }
          }
          // Cleared so attachment messages do not show the title of the last downloaded issue.
          mIssueTitle = null;
          List<PageAttachments> attachmentsToSend = AttachmentsController.getAttachmentsToSync(context);
            if (context.getResources().getBoolean(R.bool.support_attachment_sync) && !isCancelled()) {
              // Progress code -1 moves the dialog into attachment mode before the upload loop.
              automaticListener.onProgressUpdate(0, -1);
              JSONObject listAttachmentsJson = new JSONObject();
              if(attachmentsToSend != null) {
                automaticListener.onProgressUpdate(attachmentsToSend.size(), -1);
                String tempIssueHash = "";
                JSONObject jsonAttachments = null;
                // Attachments are grouped by issue hash, then keyed by page number
                for (int i = 0; i < attachmentsToSend.size() && !isCancelled(); i++) {
                  PageAttachments attachment = attachmentsToSend.get(i);
                  mIssueTitle = attachment.getIssue().getIssueTitle();
                  automaticListener.onProgressUpdate(attachmentsToSend.size(), i);
                  // Attachments of one issue must be adjacent: a later group with a hash already
                  // seen replaces the earlier object in listAttachmentsJson.
                  if (!attachment.getIssue().getLastIssueHash().equals(tempIssueHash)) {
                    tempIssueHash = attachment.getIssue().getLastIssueHash();
                    jsonAttachments = new JSONObject();
                    listAttachmentsJson.put(tempIssueHash, jsonAttachments);
                  }
                  JSONObject singleAttachment = AttachmentsController.processAttachment(context, attachment, automaticListener);
                  // An attachment that could not be processed is left out of the upload.
                  if (singleAttachment != null && jsonAttachments != null)
                    jsonAttachments.put(String.valueOf(attachment.getPageNum()), singleAttachment);
                  automaticListener.onProgressUpdate(attachmentsToSend.size(), i + 1);
                }
              }

            // Called even when there is nothing to send, with an empty JSON object.
            AttachmentsController.synchronizeAttachments(context, listAttachmentsJson);
            // Code -3 marks the end of the attachment phase; the dialog shows the error message
            // only if -2 arrived earlier.
            automaticListener.onProgressUpdate(0, -3);
          }

        // On cancel the lock and dialog are handled here because onPostExecute will not run.
        if (this.isCancelled()) {
              mSyncStatus = 2;
              if (mWakeLock.isHeld())
                mWakeLock.release();
              mProgressDialog.dismiss();
            } else {
              DataHolder.sIssuesToProcess = false;
            }
          // The server is told the final status only if it started a sync by sending a sync id.
          if(StringUtils.isNotEmpty(mSyncId)) {
            String url = DataHolder.mBaseUrl + context.getString(R.string.end_get_issues, mSyncId, mSyncStatus);
            WebserviceController.getNewInstance().callWebService(url, true, null);
          }

          // Code -5 switches the dialog to the maintenance message with no numbers.
          automaticListener.onProgressUpdate(0, -5);
          MaintenanceController.getMaintenanceList(context);

          // A server error description makes the result false, and onPostExecute shows that text
          // instead of the default error.
          if (jo != null && !jo.isNull("err_descr")) {
            mServerError = jo.getString("err_descr");
        return false;
          }
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }

        return true;
      } else {
        return false;
      }
    }
    return false;
  }
  @Override
  protected void onProgressUpdate(Integer... values) {
	  try {
	    Context context = mWeakContext.get();
	    if (context == null) return;

      // Code -4 only makes the bar indeterminate, leaving message and numbers unchanged.
      if (values[1] == -4) {
        mProgressDialog.setIndeterminate(true);
        return;
      } else if (values[1] == -5) {
        mProgressDialog.setMessage(context.getString(R.string.maintenance_sync_message));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(null);
        return;
      } else if (values[1] != -1 && !syncMode) {
        if (values[1] == -2) {
          errorUpload = true;
          return;
        } else if (values[1] == -3 && errorUpload ) {
            String errorMessage = context.getString(R.string.attachment_sync_error);
            mProgressDialog.setMessage(errorMessage);
        } else {
          String message = context.getString(R.string.download_in_progess_warning);
          if (StringUtils.isNotEmpty(mIssueTitle)) {
            message = message + "\n(" + mIssueTitle + ")";
          }
          mProgressDialog.setMessage(message);
        }
      } else {
        String message = context.getString(R.string.attachment_sync_msg);
        if (StringUtils.isNotEmpty(mIssueTitle)) {
          message = message + "\n(" + mIssueTitle + ")";
        }
        mProgressDialog.setMessage(message);
	      syncMode = true;
      }

      // Negative codes that reach this point are drawn as 0. Example: (5, 2) shows the download
      // message with the title and 2 of 5; (0, -1) shows the attachment message with an empty bar.
      mProgressDialog.setIndeterminate(false);
	    mProgressDialog.setMax(values[0]);
      mProgressDialog.setProgress(values[1] >= 0 ? values[1] : 0);
    } catch (Exception e) {
      e.getMessage();
    }
  }

	@Override
  protected void onPostExecute(Boolean result) {
	  try {
	    Context context = mWeakContext.get();
	    if (context != null) {
        // On failure the default message is replaced by the server's err_descr when one was
        // received.
        if (!result) {
          DataHolder.sIssuesToProcess = false;
          String errorMessage = context.getString(R.string.automatic_download_error);
          if(StringUtils.isNoneEmpty(mServerError))
            errorMessage = mServerError;

          MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, errorMessage);
          errorDialog.show();
        }
        mProgressDialog.dismiss();
        onExitTask(context);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
	}

  private void onExitTask(Context context) {
    if (mWakeLock.isHeld())
      mWakeLock.release();
    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    ((Activity) context).invalidateOptionsMenu();

    // Runs only when the server listed at least one issue. Example: 4 listed and 3 downloaded
    // shows a warning for 1 document, whose OK button restarts the activity; 4 of 4 restarts it at
    // once.
    if (mTotalIssues > 0) {
      if (mDownloadedIssues == mTotalIssues) {
        ((MobileReplicaActivity) context).doRestart();
      }
      if (mDownloadedIssues < mTotalIssues) {
        AlertDialog.Builder downloadFailedDialog = new AlertDialog.Builder(context);
        //Handle the issues not downloaded
        downloadFailedDialog.setMessage(context.getString(R.string.documents_not_downloaded, (mTotalIssues - mDownloadedIssues)));
        downloadFailedDialog.setTitle(R.string.dialog_title_warning);
        downloadFailedDialog.setNeutralButton(R.string.ok, (dialog, which) -> ((MobileReplicaActivity) context).doRestart());
        downloadFailedDialog.create().show();
      }

    }
  }
}
