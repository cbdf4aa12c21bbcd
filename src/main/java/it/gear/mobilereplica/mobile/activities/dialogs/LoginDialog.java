/*
 * Drives the login, logout, registration and password-recovery dialogs, all built with
 * MaterialDialog. createLoginDialog and createLoginURL first read the stored user data; if a user
 * is already stored they open a logout confirmation instead. Otherwise the login dialog, sometimes
 * preceded by a register-or-login choice, collects credentials, hashes the password with
 * GetHashedPasswordTask and checks it with LoginTask. The instance fields are set by those two
 * entry methods and then read by the private handlers and their callbacks, so one of the two must
 * run before any handler fires. showPasswordDialog is a separate static re-entry prompt for a
 * known username; it reports its outcome through PasswordChangeListener and marks its visibility
 * in DataHolder.
 */
package it.gear.mobilereplica.mobile.activities.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.controller.MSADUserController;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.tasks.GetHashedPasswordTask;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tasks.RegisterUserTask;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LoginDialog {

    /**
     * Context, login dialog and status listener are shared by every private handler and callback
     * below. They are set only in createLoginURL and createLoginDialog, and mLoginDialog stays
     * null on the createLoginURL path.
     */
    private Context mContext;
    private MaterialDialog mLoginDialog;
    private Callbacks.LoginStatusListener mLoginStatusListener;


    /**
     * Returns the literal "LOGOUT" when a user is already stored and starts the logout
     * confirmation. Otherwise it returns the MSAD login URL and shows no dialog, so the caller
     * must branch on that sentinel string.
     */
    public String createLoginURL(Context mContext, Callbacks.LoginStatusListener mListener) {

        this.mContext = mContext;
        this.mLoginStatusListener = mListener;

        String[] userData = MobileReplicaController.getNewInstance().getUserData(this.mContext);
        // A user counts as logged in only when both the first and second stored values differ from
        // the literal text "null", not from a null reference; the first value is shown as the
        // email in the logout message.
        if (!userData[0].equals("null") && !userData[1].equals("null")) {
            handleLogout(userData[0]);
            return "LOGOUT";
        } else {
            return MSADUserController.getMSADLoginUrl(this.mContext);
        }
    }


    /**
     * Builds the credential dialog but may never show it: an already stored user gets the logout
     * flow, and with registration enabled the dialog is shown only after the pre-registration
     * choice.
     */
    public void createLoginDialog(Context mContext, Callbacks.LoginStatusListener mListener) {

        this.mContext = mContext;
        this.mLoginStatusListener = mListener;

        String[] userData = MobileReplicaController.getNewInstance().getUserData(this.mContext);
        if (!userData[0].equals("null") && !userData[1].equals("null")) {
            handleLogout(userData[0]);
            return;
        }

        // autoDismiss(false) stops the buttons from closing the dialog on their own, so a failed
        // validation in handleLogin leaves it open; each handler dismisses it explicitly.
        mLoginDialog = new MaterialDialog.Builder(this.mContext)
                .title(R.string.login_btn_enter)
                .autoDismiss(false)
                .customView(R.layout.login_layout, true)
                .positiveText(R.string.login_btn_enter)
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        handleLogin();
                    }
                }).build();

        View mLoginView = mLoginDialog.getCustomView();

        // Without an inflated custom view there are no fields to wire, so the method returns and
        // the dialog is never shown.
        if (mLoginView == null) { return; }

        final EditText usernameView = (EditText) mLoginView.findViewById(R.id.username_edit);
        // Clears a validation error set by handleLogin once the field loses focus holding some
        // text. An empty field keeps its error.
        usernameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = ((EditText) view);
                    if (StringUtils.isNotEmpty(editText.getText().toString())){
                        editText.setError(null);
                    }
                }
            }
        });

        EditText passwordEdit = (EditText) mLoginView.findViewById(R.id.password_edit);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = ((EditText) view);
                    if (StringUtils.isNotEmpty(editText.getText().toString())){
                        editText.setError(null);
                    }
                }
            }
        });

        // With registration enabled, the login dialog is handed to handlePreRegistration and the
        // forgot-password link is not wired. Without it, the link is set up and the dialog is
        // shown at once.
        if (this.mContext.getResources().getBoolean(R.bool.enable_registration)) {
            handlePreRegistration();
        } else {
            handleRecoverPassword(mLoginView);
            mLoginDialog.show();
        }
    }


    /**
     * Static prompt that re-asks the password for mUsername. Either button or a cancel ends in
     * exactly one listener call: onConfirmListener only when LoginTask reports 1, onCancelListener
     * for every other outcome. The listener may be null.
     */
    public static void showPasswordDialog(final Context mContext,
                                          final String mUsername,
                                          final PasswordChangeListener mPasswordChangeListener) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                    .title(R.string.dialog_title)
                    .autoDismiss(false)
                    .canceledOnTouchOutside(false)
                    .customView(R.layout.reenter_password, true)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Resets the shared flag set before showing, so other code sees that
                            // the prompt is gone.
                            DataHolder.mWrongPasswordDialogShown = false;
                            dialog.dismiss();
                            try {
                                if (mPasswordChangeListener != null) {
                                    mPasswordChangeListener.onCancelListener();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    })
                    .cancelListener(dialog -> {
                        if (mPasswordChangeListener != null) {
                            mPasswordChangeListener.onCancelListener();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {

                            try {

                                DataHolder.mWrongPasswordDialogShown = false;

                                View mLoginView = dialog.getCustomView();
                                if (mLoginView == null) { return; }

                                EditText passwordEdit = (EditText) mLoginView.findViewById(R.id.password_edit);

                                final String password = passwordEdit.getText().toString();

                                // An empty password only sets an error and keeps the prompt open,
                                // since autoDismiss is off.
                                if (StringUtils.isEmpty(password)){
                                    passwordEdit.setError(mContext.getString(R.string.password_field_hint) + " " + mContext.getString(R.string.not_valid_message));
                                } else {
                                    passwordEdit.setError(null);
                                    passwordEdit.clearFocus();
                                    dialog.dismiss();

                                    // The password is hashed first, then the hash is verified.
                                    // Unlike handleLogin, an empty hash is passed to LoginTask as
                                    // it is, with no fallback to the plain password.
                                    new GetHashedPasswordTask(mContext, mUsername, password, new GetHashedPasswordTask.GetHashedPasswordListener() {
                                        @Override
                                        public void OnGetHashedPasswordTaskFinished(final String hashedPassword) {

                                            new LoginTask(mContext, mUsername, hashedPassword, new Callbacks.IVerifyLoginCallback() {
                                                @Override
                                                public void onLoginVerified(int result, String message) {
                                                    if (result == 1) {
                                                        if (mPasswordChangeListener != null) {
                                                            mPasswordChangeListener.onConfirmListener();
                                                        }
                                                    } else {
                                                        if (mPasswordChangeListener != null) {
                                                            mPasswordChangeListener.onCancelListener();
                                                        }
                                                    }
                                                }
                                            }, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }).execute();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            // Set before show so the flag is already true when the prompt appears; the button
            // handlers set it back to false.
            DataHolder.mWrongPasswordDialogShown = true;
            MaterialDialog mPasswordDialog = builder.show();

            // The forgot-password link appears only when the recover_password resource is true and
            // DataHolder.sUseServerAddress is false, the same condition used in
            // handleRecoverPassword.
            if (mContext.getResources().getBoolean(R.bool.recover_password) && !DataHolder.sUseServerAddress) {
                TextView forgotPasswordTextView = (TextView) mPasswordDialog.findViewById(R.id.forgot_password);
                forgotPasswordTextView.setVisibility(View.VISIBLE);
                forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        View vDialog = LayoutInflater.from(mContext).inflate(R.layout.recover_password, null);
                        AutoCompleteTextView emailEditText = (AutoCompleteTextView) vDialog.findViewById(R.id.email);

                        // When a current username is known it is used as the recovery email and
                        // locked against edits; otherwise the field starts empty and stays
                        // editable.
                        if (MobileReplicaController.getActualUsername(mContext) != null) {
                            emailEditText.setText(MobileReplicaController.getActualUsername(mContext));
                            emailEditText.setEnabled(false);
                        }


                        new MaterialDialog.Builder(mContext)
                                .title(R.string.retrieve_password)
                                .autoDismiss(false)
                                .customView(vDialog, true)
                                .positiveText(R.string.retrieve_password)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog mDialog, DialogAction which) {
                                        View vDialog = mDialog.getCustomView();
                                        if (vDialog == null) { return; }
                                        AutoCompleteTextView emailEditText = (AutoCompleteTextView) vDialog.findViewById(R.id.email);
                                        final String mEmailAddress = emailEditText.getText().toString();
                                        // Both an empty string and a malformed address keep the
                                        // dialog open with an error on the field; only a valid
                                        // address starts the request.
                                        if (!StringUtils.isEmpty(mEmailAddress) && Common.isEmailValid(mEmailAddress)) {
                                            emailEditText.setError(null);
                                            mDialog.dismiss();
                                            // The recovery call runs on the thread pool while a
                                            // spinner is shown; onPostExecute closes the spinner
                                            // and reports success or a generic error.
                                            new AsyncTask<Void, Void, Boolean>() {

                                                private MaterialDialog progressDialog;

                                                @Override
                                                protected void onPreExecute() {
                                                    progressDialog = new MaterialDialog.Builder(mContext)
                                                            .content(R.string.loading_wait_message)
                                                            .progress(true, 0)
                                                            .show();
                                                }

                                                @Override
                                                protected Boolean doInBackground(Void... voids) {
                                                    return MobileReplicaController.getNewInstance().recoverPassword(mContext, mEmailAddress);
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean aBoolean) {
                                                    progressDialog.dismiss();
                                                    if (aBoolean) {
                                                        new MobileReplicaDialog(mContext,
                                                                mContext.getString(R.string.retrieve_password_success)).show();
                                                    } else {
                                                        new MobileReplicaDialog(mContext,
                                                                mContext.getString(R.string.operation_error)).show();
                                                    }
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        } else {
                                            emailEditText.setError(mContext.getString(R.string.prompt_email) + " " + mContext.getString(R.string.not_valid_message));
                                        }
                                    }
                                })
                                .show();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks whether to log in or register. Login shows the already built mLoginDialog, so this must
     * only run after createLoginDialog has built it.
     */
    private void handlePreRegistration() {

        new MaterialDialog.Builder(mContext)
                .title(R.string.registration)
                .autoDismiss(false)
                .content(R.string.register)
                .positiveText(R.string.register_login)
                .negativeText(R.string.register_registration)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        startRegistration();

                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        mLoginDialog.show();
                    }
                })
                .show();
    }


    /**
     * Registration form with a single email field. An invalid address shows an error dialog on top
     * and keeps the form open. A valid one starts RegisterUserTask, and the form is dismissed only
     * when that task finishes, followed by the ok or ko message.
     */
    private void startRegistration() {

        new MaterialDialog.Builder(mContext)
                .title(R.string.registration)
                .autoDismiss(false)
                .customView(R.layout.registration_layout, true)
                .positiveText(R.string.register_button)
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        try {
                            View mProgressView = dialog.getCustomView();
                            if (mProgressView == null) { return; }

                            String emailAddress = ((EditText) mProgressView.findViewById(R.id.email_edit)).getText().toString();
                            if (Common.isEmailValid(emailAddress)) {
                                new RegisterUserTask(emailAddress) {
                                    @Override
                                    protected void onPostExecute(Boolean mRegistrationResult) {
                                        super.onPostExecute(mRegistrationResult);
                                        dialog.dismiss();
                                        String mMessage = mRegistrationResult ? mContext.getString(R.string.registration_ok) : mContext.getString(R.string.registration_ko);
                                        new MobileReplicaDialog(mContext, mMessage).show();
                                    }
                                }.execute();
                            } else {
                                new MobileReplicaDialog(mContext, mContext.getString(R.string.wrong_email)).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).show();
    }


    /**
     * Wires the forgot-password link of the login view under the same resource and server-address
     * condition as showPasswordDialog. The recovery email is prefilled with whatever is typed in
     * the username field.
     */
    private void handleRecoverPassword(final View mLoginView) {
        if (mContext.getResources().getBoolean(R.bool.recover_password) && !DataHolder.sUseServerAddress) {
            TextView forgotPasswordTextView = (TextView) mLoginView.findViewById(R.id.forgot_password);
            forgotPasswordTextView.setVisibility(View.VISIBLE);
            forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Dialog for entering email for password recover
                    View vDialog = LayoutInflater.from(mContext).inflate(R.layout.recover_password, null);
                    AutoCompleteTextView emailEditText = (AutoCompleteTextView) vDialog.findViewById(R.id.email);
                    emailEditText.setText(((EditText)mLoginView.findViewById(R.id.username_edit)).getText());
                    new MaterialDialog.Builder(mContext)
                            .title(R.string.retrieve_password)
                            .autoDismiss(false)
                            .customView(vDialog, true)
                            .positiveText(R.string.retrieve_password)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    View vDialog = dialog.getCustomView();
                                    if (vDialog == null) { return; }
                                    AutoCompleteTextView emailEditText = (AutoCompleteTextView) vDialog.findViewById(R.id.email);
                                    final String mEmailAddress = emailEditText.getText().toString();
                                    if (!StringUtils.isEmpty(mEmailAddress) && Common.isEmailValid(mEmailAddress)) {
                                        emailEditText.setError(null);
                                        dialog.dismiss();
                                        // A valid address also closes the login dialog, so the
                                        // user has to open it again after recovery.
                                        mLoginDialog.dismiss();
                                        new AsyncTask<Void, Void, Boolean>() {

                                            private MaterialDialog progressDialog;

                                            @Override
                                            protected void onPreExecute() {
                                                progressDialog = new MaterialDialog.Builder(mContext)
                                                        .content(R.string.loading_wait_message)
                                                        .progress(true, 0)
                                                        .show();
                                            }

                                            @Override
                                            protected Boolean doInBackground(Void... voids) {
                                                return MobileReplicaController.getNewInstance().recoverPassword(mContext, mEmailAddress );
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean aBoolean) {
                                                progressDialog.dismiss();
                                                if (aBoolean) {
                                                    new MobileReplicaDialog(mContext,
                                                            mContext.getString(R.string.retrieve_password_success)).show();
                                                } else {
                                                    new MobileReplicaDialog(mContext,
                                                            mContext.getString(R.string.operation_error)).show();
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        emailEditText.setError(mContext.getString(R.string.prompt_email) + " " + mContext.getString(R.string.not_valid_message));
                                    }
                                }
                            })
                            .show();
                }
            });
        }
    }


    /**
     * Reads both fields from the login view and validates them one by one, so both errors can show
     * at once. Example: an empty username with password "x" marks only the username and starts no
     * task. Only when both are non-empty does the hash and login chain start.
     */
    private void handleLogin(){

        View mProgressView = mLoginDialog.getCustomView();
        if (mProgressView == null) { return; }

        final TextView errorMessage = (TextView) mProgressView.findViewById(R.id.error_msg);
        final EditText usernameView = (EditText) mProgressView.findViewById(R.id.username_edit);
        EditText passwordEdit = (EditText) mProgressView.findViewById(R.id.password_edit);

        final String password = passwordEdit.getText().toString();
        final String username = usernameView.getText().toString();

        if (StringUtils.isEmpty(username)){
            usernameView.setError(mContext.getString(R.string.username_field_hint) + " " + mContext.getString(R.string.not_valid_message));
        }
        if (StringUtils.isEmpty(password)){
            passwordEdit.setError(mContext.getString(R.string.password_field_hint) + " " + mContext.getString(R.string.not_valid_message));
        }

        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {

            // Focus is cleared before the async work, which also runs the focus listeners that
            // clear any earlier errors.
            usernameView.clearFocus();
            passwordEdit.clearFocus();

            new GetHashedPasswordTask(mContext, username, password, new GetHashedPasswordTask.GetHashedPasswordListener() {
                @Override
                public void OnGetHashedPasswordTaskFinished(String hashedPassword) {
                    // If hashing yields an empty string, the plain password is sent to LoginTask
                    // in its place.
                    if (hashedPassword.isEmpty()) hashedPassword = password;

                    if(!hashedPassword.isEmpty()) {
                        new LoginTask(mContext, username, hashedPassword, (result, message) -> {
                            // Result 1 hides the error, closes the dialog and reports logged in.
                            // Result 2 shows the login-failed text, 3 shows the connection-error
                            // text, and any other value leaves the dialog as it is.
                            switch (result) {
                                case 1:
                                    errorMessage.setVisibility(View.GONE);

                                    mContext.getResources().getBoolean(R.bool.use_easy_tracker);

                                    mLoginDialog.dismiss();
                                    mLoginStatusListener.onLoginStatusChangedListener(true);
                                    break;
                                case 2:
                                    errorMessage.setVisibility(View.VISIBLE);
                                    errorMessage.setText(R.string.pref_connection_state_login_failed);
                                    break;
                                case 3:
                                    errorMessage.setVisibility(View.VISIBLE);
                                    errorMessage.setText(R.string.pref_connection_state_connection_error);
                                    break;
                            }
                        }, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        errorMessage.setVisibility(View.VISIBLE);
                        errorMessage.setText(R.string.pref_connection_state_login_failed);
                    }
                }
            }).execute();
        }
    }


    private void handleLogout(String mUserEmail) {
        String mLogoutMessage = mUserEmail + mContext.getString(R.string.logout_message);
        if (Locale.getDefault().getLanguage().equals("it")) {
            mLogoutMessage += " " + mContext.getString(R.string.app_name) + "?";
        }
        new MaterialDialog.Builder(mContext)
                .title(R.string.logout)
                .content(mLogoutMessage)
                .positiveText(R.string.logout)
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Logging out goes through a second warning dialog from confirmLogout;
                        // nothing is cleared yet at this step.
                        confirmLogout();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the delete-all warning. Only Continue runs IssuesController.logoutUser on the thread
     * pool behind a non-cancelable spinner, then reports logged out to the listener if one is set.
     * Cancel has no listener and does nothing more.
     */
    private void confirmLogout(){

        View.OnClickListener confirmListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AsyncTask<Void, Void, Void>(){

                    ProgressDialog mProgressDialog;

                    @Override
                    protected void onPreExecute(){
                        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading_wait_message), true, false);
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        IssuesController.logoutUser(mContext, false);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        if (mLoginStatusListener != null) {
                            mLoginStatusListener.onLoginStatusChangedListener(false);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        };

        new MobileReplicaDialog(
                mContext, mContext.getString(R.string.delete_all_warning_message),
                mContext.getString(R.string.button_continue), confirmListener,
                mContext.getString(R.string.button_cancel), null).show();
    }


    /**
     * Callback for showPasswordDialog. onConfirmListener fires only on a verified login;
     * onCancelListener fires on cancel, the Cancel button or a failed login.
     */
    public interface PasswordChangeListener{
        void onCancelListener();
        void onConfirmListener();
    }
}
