/*
 * Holds process-wide mutable state as static fields that any code can read and write directly. It
 * covers session strings, product and issue collections, flags and navigation state. The string
 * fields start empty, the two sets start empty, the collections start null until assigned, and two
 * private values are reached through accessors.
 */
package it.gear.mobilereplica.utils;

import android.graphics.Bitmap;

import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.PDFIndex;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.model.User;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

public class DataHolder {

    // ===========================================================
    // Fields
    // ===========================================================
    public static boolean sFiltreChanged;
    /**
     * These strings start as empty strings rather than null, so they can be compared before they
     * are set.
     */
    public static String mPublicString = "";
    public static String mUser = "";
    public static String mOldUser = "";
    public static String mSessionKey = "";
    public static boolean mStartPurchaseProcedures;
    public static boolean mWrongPasswordDetected;
    public static boolean mWrongPasswordDialogShown;
    public static boolean mShowGoogleError;
    public static String mCommandBaseUrl;
    public static String mAppId;
    private static PDFIndex indexData;
    public static HashMap<String, String[]> newEdicolaRecords;
    public static Vector<Product> mSearchProducts;
    /**
     * Scanned by PresenterItemClickedListener.hasRelatedProduct to find a product with several
     * issues for a given code.
     */
    public static Vector<Product> mEdicolaProducts;
    public static Vector<HashMap<String, String>> mMetaData;
    public static List<String> mUpdatedIssues;
    public static List<String> mServerProductIds;
    public static List<String> mServerProdIdsDur;
    /**
     * relatedProduct is overwritten on each detail navigation from a product card and is null when
     * no related product was found.
     */
    public static Product mProductToPurchase, sSecondLevelProduct, relatedProduct;
    public static boolean hasRelatedIssueFromCategory = false, hasRelatedIssueFromLv2 = false;
    /**
     * Both sets start empty, so adding or checking entries never needs a null test.
     */
    public static HashSet<String> sFailedDownloads = new HashSet<>();
    public static HashSet<String> sDownloadedIssues = new HashSet<>();

    public static boolean sIssuesToProcess;
    public static boolean sCloudUrlIsResponding;
    public static boolean sUserDeletedDisabled;
    public static User sUser = new User();
    /**
     * Starts true, unlike most flags here, which default to false.
     */
    public static boolean stopRefresh = true;
    public static boolean goToScaffale;
    public static Bitmap mMediaBitmap;
    public static int currentOrder;
    public static boolean showCloseSearch;
    public static boolean annotTapped;
    public static boolean isSearchingWithCall;
    /**
     * Private with a getter and setter; starts true.
     */
    private static boolean showDialogRefresh = true;
    public static String mSearchFilter = null;
    public static String mBaseUrl;
    /**
     * Defaults to phone mode until something sets the device mode.
     */
    public static MRConstants.DeviceMode mDeviceMode = MRConstants.DeviceMode.PHONE_MODE;
    public static HashMap<String, String> mCommandUrls = null;
    public static boolean mShouldReloadEdicola = false, sUseServerAddress, sApplicationLaunchedFromNotification = false;
    /**
     * Saved list scroll state, both starting at 0.
     */
    public static int firstVisibleItem = 0, visibleItemCount = 0;
    public static Issue mIssueToView;

    public static String sBaseExternalUrl, sBeaconId;

    public static Issue[] issues;

    public static Issue[] mLibraryIssues;

    public static int mRegistrationAdvance = 0;

    public static boolean loadCard = true;

    public static boolean isShowDialogRefresh() {
        return showDialogRefresh;
    }

    public static void setShowDialogRefresh(boolean showDialogRefresh) {
        DataHolder.showDialogRefresh = showDialogRefresh;
    }

    //Get the data of index
    public static PDFIndex getIndexData() {
        return indexData;
    }

    //Set the data of index
    public static void setIndexData(PDFIndex indexData) {
        DataHolder.indexData = indexData;
    }

}
