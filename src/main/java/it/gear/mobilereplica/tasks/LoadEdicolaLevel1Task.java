/*
 * Loads the first level of the Edicola product list behind a progress dialog, then sends the user
 * to the main screen, the shelf or an error display. The background step activates the app and
 * optionally stores social items. It logs in again when the session key has expired and fetches
 * the products, filtering them against the store when in-app purchase is enabled. It then fetches
 * languages, categories, document versions, new-issue badges and maintenance data. An empty string
 * from doInBackground means success, and any other string is an error message to show. A
 * ReloadListener takes precedence over every other route; on TV, errors open the browse fragment,
 * and on a phone they go to the EdicolaListener or to a dialog. The Context is held weakly, so
 * each lifecycle step returns early once it has been collected.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import it.gear.inappmanager.Purchase;
import it.gear.inappmanager.PurchaseManager;
import it.gear.inappmanager.SkuDetails;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.AreaCategoryController;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.LanguageController;
import it.gear.mobilereplica.controller.MaintenanceController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.SocialItem;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.tv.fragments.MRBrowseFragment;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * AsyncTask to handle the download of the Edicola data
 */
public class LoadEdicolaLevel1Task extends AsyncTask<String, Void, String> {
  
  private ProgressDialog progressDialog;
  /**
   * Weak, so a running task does not keep the Context from being collected; the lifecycle methods
   * and handlers check get() for null first.
   */
  private WeakReference<Context> mWeakContext;
  private Callbacks.EdicolaListener reloadEdicolaCallback;
  /**
   * Set when onPreExecute finds the device offline and has already reported it, so onPostExecute
   * does not report it a second time.
   */
  private boolean connectivityDialogShown;
  private String mPassword;
  /**
   * Set by the store query callback when restored purchases were handled. It drives the do-while
   * loop in doInBackground and is cleared at the start of each pass.
   */
  private boolean refreshEdicola = false;
  private MobileReplicaController mController;
  
  /**
   * Passed to getEdicolaLevel1Products; it stays null when the ReloadListener constructor is used.
   */
  private String mFilter;
  private MRBrowseFragment.ReloadListener mReloadListener;
  
  public LoadEdicolaLevel1Task(Context context, Callbacks.EdicolaListener edicolaListener, String password, String filter) {
    mFilter = filter;
    init(context, edicolaListener, password);
  }
  
  /**
   * No EdicolaListener and no filter are set here, so results reach only the given ReloadListener.
   */
  public LoadEdicolaLevel1Task(Context context, String password, MRBrowseFragment.ReloadListener listener) {
    mReloadListener = listener; 
    init(context, null, password);
  }
  
