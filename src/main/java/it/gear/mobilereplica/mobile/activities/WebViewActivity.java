package it.gear.mobilereplica.mobile.activities;

import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.SettingsController;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.utils.Callbacks;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WebViewActivity extends CordovaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// init() must run before appView is used by handleUrlLoading and loadUrl.
		super.init();

		// In modalità manutenzione sostituisce il gestore standard della WebView.
		if(getResources().getBoolean(R.bool.enable_maintenance_behavior))
			handleUrlLoading();

		if(getResources().getBoolean(R.bool.webview_locked_in_portrait))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The page to open comes from the "urlToOpen" extra.
		loadUrl(getIntent().getStringExtra("urlToOpen"));
	}

	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		// Both down and up events for the back key are consumed. The activity finishes on release,
		// so back never moves through web history.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(event.getAction() == KeyEvent.ACTION_UP)
				finish();

			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Clears the shared web view callback once this activity is destroyed.
		Callbacks.setWebViewCallback(null);
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl)
	{
		// When the device is offline, the error becomes a dialog that closes the activity. Online
		// errors keep the default handling.
		if(!SettingsController.isOnline(this))
		{
			MobileReplicaDialog errorDialog = new MobileReplicaDialog(this, getString(R.string.connection_problem_message), getString(R.string.button_ok), new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
			errorDialog.show();
		}
		else
			super.onReceivedError(errorCode, description, failingUrl);// Tutte le altre volte esegue il comportamento di base del gestore dell'evento onReceivedError.
	}

	/**
	 * Gestore del caricamento delle risorse nella WebView.
	 */
	private void handleUrlLoading()
	{
		// Installa un nuovo gestore per poter comunicare al thread principale il termine del caricamento di una pagina
		// e poter gestire correttamente le validazioni dei certificati emessi ad-hoc.
		SystemWebView webView = (SystemWebView) appView.getEngine().getView();
		// This client is installed only when maintenance behaviour is enabled. Without it,
		// page-finished notifications never reach Callbacks.
		SystemWebViewClient systemWebViewClient = new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// The URL is reported before the base class handles the finished page.
				Callbacks.onWebViewUrlChanged(view.getContext(), url);
				super.onPageFinished (view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// Controlla se il certificato è stato emesso dall'autorità interna usata per i server del backend.
				// In tal caso permette immediatamente la connessione.
				boolean handled = false;

				try
				{
					if(error.getCertificate().getIssuedBy().getCName().equals("ContosoReader") &&
					   error.getCertificate().getIssuedBy().getOName().equals("Example Org"))
					{
						handled = true;
						handler.proceed();
					}
				} catch(Exception e)
				{
					e.getMessage();
				}

				// Contrariamente permette i comportamenti gestiti nella classe ancestor.
				if(!handled)
					super.onReceivedSslError(view, handler, error);
			}
		};
		webView.setWebViewClient(systemWebViewClient);
	}

}
