/*
 * Android TV activity that shows a single leanback guided step, either a logout confirmation or a
 * login form, picked by the "Logout" boolean intent extra. The login step saves the typed username
 * and password into static fields that both steps and the activity share, and onCreate clears
 * them. Continue checks both values and runs LoginTask on the thread pool. Its callback broadcasts
 * LOGIN_STATE_CHANGED_EVENT and closes the activity on success, or opens an error step. The logout
 * step calls IssuesController.logoutUser, sends the same broadcast and closes.
 */
package it.gear.mobilereplica.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.IssuesController;
import it.gear.mobilereplica.tasks.LoginTask;
import it.gear.mobilereplica.tv.Utils;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the login or the logout step as a guided step.
 */
public class AuthenticationActivity extends FragmentActivity {

    /**
     * Action ids: the logout step uses BACK and LOGOUT, the login step uses CONTINUE. The two
     * login text fields get no id, so the click handlers tell them apart by title.
     */
    private static final int BACK = 0;
    private static final int LOGOUT = 1;
    private static final int CONTINUE = 2;

    /**
     * These are static so the static nested fragments can write them, which means their values
     * outlive any one activity instance.
     */
    private static String mUsername;
    private static String mPassword;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reset and the new root step happen only on a fresh start. After recreation the
        // fragment manager restores the step that was showing, and the fields keep the text
        // already typed.
        if (savedInstanceState == null) {
            // a new step starts with empty fields: the static ones still hold the last step's credentials
            mUsername = null;
            mPassword = null;
            // If the extra is missing it defaults to false, which opens the login step.
            GuidedStepFragment.addAsRoot(this, getIntent().getBooleanExtra("Logout", false) ? new LogoutFragment() : new LoginFragment(), android.R.id.content);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

	@Override
	protected void onStart() {
		super.onStart();
        // Audio focus is requested every time the activity becomes visible, not only when it is
        // first created.
        Common.requestAudioFocus(getApplicationContext());
	}
    
    /**
     * Logout Fragment
     */
    public static class LogoutFragment extends GuidedStepFragment {

    	@Override
    	public int onProvideTheme() {
    		return R.style.MR_Leanback_GuidedStep_First;
    	}
    	
        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
        	String title = getString(R.string.logout);
        	// The description is the stored user value followed by the logout message. Only for an
        	// Italian default locale are a space, the app name and "?" added after it.
        	String description = DataHolder.mUser + getString(R.string.logout_message);
        	if (Locale.getDefault().getLanguage().equals("it"))
        		description += " " + getString(R.string.app_name) + "?";

            return new GuidanceStylist.Guidance(title, description, "", null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        	actions.add(new GuidedAction.Builder(getActivity()).id(LOGOUT).title(R.string.logout).description(R.string.delete_all_warning_message).build());

            actions.add(new GuidedAction.Builder(getActivity()).id(BACK).title(R.string.button_cancel).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

            if (action.getId() == LOGOUT) {
            	handleLogout();
            } else if (action.getId() == BACK) {
                // finishAfterTransition is available from API 21 (Lollipop), so older devices just
                // call finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().finishAfterTransition();
                } else {
                    getActivity().finish();
                }
            }
        }

        /**
         * Handle logout.
         */
        private void handleLogout() {
        	// The broadcast below carries no LoginState extra. The login broadcast sets it to
        	// true.
        	IssuesController.logoutUser(getActivity(), false);
            Intent intent = new Intent("LOGIN_STATE_CHANGED_EVENT");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().finishAfterTransition();
            } else {
                getActivity().finish();
            }
        }
    }
    
    /**
     * Sign in step.
     */
    public static class LoginFragment extends GuidedStepFragment {

    	@Override
    	public int onProvideTheme() {
    		return R.style.MR_Leanback_GuidedStep_First;
    	}
    	
        @Override
        @NonNull
        public GuidanceStylist.Guidance onCreateGuidance(@NonNull Bundle savedInstanceState) {
        	String title = getString(R.string.login_btn_enter);
        	String description = getString(R.string.authentication_description);

            return new GuidanceStylist.Guidance(title, description, "", null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        	// Each field's editable description holds the typed text, which later comes back as
        	// label2. The password field masks its input.
        	actions.add(new GuidedAction.Builder(getActivity()).title(getString(R.string.username_field_hint)).descriptionEditable(true).build());
        	actions.add(new GuidedAction.Builder(getActivity()).title(getString(R.string.password_field_hint)).descriptionEditable(true)
                    .descriptionInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(CONTINUE).title(getString(R.string.button_continue)).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {

        	// Title matching is checked before the id. A field only writes its static value when
        	// its edit is committed, so a field the user never commits stays null.
        	if (action.getTitle().equals(getString(R.string.username_field_hint)))
        		mUsername = action.getLabel2().toString();
        	else if (action.getTitle().equals(getString(R.string.password_field_hint)))
        		mPassword = action.getLabel2().toString();
        	else if (action.getId() == CONTINUE)
        		handleLogin();
        }

        @Override
		public void onGuidedActionEditCanceled(GuidedAction action) {

        	// Text is saved even when an edit is cancelled, as long as label2 is not null, so
        	// leaving a field this way does not lose what was typed.
        	if (action.getTitle().equals(getString(R.string.username_field_hint))) {
        		if (action.getLabel2() != null)
        			mUsername = action.getLabel2().toString();
        	}
        	else if (action.getTitle().equals(getString(R.string.password_field_hint))) {
        		if (action.getLabel2() != null)
        			mPassword = action.getLabel2().toString();
        	}
			super.onGuidedActionEditCanceled(action);
		}
        
        /**
		 * Handle login.
		 */
		private void handleLogin() {
			// the answer may come after the step is gone (back pressed): it goes to the activity the login started from
			final Activity activity = getActivity();

			// The two checks run independently, so an empty username and an empty password raise
			// two toasts. The task starts only when both are non-empty. For example, username "a"
			// with no password gives one toast and no login.
			if (android.text.TextUtils.isEmpty(mUsername))
				Toast.makeText(LoginFragment.this.getActivity(), 
						getString(R.string.username_field_hint) + 
						" " + getString(R.string.not_valid_message), Toast.LENGTH_SHORT).show();

			if (android.text.TextUtils.isEmpty(mPassword))
				Toast.makeText(LoginFragment.this.getActivity(), 
						getString(R.string.password_field_hint) + 
						" " + getString(R.string.not_valid_message), Toast.LENGTH_SHORT).show();
			
			if (StringUtils.isNotEmpty(mUsername) && StringUtils.isNotEmpty(mPassword))
				new LoginTask(getActivity(), mUsername, mPassword, new Callbacks.IVerifyLoginCallback() {

					@Override
					public void onLoginVerified(int resultCode, String message) {
						// 1 broadcasts LoginState true and closes the activity. 2 shows the
						// message the task returned. 3 shows the fixed connection-problem text.
						// Any other code does nothing.
						switch (resultCode) {
						case 1:
							activity.getResources().getBoolean(R.bool.use_easy_tracker);

							Intent intent = new Intent("LOGIN_STATE_CHANGED_EVENT");
							intent.putExtra("LoginState", true);
							LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				            	activity.finishAfterTransition();
							} else {
								activity.finish();
							}
							break;
						case 2:
							// The error step is placed in the guided step root container of the
							// activity the login started from.
							Utils.showErrorFragment(activity, message, null, R.id.guidedstep_root);
							break;
						case 3:
							Utils.showErrorFragment(activity, 
									activity.getString(R.string.connection_problem_message), null, R.id.guidedstep_root);
							break;
						}
					}
				}, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
    }
}