  private void init(Context context, Callbacks.EdicolaListener edicolaListener, String password) {
    mWeakContext = new WeakReference<Context>(context);
    connectivityDialogShown = false;
    reloadEdicolaCallback = edicolaListener;
    mPassword = password;
    // Custom Dialog to handle the Back Button behavior
    progressDialog = new ProgressDialog(context) {
      @Override
      public void onBackPressed() {
        if (!Common.isTV(mWeakContext.get())) {
          cancelTask();
          super.onBackPressed();
        }
      }
    };
    
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog cancels the task and broadcasts CLOSE_ACTIVITY. It also warns the
        // Edicola listener when no products are loaded yet.
        cancelTask();
        mWeakContext.get().sendBroadcast(new Intent("CLOSE_ACTIVITY"));
        if (reloadEdicolaCallback != null && (DataHolder.mEdicolaProducts == null || DataHolder.mEdicolaProducts.isEmpty())) {        	
          reloadEdicolaCallback.showErrorInEdicola(mWeakContext.get().getString(R.string.edicola_empty_warning), false);
        }
      }
    });
  }
  
  @Override
  protected void onPreExecute() {
    Context context = mWeakContext.get();
    
    if (context == null) {
      return;
    }
    
    try {
      // The refresh wording is used for the ReloadListener path or when a refresh dialog was
      // requested; otherwise the login wording is used.
      if (mReloadListener != null || DataHolder.isShowDialogRefresh()) {       
        progressDialog.setMessage(context.getString(R.string.refresh_wait_text));
      }
      else {
        progressDialog.setMessage(context.getString(R.string.login_wait_message));
      }
      progressDialog.setIndeterminate(true);
      progressDialog.setCanceledOnTouchOutside(false); 
      // The dialog becomes visible only when DataHolder asked for a refresh dialog. The flag is
      // then cleared, so the next run stays silent unless it is set again.
      if (DataHolder.isShowDialogRefresh()) {
        progressDialog.show();
      }
      
      DataHolder.setShowDialogRefresh(false); 
      
      // When offline, the problem is reported at once, activation and server validation are still
      // attempted, and the task is cancelled, which makes AsyncTask skip onPostExecute.
      if (!SettingsController.isOnline(context)) {
        progressDialog.dismiss();
        connectivityDialogShown = true;
        handleNoConnection();
        MobileReplicaController.getNewInstance().activateApp(context);
        MobileReplicaController.getNewInstance().validateServerAddress(context);
        this.cancelTask();
      }
    } catch (Exception e) {
      // Any failure while preparing the dialog cancels the task, so onPostExecute will not run.
      this.cancelTask();
    }
  }
  
  @Override
  protected String doInBackground(String... params) {
    Context context = mWeakContext.get();
    
    if (context == null) {
      // A non-empty value would count as an error, but onPostExecute itself returns early when the
      // context is gone.
      return "ERROR";
    }  
    
    String ret = null;
    
    try {
      mController = MobileReplicaController.getNewInstance();
      
      mController.activateApp(context);
      mController.validateServerAddress(context);
      
      if (Common.isTV(context)) {
        new DownloadLoaderTask().execute(context);
      }
      
      // Social items are fetched only when the show_twitter resource flag is set.
      if (context.getResources().getBoolean(R.bool.show_twitter)) {
        handleSocialDownload(context);
      }
      
      // Each pass re-checks the user and the login and requests the products again; the loop
      // repeats only when the store callback asked for a refresh.
      do {
        refreshEdicola = false;
        
        if (DataHolder.mUser.equals("")) {
          String[] userCredentials = MobileReplicaController.getNewInstance().getUserData(context);
          
          // The literal string "null" marks no stored user and leaves mUser empty.
          if (!userCredentials[0].equals("null")) {
            DataHolder.mUser = userCredentials[0];
          }
        }
        
        // If the key is expired we need to refresh it
        if (mController.isSessionKeyExpired(context, DataHolder.mUser)) {
          // ret holds the verifyLogin reply only when the key had expired; otherwise it keeps its
          // earlier value.
          ret = mController.verifyLogin(context, DataHolder.mUser, mPassword);
        }
        
        // A wrong password stops loading and returns ret at once. onPostExecute treats a non-empty
        // value as an error, and handleLoginError then opens the password dialog on the
        // EdicolaListener path.
        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
          return ret;
        }
        
        BeaconController.syncBeaconRelation(context);
        
        DataHolder.mShowGoogleError = false;
        
        // Get the list of products
        if(DeviceStatController.isIndustrialDevice(context)) {
        	// Industrial devices skip the product request. The empty string counts as success, so
        	// loading continues.
        	ret = "";
        }
        else {
        	ret = mController.getEdicolaLevel1Products(context, DataHolder.mUser, mFilter);
        }
        
        // A non-empty reply from the product request is an error message and ends the background
        // work with it unchanged.
        if (!ret.equals("")) {
          return ret;
        } 
        
        if (context.getResources().getBoolean(R.bool.enable_inapp_purchase)) {
          List<String> idList = DataHolder.mServerProductIds;
          // The ids in DataHolder.mServerProductIds are checked against the store, and the
          // callback below filters the loaded products according to the answer.
          PurchaseManager.queryStoreProducts(context, idList, new PurchaseManager.QueryStoreFinishedListener() {
            
            @Override
            public void onQueryStoreFinished(boolean requestToMarketSuccefull, String errorText, List<SkuDetails> products, List<Purchase> restoredItems, List<String> restoredReceipts) {
              try {
                // On success, products are filtered by the store list and the restored receipts. A
                // true result from handleRestoredPurchaseInfo makes the do-while run another full
                // pass.
                if (requestToMarketSuccefull) {
                  // Google service acknowledged our request. Filter the
                  // products based on the response
                  mController.filterProductsBasedOnStore(products, restoredReceipts);

                  // Check the restored purchase. In case the user restored a purchase
                  // We need to handle it
                  refreshEdicola = mController.handleRestoredPurchaseInfo(context, restoredItems);
                }
                else {
                  // On failure, when filterProductsBasedOnStatus returns true and no product is
                  // left, mShowGoogleError is set for the UI to report.
                  if (mController.filterProductsBasedOnStatus()) {
                    // No products left. Show the Google error
                    if (DataHolder.mEdicolaProducts.size() == 0) {
                      DataHolder.mShowGoogleError = true;
                    }
                  }
                }
              } catch (Exception e) {
                String message = e.getMessage();
              }
            }
          });
        }
      } while (refreshEdicola);
      
      // Get the list of supported languages and the area categories
      if (context.getResources().getBoolean(R.bool.support_multi_language_docs)) {
      	LanguageController.downloadSupportedLanguages(context);
      	AreaCategoryController.downloadAreaCategory(context);
      }
      
      DataHolder.sIssuesToProcess = false;
      
      // Order the loaded products
      if (Common.isTV(context) || !context.getResources().getBoolean(R.bool.ignore_edicola_orderby)) {
        // Ordering always runs on TV; elsewhere it is skipped when ignore_edicola_orderby is set.
        mController.orderLoadedProducts(context, false);
      }
      
      if (Common.isTV(context)) {
        // Download the category resources from the server
        AreaCategoryController.downloadCategoryResTask(context);
      }
      
      //If there is a user check the issues to download
      if (StringUtils.isNotEmpty(DataHolder.mUser)) {
      	// Issues are checked only when a user is set and an industrial device is connected.
      	if (SettingsController.isIndustrialDeviceConnected(context)) {
    			IssuesController.checkIssuesToDownload(context, DataHolder.mUser, true);
    		}
      }
      
      HashMap<String, String> mDocuments = PDFController.getInstance().getDocumentsVersion(context);
			// Available versions are compared only when the PDF controller returns a map of stored
			// document versions.
			if(mDocuments != null){
				mController.checkAvailableVersions(context, mDocuments);
			}
    	
    	//If we allow a new Document Badge on the homepage we need to fill that Collection
    	if(context.getResources().getBoolean(R.bool.show_new_document_badge_edicola)){
    		mController.getEdicolaNewIssues(context);
    	}
    	
      //If we allow maintenance mode we need to fill the DataHolder's maintenance list
      if (context.getResources().getBoolean(R.bool.enable_maintenance_behavior)) {
        MaintenanceController.getMaintenanceList(context);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return ret;
  }
  
  @Override
  protected void onPostExecute(String result) {
    Context context = mWeakContext.get();
    
    if (context == null) {
      return;
    }
    
    try {
      // Languages are loaded on the UI thread only when the background step left the map empty.
      if (LanguageController.sLanguagesMap.size() == 0) {
        LanguageController.loadLanguages(context);
      }
      progressDialog.dismiss();
      DataHolder.stopRefresh = true;
      // If the dialog was shown we shall avoid doing anything else
      if (connectivityDialogShown) {
        return;
      }
      
      // Check the connectivity before validating the server response
      if (!SettingsController.isOnline(context)) {
        handleNoConnection();
        return;
      }
      
      // If everything is fine close this and open the MainActivity
      if (result.equals("")) {
        // An empty result means success; any other value is passed to handleLoginError as the
        // message to show.
        handleSuccess();
      } else {
        // Something Went bad. Show the error message
        handleLoginError(result);
      }
    } catch (Exception e) {
      try {
        // The cast requires an Activity context. No dialog is shown on a finishing Activity, and
        // any error while showing it is dropped.
        if (!((Activity) context).isFinishing()) {
          (new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message))).show();
        }
      } catch (Exception e2) {
        String message = e2.getMessage();
      }
    }
  } // onPostExecute
  
  private void handleSuccess() {
    Context context = mWeakContext.get();
    
    if (context == null) {
      return;
    }
    
    try {
      // A ReloadListener receives only onContentLoaded. No close broadcast is sent, no activity is
      // started and no signature update runs.
      if (mReloadListener != null) {
        mReloadListener.onContentLoaded();
        return;
      }
      
      // Activities listening for CLOSE_ACTIVITY are told to close before the main screen opens or
      // the Edicola listener is notified.
      context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
      if(reloadEdicolaCallback == null) {
        String action = "";
        // TV and phone use different main-activity actions from resources. NEW_TASK allows
        // starting from a non-Activity context, and CLEAR_TOP removes activities above an existing
        // instance.
        if(Common.isTV(context)) {
        	action = context.getString(R.string.main_activity_action_tv);
        }
        else {
        	action = context.getString(R.string.main_activity_action);
        }
        Intent i = new Intent(action);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
      } else {
        reloadEdicolaCallback.onEdicolaLoaded();
      }
      
      // Update the issues signature in background
      UpdateIssuesSignature signatureTask = new UpdateIssuesSignature();
      // THREAD_POOL_EXECUTOR runs the signature update in parallel instead of queuing it behind
      // other tasks on the default serial executor.
      signatureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void handleNoConnection() {
    final Context context = mWeakContext.get();
    
    if (context == null) {
      return;
    }
    
    // Routing order is ReloadListener first, then the TV error screen, then phone handling. On TV
    // the close broadcast is sent only when no EdicolaListener is attached.
    if (mReloadListener != null) {
      mReloadListener.onError(context.getString(R.string.connection_problem_message));
    }
    else if (Common.isTV(context)) {
      Utils.launchBrowserFragmentWithError(context, context.getString(R.string.connection_problem_message));
      if (reloadEdicolaCallback == null) {
        context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
      }
    }
    // phone
    else {
      // Without an EdicolaListener the phone goes straight to the shelf when downloaded issues
      // exist or the device is industrial. Otherwise a dialog whose OK button leads to the shelf
      // is shown, and cancelling it broadcasts CLOSE_ACTIVITY.
      if (reloadEdicolaCallback == null) {
        // Go to the shelf if there are downloaded issues or the device is industrial
        if (PDFController.getInstance().getAllIssues(context) != null || DeviceStatController.isIndustrialDevice(context)) {
          MobileReplicaController.getNewInstance().goToScaffale(context);
        } else {
          View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              MobileReplicaController.getNewInstance().goToScaffale(context);
            }
          };
          
          MobileReplicaDialog dialog = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message),
              context.getString(R.string.button_ok), listener);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
            }
          });
          dialog.show();
        }
      } else {
        // With an EdicolaListener, the error is shown inside the Edicola view and no navigation
        // happens.
        reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.connection_problem_message), false);
      }
    }
    
  }
  
  private void cancelTask() {
    // With true, AsyncTask may interrupt the background thread if it is running, and onCancelled
    // runs instead of onPostExecute.
    this.cancel(true);
  }
  
  private void handleLoginError(String result) {
    final Context context = mWeakContext.get();
    
    if (context == null) {
      return;
    }
    
    // Routing matches handleNoConnection, but the server's message is shown instead of the
    // connection text.
    if (mReloadListener != null) {
      mReloadListener.onError(result);
    }
    else if (Common.isTV(context)) {
      Utils.launchBrowserFragmentWithError(context, result);
      if (reloadEdicolaCallback == null) {
        context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
      }
    }
    // Phone
    else {
      if (reloadEdicolaCallback == null) {
        View.OnClickListener listener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            MobileReplicaController.getNewInstance().goToScaffale(context);
          }
        };
        
        MobileReplicaDialog dialog = new MobileReplicaDialog(context, result, context.getString(R.string.button_ok), listener);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
          }
        });
        dialog.show();
      } else {
        // For a wrong password with a known user, the product list is cleared, the empty warning
        // is shown and a password dialog opens. Confirming it runs handleSuccess, and cancelling
        // shows the warning again.
        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(DataHolder.mUser)) {
          DataHolder.mEdicolaProducts = null;
          reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.edicola_empty_warning), true);
          LoginDialog.showPasswordDialog(context, DataHolder.mUser, new LoginDialog.PasswordChangeListener() {

            @Override
            public void onConfirmListener() {
              handleSuccess();
            }

            @Override
            public void onCancelListener() {
              reloadEdicolaCallback.showErrorInEdicola(context.getString(R.string.edicola_empty_warning), true);
            }
          });
        }
        else {
          reloadEdicolaCallback.showErrorInEdicola(result, false);
        }
      }
    }
    
  }
  
  private void handleSocialDownload(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
    // Items are inserted only while the SocialTableExist preference is false or missing. Each
    // returned item is inserted in turn, and a null list inserts nothing.
    boolean socialCheck = preferences.getBoolean("SocialTableExist", false);
    if (socialCheck == false) {
      Vector<SocialItem> socialItems = MobileReplicaController.getNewInstance().getSocialInfo();
      if (socialItems != null) {
        for (int i = 0; i < socialItems.size(); i++) {
          MobileReplicaController.getNewInstance().insertSocialIntoAppDB(context, socialItems.get(i));
        }
      }
    }
  }
  
}
