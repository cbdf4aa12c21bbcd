/*
 * Full-screen leanback error page whose message and optional button label come from the "Message"
 * and "ButtonLabel" arguments. Pressing the button removes the fragment, pops the back stack and
 * sends a local "ERROR_DIALOG_DISMISSED_EVENT" broadcast, which the video player treats as a retry
 * signal.
 */
package it.gear.mobilereplica.tv.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.ErrorFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.gear.mobilereplica.base.R;

public class DialogErrorFragment extends ErrorFragment {
	private static final int TIMER_DELAY = 1000;
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.app_name));
		setErrorContent();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void setErrorContent() {
		setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.lb_ic_sad_cloud));
		// The caller must set arguments; with no bundle this call throws, and a missing "Message"
		// key leaves the message null.
		String msg = getArguments().getString("Message", null);
		setMessage(msg);
		setDefaultBackground(true);
		String btnText = getArguments().getString("ButtonLabel", null);
		// An empty or absent label falls back to the OK string.
		setButtonText(TextUtils.isEmpty(btnText)?getResources().getString(R.string.button_ok):btnText);
		setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().beginTransaction().remove(DialogErrorFragment.this).commit();
				getFragmentManager().popBackStack();
				// This action must match the IntentFilter registered in MRPlaybackFragment, whose
				// receiver calls onRetry on the player glue.
				Intent intent = new Intent("ERROR_DIALOG_DISMISSED_EVENT");
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			}
		});
	}

	
}
