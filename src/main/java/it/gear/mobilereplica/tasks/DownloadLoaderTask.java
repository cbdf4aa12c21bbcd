/*
 * Fetches this device's loader image from the web service and caches it as loaderImage.webp in the
 * files dir, or deletes the cached copy when the reply does not decode as an image. The request
 * URL is the download_loader string resource filled with the session key, device id, platform, app
 * version, user, manufacturer and model.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class DownloadLoaderTask extends AsyncTask<Object, Void, String> {

	@Override
	protected String doInBackground(Object... params) {
		Context context = (Context) params[0];
		boolean isTV = Common.isTV(context);
		// The platform segment is "AndroidTV" on TV devices and "android" elsewhere.
		String platform = isTV ? "AndroidTV" : "android";
		String pathToSave = DataHolder.mBaseUrl;
		try {
			StringBuilder urlToCall = new StringBuilder(pathToSave);
			// The argument order must match the placeholders in R.string.download_loader; an empty
			// session key or user is sent as "null", and other values are UTF-8 URL-encoded.
			urlToCall.append(context.getString(R.string.download_loader,
					(StringUtils.isEmpty(DataHolder.mSessionKey)) ? "null"
							: URLEncoder.encode(DataHolder.mSessionKey, "utf-8"),
					Common.getDeviceUniqueId(context), platform, context
							.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionName,
					(StringUtils.isEmpty(DataHolder.mUser)) ? "null" : URLEncoder.encode(
							DataHolder.mUser, "utf-8"),
					Build.MANUFACTURER, Build.MODEL));
			
			InputStream in = WebserviceController.getNewInstance().returnInStream(
					urlToCall.toString());
			
			if(in != null){
				Bitmap b = BitmapFactory.decodeStream(in);
				// A reply that does not decode as a bitmap removes any previously saved loader
				// image instead of keeping it.
				if(b == null){
					File f = new File(context.getFilesDir().getAbsolutePath() + File.separator +"loaderImage.webp");
					if(f.exists()){
						f.delete();
					}
				}else{
					Common.saveFile(context, b, "loaderImage.webp");
				}
				in.close();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The task always returns null; its only effect is the saved or deleted file.
		return null;
	}

}
