/*
 * Handles sign-in through an external browser. getMSADLoginUrl builds a verify-login URL, and
 * onMSADSessionExpired offers to open it again. The reply arrives in onMSADLoginReceived with the
 * username encrypted by the password. A decrypted user who has no stored record, or whose stored
 * password differs, is saved and logged in by a LoginTask on the thread pool. If the stored
 * password matches, the method extends the session expiry in the default preferences, or shows a
 * dialog when the user differs.
 */
package it.gear.mobilereplica.controller;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.inappmanager.Base64;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONObject;

public class MSADUserController {

    /**
     * The username and password are fixed local values here. With sync_user_device set, a JSON
     * device record is Base64 encoded and added to the URL. In both forms the base URL is also
     * Base64 encoded, and every argument is URL encoded. Any exception gives an empty string.
     */
    public static String getMSADLoginUrl(Context context){
        try {
            String username = "dummyuserMSAD";
            String password = "dummypass";
            if (context.getResources().getBoolean(R.bool.sync_user_device) && !TextUtils.isEmpty(username)) {
                // device registration data sent along with the login request
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("action", "add");
                deviceInfo.put("userId", URLEncoder.encode(username, "utf-8"));
                deviceInfo.put("platform", "android");
                deviceInfo.put("uuid", Common.getDeviceUniqueId(context));
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // If the device has no Bluetooth adapter, the device name is empty.
                deviceInfo.put("deviceName", adapter != null ? adapter.getName() : "");
                return "" + DataHolder.mBaseUrl + context.getString(R.string.verify_login_device,
                        StringUtils.isEmpty(username) ? "" : URLEncoder.encode(username, "utf-8"),
                        StringUtils.isEmpty(password) ? "" : URLEncoder.encode(password, "utf-8"),
                        URLEncoder.encode(Base64.encode(DataHolder.mBaseUrl.getBytes()), "utf-8"),
                        URLEncoder.encode(Base64.encode(deviceInfo.toString().getBytes()), "utf-8"));
            }
            return "" + DataHolder.mBaseUrl + context.getString(R.string.verify_login,
                    StringUtils.isEmpty(username) ? "" : URLEncoder.encode(username, "utf-8"),
                    StringUtils.isEmpty(password) ? "" : URLEncoder.encode(password, "utf-8"),
                    URLEncoder.encode(Base64.encode(DataHolder.mBaseUrl.getBytes()), "utf-8"));
        } catch (Exception e) {
            return "";
        }
    }

    public static void onMSADLoginReceived(Context context, String user, String pass, Callbacks.LoginStatusListener listener) {
        user = decryptUsername(user, pass);
        // proceed only if the username could be decrypted
        if (StringUtils.isNotEmpty(user)) {
            // Index 0 holds the stored user and index 1 the password. The string "null" in both
            // slots is treated as nothing stored.
            String[] userData = MobileReplicaController.getNewInstance().getUserData(context);
            if ((userData[0].equals("null") && userData[1].equals("null")) ||
                    !userData[1].equals(pass)) {
                MobileReplicaController.saveUserData(context, user, pass, true);
                LoginTask t = new LoginTask(context,
                        user,
                        pass, (status, message) -> {
                    if (status == 1) {
                        if (listener != null)
                            listener.onLoginStatusChangedListener(true);
                    }
                }, false);
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // same user: extend the session, otherwise report the mismatch
                if (user.equals(userData[0])) {
                    updateSessionExpireDate(context, user);
                } else {
                    MobileReplicaDialog dialog = new MobileReplicaDialog(context,
                            context.getString(R.string.renew_session_title),
                            String.format(context.getString(R.string.renew_user_not_match), userData[0]));
                    dialog.show();
                }
            }
        }
    }


    /**
     * The method always returns true. The renew dialog appears only when a stored username exists
     * and is not the text "null", and its positive button opens the login URL in an external
     * browser.
     */
    public static boolean onMSADSessionExpired(Context context) {
        String userStored = context.getSharedPreferences(context.getString(R.string.user_prefs_file_key),
                Context.MODE_PRIVATE).getString(context.getString(R.string.username_pref_key), "");
        // Renew session
        if (!userStored.equals("null") && !userStored.equals(""))
            new MaterialDialog.Builder(context)
                    .title(R.string.renew_session_title)
                    .content(String.format(context.getString(R.string.renew_user_session), userStored))
                    .positiveText(R.string.button_renew)
                    .negativeText(R.string.button_cancel)
                    .onPositive((dialog1, which) ->
                            Common.goToExternalBrowser(context, getMSADLoginUrl(context)))
                    .show();
        return true;
    }

    /*
    \brief return String decrypted with the given password of the string cipher
    \details
    \param data encrypted data
    \param password
    \return String decrypted
     */
    private static String decryptUsername(String data, String pass) {
        // The text is URL-decoded, then Base64-decoded, then decrypted with the password's
        // characters and read as UTF-8. Empty data, a null password or a failed decryption all end
        // in null.
        try {
            JNCryptor cryptor = new AES256JNCryptor();
            if (StringUtils.isNotEmpty(data))
                return new String(cryptor.decryptData(android.util.Base64.decode(URLDecoder.decode(data, "UTF-8"), android.util.Base64.DEFAULT), pass.toCharArray()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
    \brief update the local parameter UNBLOCK_END_DATE with the session expiry time
    \details Only done if the stored username is the same as the given one.
    \param context of the activity used
    \param user User(String) who has signed in
     */
    private static void updateSessionExpireDate(Context context, String user) {
        try {
            // session expiry time, or -1 if no expiry is configured
            long nextSessionDateTime = (context.getResources().getInteger(R.integer.login_expiring_hours) > 0) ?
                    (System.currentTimeMillis() + context.getResources().getInteger(R.integer.login_expiring_hours) * 60 * 60 * 1000) : -1;
            String userStored = context.getSharedPreferences(context.getString(R.string.user_prefs_file_key),
                    Context.MODE_PRIVATE).getString(context.getString(R.string.username_pref_key), "");
            if (userStored.equals(user)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("UNBLOCK_END_DATE", nextSessionDateTime);
                editor.commit();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
