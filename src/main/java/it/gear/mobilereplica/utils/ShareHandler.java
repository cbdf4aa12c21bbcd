/*
 * Shares a title, link or text plus an optional bitmap to social apps. The Facebook path builds an
 * Open Graph story and passes it to the Facebook SDK's ShareDialog, reporting SDK errors in an app
 * dialog. The Twitter and LinkedIn paths go through share(). That method writes the bitmap to a
 * temp PNG on external storage, queries activities that accept an image send intent, and launches
 * the first one whose package or activity name contains the given package string. When no target
 * is found, the public methods show an alert whose message puts the network's display name in
 * place of a § placeholder.
 */
package it.gear.mobilereplica.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public final class ShareHandler {
    /**
     * callbackManager must be the one the calling Activity forwards its activity results to, since
     * the registered callback is driven through it. nameSpace is used as og:type, as the object
     * key inside the action and as the preview property name, so one value has to fit all three
     * roles.
     */
    public static void shareViaFacebook(final Activity mContext,
                                                     CallbackManager callbackManager,
                                                     final String nameSpace, final String actionType, final String titleToShare, final String link, Bitmap image) {
        try {
            final ShareDialog shareDialog = new ShareDialog(mContext);
            // Success and cancel do nothing, so only errors reach the user.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("---Facebook---", "error + " + error.getMessage());
                    MobileReplicaDialog mobileReplicaDialog = new MobileReplicaDialog(mContext,
                            String.format("Error: %s", error.getMessage()));
                    mobileReplicaDialog.show();
                }
            });
            // When the dialog reports it cannot show photo content, the user gets the
            // app-not-found alert instead of a share.
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
                ShareOpenGraphObject object = new ShareOpenGraphObject.Builder().putString("og:type", nameSpace)
                        .putString("og:title", titleToShare).putPhoto("og:image", photo)
                        .putString("og:url", link).build();
                ShareOpenGraphAction action = new ShareOpenGraphAction.Builder().setActionType(actionType)
                        .putObject(nameSpace, object).build();
                ShareOpenGraphContent content = new ShareOpenGraphContent.Builder().setPreviewPropertyName(nameSpace)
                        .setAction(action).build();

                shareDialog.show(content);
            } else {
                // The § in the template is replaced by the localized network name, so one string
                // resource serves Facebook, Twitter and LinkedIn.
                showAlert(mContext, mContext.getString(R.string.share_failed_app_not_found).replace("§", mContext.getString(R.string.share_facebook)));
            }
        } catch (Exception exc) {
            // Any failure while building or showing the content is printed and swallowed, so the
            // caller gets no signal.
            exc.printStackTrace();
        }
    }

    public static void shareViaTwitter(Context context, String tweet, Bitmap image) {
        // The match is a substring test, so any package or activity name containing
        // "com.twitter.android" qualifies.
        if (!share(context, "com.twitter.android", tweet, image)) {
            showAlert(context, context.getString(R.string.share_failed_app_not_found).replace("§", context.getString(R.string.share_twitter)));
        }
    }

    public static void shareViaLinkedin(final Context context, String status, Bitmap image) {
        if (!share(context, "com.linkedin.android", status, image)) {
            showAlert(context, context.getString(R.string.share_failed_app_not_found).replace("§", context.getString(R.string.share_linkedin)));
        }
    }

    /**
     * Returns true only after an activity has been started. It returns false when no candidate
     * matches or anything throws, and the callers turn that into the not-found alert.
     */
    private static boolean share(Context context, String sharePackageName, String status, Bitmap image) {
        try {
            String tempImageFilePath = null;
            if (image != null) {
                // The image goes to <external storage>/<app package>/temp, and the directory is
                // created on first use.
                tempImageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + context.getPackageName();
                File outDir = new File(tempImageFilePath);
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                // The file name is fixed, so each share overwrites the previous image.
                File outFile = new File(outDir, "temp");
                FileOutputStream fileOutputStream = new FileOutputStream(outFile);
                // Bitmap.compress ignores the quality argument for PNG, which is lossless.
                image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                tempImageFilePath = outFile.getAbsolutePath();
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            PackageManager packageManager = context.getPackageManager();
            // Candidates are only activities that accept ACTION_SEND with an image type, whether
            // or not an image is attached.
            List<ResolveInfo> resolvedInfoList = packageManager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            if (!resolvedInfoList.isEmpty()) {
                for (ResolveInfo resolveInfo : resolvedInfoList) {
                    // The intent is rebuilt for each candidate, and only the first match gets
                    // extras and is started.
                    share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/jpeg");
                    // Names are lower-cased before comparing, so sharePackageName must itself be
                    // lower case to match.
                    if (resolveInfo.activityInfo.packageName.toLowerCase().contains(sharePackageName)
                            || resolveInfo.activityInfo.name.toLowerCase().contains(sharePackageName)) {
                        share.putExtra(Intent.EXTRA_TEXT, status);
                        if (tempImageFilePath != null) {
                            // The authority is the application package plus ".provider". It must
                            // match a provider declared in the manifest whose paths cover the temp
                            // directory, otherwise getUriForFile throws and share returns false.
                            Uri uri = FileProvider.getUriForFile(
                                    context,
                                    context.getApplicationContext().getPackageName() + ".provider",
                                    new File(tempImageFilePath));
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        // Pinning the package sends the intent straight to the matched app without
                        // a chooser.
                        share.setPackage(resolveInfo.activityInfo.packageName);
                        context.startActivity(share);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // The exception is discarded and execution falls through to return false.
            e.getMessage();
        }

        return false;
    }


    /**
     * A platform AlertDialog whose only OK button just dismisses it. The context must be able to
     * host a dialog, such as an Activity.
     */
    private static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * An empty FileProvider subclass, which gives the app its own provider class name to declare.
     */
    public static class GenericFileProvider extends FileProvider {
    }
}
