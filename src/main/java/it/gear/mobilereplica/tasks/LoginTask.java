/*
 * Logs a user in across the three AsyncTask phases. onPreExecute shows progress, marks a switch to
 * another account and handles being offline. doInBackground activates the app, moves legacy
 * credentials out of the default preferences, verifies the login and may read the QR-bypass
 * permission. onPostExecute saves the user on an empty result or sends other text to
 * handleLoginError. newAccount and connectivityDialogShown carry decisions from onPreExecute to
 * the later phases, and loginCallback hears the outcome as a status code.
 */
package it.gear.mobilereplica.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.DeviceStatController;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.controller.PDFController;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.mobile.activities.MobileReplicaActivity;
import it.gear.mobilereplica.mobile.activities.dialogs.LoginDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.User;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, String> {

    /**
     * onLoginVerified codes used here: 1 login verified or account switch accepted, 2 error with
     * message, 3 no-connection dialog confirmed, 4 account switch declined.
     */
    private Callbacks.IVerifyLoginCallback loginCallback;
    private String username;
    /**
     * May be replaced in doInBackground by the migrated password, which is what gets verified and
     * saved.
     */
    private String password;
    private Context context;
    private MaterialDialog progressDialog;
    /**
     * Set when onPreExecute found no connection; onPostExecute then only dismisses progress, and
     * the account-switch buttons show the connection error.
     */
    private boolean connectivityDialogShown;
    /**
     * True when saved credentials belong to a different username; success then needs the
     * delete-all warning to be confirmed.
     */
    private boolean newAccount;
    /**
     * When true, success starts LoadEdicolaLevel1Task, failures go to the scaffale or TV error
     * screen, and cancelled dialogs broadcast CLOSE_ACTIVITY.
     */
    private boolean goToEdicola;
    /**
     * Carries the username and QR-bypass flag into DataHolder.sUser when the login succeeds.
     */
    private User user;


    public LoginTask(Context context, String username, String password, Callbacks.IVerifyLoginCallback loginCallback, boolean goToEdicola) {
        this.context = context;
        this.password = password;
        this.username = username;
        this.goToEdicola = goToEdicola;
        this.loginCallback = loginCallback;
        connectivityDialogShown = false;
        user = new User();
        user.setUsername(username);
    }

    @Override
    protected void onPreExecute() {
        try {
            // An empty username or the literal text "null" only changes the progress message to
            // the refresh text.
            if (username.equals("null") || username.equals("")) {
                progressDialog = new MaterialDialog.Builder(context)
                        .content(R.string.refresh_wait_text)
                        .progress(true, 0).show();
            } else {
                progressDialog = new MaterialDialog.Builder(context)
                        .content(R.string.login_wait_message)
                        .progress(true, 0).show();
            }

            // userData[0] is the saved username and userData[1] the saved password; the text
            // "null" marks nothing saved.
            String[] userData = MobileReplicaController.getNewInstance().getUserData(context);

            // avoid login for a new user if offline
            if (userData[0].equals("null") || userData[1].equals("null")) {
                // this is the first time user is logging in with the current device
            } else if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                // A switch needs a saved name and password that are not empty and a different
                // name: saved "anna", login "marco" gives true; login "anna" gives false.
                if (!userData[0].equals("") && !username.equals(userData[0]) && !userData[1].equals("")) {
                    newAccount = true;
                }
            }

            // Offline: the outcome is shown at once, activation and server checks still run, then
            // the task is cancelled.
            if (!SettingsController.isOnline(context)) {
                progressDialog.dismiss();
                connectivityDialogShown = true;
                handleNoConnection();
                MobileReplicaController.getNewInstance().activateApp(context);
                MobileReplicaController.getNewInstance().validateServerAddress(context);
                cancelTask();
            }

        } catch (Exception e) {
            // Any failure here cancels the task and shows the generic error.
            cancelTask();
            new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Run first, before any URL below is built from DataHolder.mBaseUrl.
        MobileReplicaController.getNewInstance().activateApp(context);
        MobileReplicaController.getNewInstance().validateServerAddress(context);
        boolean bypassQr = false;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Legacy credentials are handled only when both old keys exist in the default
            // preferences.
            if (prefs.contains("userName") && prefs.contains("userPassword")) {
                String tempUserName = prefs.getString("userName", null);
                // Same user: the server is sent the encryption key and the current password, and
                // its Base64 reply is decrypted with AES256JNCryptor using the package name as
                // passphrase.
                if (tempUserName != null && tempUserName.equals(username)) {
                    //migrate user credentials
                    String url = DataHolder.mBaseUrl + "migrateCredentials";

                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("key", MobileReplicaController.getPasswordEncryptionKay(context));
                    hashMap.put("password", password);

                    // Plus signs in the URL are turned into %20 before the call.
                    JSONObject response = WebserviceController.getNewInstance().callWebService(url.replace("+", "%20"), true, hashMap);

                    if (response != null && response.getInt("err_code") == 0) {
                        String encryptedPassword = response.getString("response");
                        byte[] encryptedData = Base64.decode(encryptedPassword, Base64.DEFAULT);

                        JNCryptor cryptor = new AES256JNCryptor();
                        byte[] decryptedData = cryptor.decryptData(encryptedData, context.getPackageName().toCharArray());
                        String decryptedString = new String(decryptedData);
                        // An empty decrypted value keeps the password that was typed.
                        if (!decryptedString.isEmpty()) {
                            password = decryptedString;
                        }

                        //remove old values
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("userName");
                        editor.remove("userPassword");
                        editor.apply();
                    }
                } else {
                    //remove old values
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("userName");
                    editor.remove("userPassword");
                    editor.apply();
                }
            }
        } catch (Exception e) {
            // Migration errors are only logged; the login goes on with the current password.
            e.printStackTrace();
        }

        // An empty string means verified; any other text is the error handed to handleLoginError.
        String returnValue = MobileReplicaController.getNewInstance().verifyLogin(context, username, password);
        // bypassQr stays false unless the server answers err_code 0 with permission; the user gets
        // the flag only when the QR resource is enabled.
        if (context.getResources().getBoolean(R.bool.use_qr_to_unblock)) {
            String url = DataHolder.mBaseUrl + context.getString(R.string.user_qr_api, username);
            JSONObject response = WebserviceController.getNewInstance().callWebService(url, false);
            if (response != null) {
                try {
                    if (response.getInt("err_code") == 0) {
                        bypassQr = response.getBoolean("permission");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            user.setBypassQr(bypassQr);
        }
        return returnValue;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // Progress is dismissed first, on every path.
            progressDialog.dismiss();
            if (connectivityDialogShown) {
                return;
            }
            // Connection lost during login: the offline handling runs and, with device sync
            // enabled, an "add" sync entry for this username is recorded.
            if (!SettingsController.isOnline(context)) {
                handleNoConnection();
                if (context.getResources().getBoolean(R.bool.sync_user_device)) {
                    MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "add", username);
                }
                return;
            }
            if (result.equals("")) {
                if (newAccount) {
                    // A pending account switch is saved only after the delete-all warning is
                    // confirmed.
                    handlleNewAccountWarning();
                } else {
                    String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
                    // Saved when nothing was stored or the stored password differs: saved
                    // "anna"/"old", login "anna"/"new" saves again.
                    if ((userData[0].equals("null") && userData[1].equals("null")) || !userData[1].equals(password)) {
                        MobileReplicaController.getNewInstance().saveUserData(context, username, password, true);
                    }
                    if (loginCallback != null) {
                        // The callback runs before DataHolder.mUser and sUser are updated, so code
                        // it triggers still sees the previous values.
                        loginCallback.onLoginVerified(1, null);
                    }
                    DataHolder.mUser = username;
                    DataHolder.sUser = user;
                    // The user prefs file keeps the username and the QR-bypass flag for later
                    // runs.
                    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.user_prefs_file_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(context.getString(R.string.username_pref_key), username);
                    editor.putBoolean(context.getString(R.string.bypass_qr_pref_key), user.canBypassQr());
                    editor.apply();

                    if (goToEdicola) {
                        new LoadEdicolaLevel1Task(context, null, password, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            } else if (!result.equals("")) {
                handleLoginError(result);
            }
        } catch (Throwable e) {
            // The cast assumes the context is an Activity; no dialog is shown over a finishing
            // one.
            if (!((Activity) context).isFinishing()) {
                new MobileReplicaDialog(context, context.getString(R.string.unhandled_exception_message)).show();
            }
        }
    }

    private void handleNoConnection() {
        // A pending account switch still asks for the delete-all warning before the connection
        // error.
        if (newAccount) {
            handlleNewAccountWarning();
        } else {
            showNoConnectionError();
        }
    }

    private void cancelTask() {
        cancel(true);
    }

    /**
     * Handles a login error
     * NOTE: don't forget to give an action to the listener, because this affects many parts of the app
     * If the callback is null nothing will be performed, so no listener for the activity -> app will be frozen
     *
     * @param msg Message to display the user
     */
    private void handleLoginError(final String msg) {

        // A wrong password matters here only with goToEdicola: cached edicola products are cleared
        // and the password dialog opens.
        if (DataHolder.mWrongPasswordDetected && StringUtils.isNotEmpty(username) && goToEdicola) {
            DataHolder.mEdicolaProducts = null;
            LoginDialog.showPasswordDialog(context, username, new LoginDialog.PasswordChangeListener() {

                @Override
                public void onCancelListener() {
                    // Deleted or disabled user: logged out, flag reset, edicola reloaded;
                    // otherwise cancel just goes to the scaffale.
                    if (DataHolder.sUserDeletedDisabled) {
                        IssuesController.logoutUser(context, true);
                        DataHolder.sUserDeletedDisabled = false;
                        new LoadEdicolaLevel1Task(context, null, password, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        MobileReplicaController.getNewInstance().goToScaffale(context);
                    }
                }

                @Override
                public void onConfirmListener() {
                    new LoadEdicolaLevel1Task(context, null, password, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } else {
            // On TV no dialog is shown; the error action runs at once.
            if (Common.isTV(context)) {
                handleErrorDialogAction(msg);
            } else {
                // Create an action for the listener
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleErrorDialogAction(msg);
                    }
                };

                MobileReplicaDialog errorDialog = new MobileReplicaDialog(context, context.getString(R.string.message_from_server), msg, context.getString(R.string.button_ok), okListener);
                if (goToEdicola) {
                    // Cancelling the error dialog closes the activity through the CLOSE_ACTIVITY
                    // broadcast.
                    errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
                        }
                    });
                }
                errorDialog.show();
            }
        }
    }

    /**
     * Navigates only with goToEdicola, but always reports code 2 with the error text when a
     * callback exists.
     */
    private void handleErrorDialogAction(final String error) {
        if (goToEdicola) {
            if (Common.isTV(context)) {
                Utils.launchBrowserFragmentWithError(context, error);
            } else {
                MobileReplicaController.getNewInstance().goToScaffale(context);
            }
        }
        if (loginCallback != null) {
            loginCallback.onLoginVerified(2, error);
        }
    }

    /**
     * Confirm deletes local PDFs, updates device sync, saves the new credentials, then shows the
     * connection error or marks edicola and scaffale for reload and reports 1.
     */
    private void handlleNewAccountWarning() {
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataHolder.mSearchFilter = null;
                PDFController.getInstance().deleteAll(context, false);

                if (context.getResources().getBoolean(R.bool.sync_user_device)) {
                    MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "remove", DataHolder.mOldUser);
                    MobileReplicaController.getNewInstance().insertDeviceSyncIntoAppDB(context, "add", DataHolder.mUser);
                }

                MobileReplicaController.getNewInstance().saveUserData(context, username, password, false);

                if (connectivityDialogShown) {
                    showNoConnectionError();
                } else {
                    DataHolder.mShouldReloadEdicola = true;
                    MobileReplicaActivity.setShouldResetScaffale(true);
                    if (loginCallback != null) {
                        loginCallback.onLoginVerified(1, null);
                    }
                }
            }
        };
        // Declining keeps the local data and reports code 4, or shows the connection error when
        // offline.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectivityDialogShown) {
                    showNoConnectionError();
                } else {
                    if (loginCallback != null) {
                        loginCallback.onLoginVerified(4, null);
                    }
                }
            }
        };

        new MobileReplicaDialog(context, context.getResources()
                .getString(R.string.delete_all_warning_message),
                context.getResources().getString(R.string.button_continue),
                okListener, context.getResources()
                .getString(R.string.button_cancel), cancelListener
        ).show();

    }

    /**
     * On a phone with goToEdicola and either stored issues or an industrial device, it goes
     * straight to the scaffale; otherwise a dialog opens whose OK reports code 3.
     */
    private void showNoConnectionError() {
        if (Common.isTV(context)) {
            Utils.launchBrowserFragmentWithError(context, context.getString(R.string.connection_problem_message));
            if (goToEdicola) {
                context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
            }
        } else {
            // go to scaffale
            if ((PDFController.getInstance().getAllIssues(context) != null || DeviceStatController.isIndustrialDevice(context)) && goToEdicola) {
                MobileReplicaController.getNewInstance().goToScaffale(context);
            } else {
                // Create an action for the listener
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (goToEdicola) {
                            MobileReplicaController.getNewInstance().goToScaffale(context);
                        }
                        if (loginCallback != null) {
                            loginCallback.onLoginVerified(3, null);
                        }
                    }
                };

                MobileReplicaDialog connectionErrorDialog = new MobileReplicaDialog(context, context.getString(R.string.connection_problem_message),
                        context.getString(R.string.button_ok), okListener);
                if (goToEdicola) {
                    connectionErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            context.sendBroadcast(new Intent("CLOSE_ACTIVITY"));
                        }
                    });
                }
                connectionErrorDialog.show();
            }
        }
    }
}
