/*
 * Builds a cover URL for a TV card, downloads the bitmap in the background and passes it to the
 * card presenter in onPostExecute. The parameters are positional: cover path, CardPresenter,
 * ImageCardView, item, RequestOptions and crc. doInBackground keeps the last five in fields for
 * onPostExecute to use. A null bitmap, including one caused by an encoding failure, is replaced by
 * the placeholder drawable.
 */
package it.gear.mobilereplica.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.leanback.widget.ImageCardView;

import com.bumptech.glide.request.RequestOptions;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.tv.presenter.CardPresenter;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class DownloadCoverTask extends AsyncTask<Object, Void, Bitmap> {
    private CardPresenter cardPresenter;
    private ImageCardView imageCardView;
    private Object item;
    private RequestOptions options;
    private String crc;

    @Override
    protected Bitmap doInBackground(Object... params) {
        String coverPath = (String) params[0];
        cardPresenter = (CardPresenter) params[1];
        imageCardView = (ImageCardView) params[2];
        item = params[3];
        options = (RequestOptions) params[4] ;
        crc = (String) params[5];
        String lastIssueHash = null;
        try {
            if (item instanceof Product) {
                // The hash stays null for a Product with no last issue and for items of any other
                // type.
                if(((Product) item).getLastIssue()!=null) {
                    lastIssueHash = ((Product) item).getLastIssue().getLastIssueHash();
                }
            } else if (item instanceof Issue) {
                lastIssueHash = ((Issue) item).getLastIssueHash();
            }

            String coverUrl;
            // A boolean resource decides whether the crc goes into the path, for example base +
            // path + /cover_crc/abc/sessionKey/key versus base + path + /sessionKey/key.
            boolean handleWithCrc = imageCardView.getContext().getResources().getBoolean(R.bool.handle_cover_with_crc);

            // An empty or null session key becomes the literal text null. Otherwise it is
            // URL-encoded as UTF-8, which is where the caught exception can come from.
            if (handleWithCrc)
                coverUrl = DataHolder.mBaseUrl  + coverPath + "/cover_crc/" + crc + "/sessionKey/"+ (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));
            else
                coverUrl = DataHolder.mBaseUrl  + coverPath +  "/sessionKey/"+  (StringUtils.isEmpty(DataHolder.mSessionKey) ? "null" : URLEncoder.encode(DataHolder.mSessionKey, "utf-8"));

            Log.d("--dvd7--", "hash : " + lastIssueHash);
            // the session key is kept out of the log
            Log.d("--dvd7--", "url : " + DataHolder.mBaseUrl + coverPath);
            Log.d("--dvd7--", "crc : " + crc);
            Bitmap bmp = MobileReplicaController.getNewInstance().downloadIssueCoverTV(imageCardView.getContext(), coverUrl, lastIssueHash);
            return bmp;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result == null) {
            result = BitmapFactory.decodeResource(imageCardView.getContext().getResources(), R.drawable.place_holder);
        }

        // The task passes itself to the presenter along with the card state it saved in
        // doInBackground.
        cardPresenter.loadCard(imageCardView, item, options, result, this);
    }
}
