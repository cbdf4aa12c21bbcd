/*
 * Sends one in-app purchase to the server in the background while an indeterminate progress dialog
 * is shown, renewing the session key first when it has expired. The caller passes five positional
 * parameters to execute. The background step stores the listeners and product id in fields, so
 * onPostExecute, on the UI thread, can mark the purchase record as synchronized on success and
 * then notify both listeners whatever the outcome.
 */
package it.gear.mobilereplica.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * AsyncTask to handle purchases
 */
public final class HandlePurchaseTask extends AsyncTask<Object, Void, Boolean> {
  
  private Context mContext;
  private ProgressDialog progressDialog;
  private Callbacks.EdicolaListener listener;
  private String mProductId;
  private Callbacks.PurchasedDataUpdateListener purchasedListener;
  
  public HandlePurchaseTask(Context context) {
    super();
    mContext = context;
  }

  @Override
  protected void onPreExecute() {
    progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.inapp_purchase_success), true);
  }

  @Override
  protected Boolean doInBackground(Object... param) {
    try {
      // param[2] == listener
      // param[3] == product id
      // param[4] == purchased data listener
      
      listener = (Callbacks.EdicolaListener)param[2];
      // Kept for onPostExecute, which passes it to FlagRecordAsSyncronized once the server accepts
      // the purchase.
      mProductId = (String)param[3];
      purchasedListener = (Callbacks.PurchasedDataUpdateListener)param[4];
      
      // Get the logged user
      String[] userCredentials = MobileReplicaController.getNewInstance().getUserData(mContext);
      
      //If the session key is expired we need to refresh it before sending purchases
      if (MobileReplicaController.getNewInstance().isSessionKeyExpired(mContext, DataHolder.mUser)) {
        // Index 1 of the stored credentials array is used as the password to renew the session for
        // DataHolder.mUser before the purchase is sent.
        MobileReplicaController.getNewInstance().verifyLogin(mContext, DataHolder.mUser, userCredentials[1]);
      }
      
      // param[0] and param[1] are forwarded unchanged. Any exception in this block, including a
      // failed cast or a short parameter array, goes to the catch, and the task then yields null.
      return MobileReplicaController.getNewInstance().sendPurchaseInfoToServer((String)param[0], (String)param[1]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    try {
      // Dismiss the Dialog
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      
      // Boolean.TRUE.equals also handles the null returned after a failure, so the record is
      // flagged only when the server call succeeded and a user is set.
      if (Boolean.TRUE.equals(result) && StringUtils.isNotEmpty(DataHolder.mUser)) {
        // Mark the record as syncronized
        MobileReplicaController.getNewInstance().FlagRecordAsSyncronized(mContext, mProductId);
      }
      
      if (listener != null) {
        // Refresh the View
        listener.onRefreshEdicola(false, null);
      }
      
      if (purchasedListener != null) {
        purchasedListener.onPurchasedDataUpdated(true);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
