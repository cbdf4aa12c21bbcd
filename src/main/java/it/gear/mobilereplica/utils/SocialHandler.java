/*
 * Shows a MaterialDialog that holds a WebView sized to the screen minus a fixed margin, loading
 * either a URL or an HTML snippet. It also offers a plain text alert and a connectivity check.
 * materialDialog keeps only the last dialog built, so closeDialog and isShowing act on whichever
 * of initDialog or initAlertDialog ran last. Use the five-argument constructor before initDialog,
 * because initWebView reads mLink, mHeight and isUrl.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.base.R;

public class SocialHandler {
    /**
     * mLink is either a URL or an HTML string in which § is replaced by mHeight.
     */
    public String mTitle, mLink, mWidth, mHeight;
    private WebView webView;
    public MaterialDialog materialDialog;
    public boolean isUrl;


    public SocialHandler() {
    }

    public SocialHandler(String title, String link, String width, String height, boolean isUrl) {
        mTitle = title;
        mLink = link;
        mWidth = width;
        mHeight = height;
        this.isUrl = isUrl;
    }

    /**
     * The dialog must be built and shown first, so the webview from the custom layout can be found
     * and the window exists to resize.
     */
    public void initDialog(Context mContext) {
        initMaterialDialog(mContext);
        webView = (WebView) materialDialog.findViewById(R.id.webview);
        initWebView();


        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // Example: on a 1080×1920 display the dialog becomes 952 wide and 1792 high.
        int height = display.getHeight();
        int width = display.getWidth();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = materialDialog.getWindow();

        // Set the width and height of the dialog
        lp.copyFrom(window.getAttributes());
        // 64 on each side, in raw pixels rather than density-independent units.
        int hMargin = 64 * 2;
        int wMargin = 64 * 2;
        lp.width = width - wMargin;
        lp.height = height - hMargin;


        // Apply the new size to the dialog window
        window.setAttributes(lp);

    }

    public void closeDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (materialDialog != null) return materialDialog.isShowing();

        return false;
    }

    public void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        // Example: mLink "<iframe height=\"§\">" with mHeight "300" becomes height="300". The
        // substituted HTML is used only when isUrl is false.
        String html = mLink.replace("§", mHeight);
        if (isUrl) webView.loadUrl(mLink);
        else webView.loadData(html, "text/html", "UTF-8");
    }

    /**
     * Replaces materialDialog with a text-only alert whose Close button goes through the default
     * dismiss handling. Touching outside the dialog also cancels it.
     */
    public void initAlertDialog(Context context, String content) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.dialog_title);
        builder.content(content);

        builder.negativeText(R.string.drawer_close);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                super.onNegative(dialog);
            }
        });

        materialDialog = builder.build();

        materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });
        materialDialog.show();
        materialDialog.setCanceledOnTouchOutside(true);
    }

    public void initMaterialDialog(Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(mTitle);
        // false means the custom view is not wrapped in a scroll view, so the WebView does its own
        // scrolling.
        builder.customView(R.layout.custom_alert_webview, false);

        materialDialog = builder.build();

        materialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        materialDialog.show();
        materialDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network it returns false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        if (networkInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
