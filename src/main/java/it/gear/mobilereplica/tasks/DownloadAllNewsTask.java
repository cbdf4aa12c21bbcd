/*
 * Fetches the news list for the current app, user, session and device from the web service and
 * syncs it with local storage on a background thread. An entry marked disabled is deleted locally,
 * and it is collected in disabledNews when the delete reports success. Any other entry not already
 * recorded is downloaded as a zip into the cache dir, unzipped into a files-dir folder named by
 * its hash, saved to the database and collected in receivedUnreadNews. Old news is pruned after
 * the loop whether or not the loop threw. onPostExecute then hands both lists to the listener on
 * the UI thread.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.NewsController;
import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.model.News;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadAllNewsTask extends AsyncTask<Void, News, Void> {

	/**
	 * Held weakly so the task does not keep the Context alive for the length of the downloads.
	 */
	private WeakReference<Context> mContextWeakRef;
	private Callbacks.OnDownloadAllNewsListener mListener;
	/**
	 * Both lists are rebuilt at the start of each doInBackground run and read in onPostExecute.
	 */
	private List<News> receivedUnreadNews;
    private List<News> disabledNews;

	public DownloadAllNewsTask(Context context) {
		mContextWeakRef = new WeakReference<Context>(context);
	}

	public void setOnDownloadAllNewsListener(Callbacks.OnDownloadAllNewsListener listener) {
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The lists are created before the try, so onPostExecute receives non-null lists even when
		// the request itself throws.
		receivedUnreadNews = new ArrayList<News>();
        disabledNews = new ArrayList<News>();
		final Context context = mContextWeakRef.get();
		final String sharedPrefsName = mContextWeakRef.get().getString(R.string.shared_pref_name);
		final SharedPreferences sp = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

		try {

			final StringBuilder downloadNewsUrl = new StringBuilder(DataHolder.mBaseUrl);
			downloadNewsUrl.append("getNews/app_id/");
			downloadNewsUrl.append(DataHolder.mAppId);
			downloadNewsUrl.append("/user/");
			downloadNewsUrl.append(DataHolder.mUser);
			downloadNewsUrl.append("/sessionKey/");
			downloadNewsUrl.append(DataHolder.mSessionKey);
			downloadNewsUrl.append("/plattform/");
			downloadNewsUrl.append("android");
			downloadNewsUrl.append("/deviceId/");
			downloadNewsUrl.append(Common.getDeviceUniqueId(mContextWeakRef.get()));
			downloadNewsUrl.append("/currentDate/");
			// The stored value is divided by 1000 to send whole seconds, e.g. 1700000000123
			// becomes 1700000000; when the key is absent, 0 is sent.
			downloadNewsUrl.append((sp.getLong("last_open_date", 0) / 1000));
			downloadNewsUrl.append("/version/");
			downloadNewsUrl.append(mContextWeakRef.get().getPackageManager().getPackageInfo(mContextWeakRef.get().getPackageName(), 0).versionName);
			downloadNewsUrl.append("/country/");
			downloadNewsUrl.append(mContextWeakRef.get().getSharedPreferences(mContextWeakRef.get().getString(R.string.shared_pref_name), Context.MODE_PRIVATE).getString("COUNTRY_FILTER", "all"));
            downloadNewsUrl.append("/language/");
            // Locale.toString yields forms such as en_US, which go into the path as they are.
            downloadNewsUrl.append(Locale.getDefault());
            downloadNewsUrl.append("/filter/null");

			// A failed call or a reply without a "news" array throws here and jumps to the catch,
			// so both lists stay empty.
			final JSONObject responseJsonObj = WebserviceController.getNewInstance().callWebService(downloadNewsUrl.toString(), true);
			final JSONArray receivedNews = responseJsonObj.getJSONArray("news");

			for(int i = 0; i < receivedNews.length(); i++){
				final JSONObject singleNewsJsonObj = receivedNews.optJSONObject(i);

				final String newsHash = singleNewsJsonObj.optString("last_issue_hash");
				final String newsTitle = singleNewsJsonObj.optString("last_issue_title");
				// Any status other than "disabled", including a missing one (optString gives ""),
				// becomes "N".
				final String newsStatus = (singleNewsJsonObj.optString("status").equals("disabled")) ? "D" : "N";
				// getLong throws when the timestamp is missing, and this ends the whole loop, not
				// just this entry.
				final long newsTimestamp = singleNewsJsonObj.getLong("last_issue_timestamp");
				
				final News news = new News(newsHash, newsTitle, "", newsStatus, newsTimestamp);
				
				if(news.getStatus().equals("D")){
					// An entry is reported as disabled only when the local delete returns true.
					if(NewsController.deleteNews(mContextWeakRef.get(), news))
						disabledNews.add(news);
				} else {
					final boolean isPresentNews = NewsController.isNewsRecordPresent(mContextWeakRef.get(), news);
					// News already stored is skipped, so repeated runs download only new items.
					if(isPresentNews){
						continue;
					}
					final String downloadZipUrl = singleNewsJsonObj.optString("download_url");

					StringBuilder downloadNewsUrlPath = new StringBuilder(DataHolder.mBaseUrl);
					downloadNewsUrlPath.append(downloadZipUrl);
					downloadNewsUrlPath.append("/sessionKey/");
					// An empty session key is sent as the literal "null"; otherwise it is UTF-8
					// URL-encoded because it is placed in a path segment.
					final String sessionKey = StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8");
					downloadNewsUrlPath.append(sessionKey);

					final File outputFile = new File(mContextWeakRef.get().getCacheDir(), newsHash + ".zip");
					final URL mUrl = new URL(downloadNewsUrlPath.toString());
					final URLConnection ucon = mUrl.openConnection();
					// The length comes from this connection, while the body is read from a second
					// stream opened on the same URL; -1 means the length is unknown.
					final int contentLength = ucon.getContentLength();
					final DataInputStream is = new DataInputStream(mUrl.openStream());
					final byte[] buffer;
					// With a known length, readFully fills the exact-size buffer or throws
					// EOFException if the stream ends early; with an unknown length, the body is
					// copied into a growing byte stream.
					if (contentLength >= 0) {
						buffer = new byte[contentLength];
						is.readFully(buffer);
					} else {
						final ByteArrayOutputStream bos = new ByteArrayOutputStream();
						Common.copy(is, bos);
						buffer = bos.toByteArray();
					}
					is.close();
					final DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
					fos.write(buffer);
					fos.flush();
					fos.close();

					// unzippo il file appena scaricato
					final File destFolder = new File(mContextWeakRef.get().getFilesDir() + "/"+newsHash);
					// The target folder is created before unzipping so the extraction has
					// somewhere to write.
					destFolder.mkdirs();
					Common.unzip(outputFile, destFolder);
					
					// Elimino il file zip
					outputFile.delete();

					// The record is saved only after download and unzip succeed, so an item that
					// failed finds no record on the next run and is fetched again.
					NewsController.saveOnDb(mContextWeakRef.get(), news);

					receivedUnreadNews.add(news);

				}
			}
		} catch (Exception e) {
			// Any exception stops the remaining entries; items already handled stay in the lists.
			e.printStackTrace();
		}
		
		// This runs outside the try, so pruning happens even after a failed request.
		NewsController.removeOldNews(mContextWeakRef.get());

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Without a listener the collected lists are simply dropped.
		if(mListener != null){
			mListener.onUnreadNewsReceived(receivedUnreadNews);
            mListener.onDisabledNewsReceived(disabledNews);
		}
		super.onPostExecute(result);
	}
}
