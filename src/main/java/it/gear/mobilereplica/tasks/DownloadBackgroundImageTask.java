/*
 * Downloads an issue cover to use as a background image and reports it to a listener on the UI
 * thread, passing a fallback color when no bitmap comes back.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.DataHolder;

public class DownloadBackgroundImageTask extends AsyncTask<Object, Void, Bitmap> {
    private Callbacks.DownloadBackgroundImageListener mBackgroundImageListener;
    private String mBackgroundColor;
    
    @Override
    protected Bitmap doInBackground(Object... params) {
        // Parameters by position: [0] Context, [1] cover path relative to the base URL, [2] last
        // issue hash, [3] listener, and an optional [4] color string. A wrong order throws
        // ClassCastException.
        Context context = (Context) params[0];
        mBackgroundImageListener = (Callbacks.DownloadBackgroundImageListener) params[3];
        if(params.length == 5)
            mBackgroundColor = (String) params[4]; 
        String coverUrl = DataHolder.mBaseUrl + params[1];
        String lastIssueHash =  (String) params[2];
        Bitmap bitmap = MobileReplicaController.getNewInstance().downloadIssueCover(context, coverUrl, lastIssueHash);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(mBackgroundImageListener != null){
            mBackgroundImageListener.onBackgroundImageDownload(bitmap);
            // The listener gets the bitmap first, even when it is null, and then the failure
            // callback with the color; the color is null when only four params were given.
            if(bitmap == null)
                mBackgroundImageListener.onBackgroundImageFailure(mBackgroundColor);
        }
    }
}
