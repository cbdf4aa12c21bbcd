/*
 * Links a physical beacon to a filter code read from a QR code. startBeaconAssociation stores the
 * listener and consumer in static fields, installs a QR callback and opens the scanner. A valid
 * "F:" code is saved in sCurrentFilterCode and starts a beacon scan. Detected beacons are handed
 * to DetectedBeaconsDialog. finalizeBeaconAssociation then stores the chosen beacon with the saved
 * filter code, appends it to a JSON array in shared preferences and starts a background sync.
 * Because the state is static, the flow holds one association at a time, and finalize relies on a
 * filter code set by a prior scan.
 */
package it.gear.mobilereplica.utils.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;
import it.gear.mobilereplica.controller.QRController;
import it.gear.mobilereplica.mobile.activities.dialogs.DetectedBeaconsDialog;
import it.gear.mobilereplica.mobile.activities.dialogs.MobileReplicaDialog;
import it.gear.mobilereplica.model.BeaconRelation;
import it.gear.mobilereplica.utils.Callbacks;
import it.gear.mobilereplica.utils.Common;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconsAssociation {

    /**
     * Set by startBeaconScan and read by finalizeBeaconAssociation. It is null until a valid
     * filter QR code has been scanned.
     */
    private static String sCurrentFilterCode;
    private static BeaconsManager.BeaconsManagerListener sBeaconsManagerListener;
    private static BeaconConsumer sBeaconConsumer;

    public static void startBeaconAssociation(Context context, BeaconsManager.BeaconsManagerListener beaconsManagerListener, BeaconConsumer beaconConsumer) {
        BeaconsAssociation.sBeaconConsumer = beaconConsumer;
        BeaconsAssociation.sBeaconsManagerListener = beaconsManagerListener;
        // Installing this listener replaces any previous QR listener.
        Callbacks.setQRCodeDetectorListener(new Callbacks.QRCodeDetector() {
            @Override
            public void onQRCodeDetected(String qrCode) {
                String qrFilterCode = QRController.validateFilterQRCode(qrCode);
                if(StringUtils.isNotEmpty(qrFilterCode)) {
                    // Example: a validated code "F:ROOM1" starts a scan with filter "ROOM1", since
                    // substringAfter keeps the text after the first colon. An empty result or a
                    // code without the F: prefix shows the retry dialog.
                    if(qrFilterCode.startsWith("F:"))
                        startBeaconScan(context, StringUtils.substringAfter(qrFilterCode, ":"));
                    else  handleQRFilterError(context, context.getString(R.string.qr_not_valid));
                } else handleQRFilterError(context, context.getString(R.string.qr_not_valid));
            }
        });
        // The context must be an Activity, as this cast and the casts in the helpers require.
        Common.launchQRScanner((Activity) context, context.getString(R.string.qr_scan_filter));
    }

    public static void onBeaconsDetected(Context context, Collection<Beacon> beacons) {
        Intent detectedBeaconDialog = new Intent(context, DetectedBeaconsDialog.class);
        // NO_HISTORY drops the dialog activity from the back stack once the user leaves it.
        detectedBeaconDialog.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The beacons are copied into an ArrayList because the Parcelable-list extra needs that
        // type.
        detectedBeaconDialog.putParcelableArrayListExtra("BEACONS_LIST", new ArrayList<>(beacons));
        context.startActivity(detectedBeaconDialog);
    }

    public static void finalizeBeaconAssociation(Context context, String beaconCode) {
        try {
            BeaconController.insertBeacon(context, new BeaconRelation(beaconCode, sCurrentFilterCode));
            // Each relation is one object keyed by beacon code, such as {"B1":"ROOM1"}. Repeated
            // calls append, giving [{"B1":"ROOM1"},{"B2":"ROOM1"}], and duplicates are not merged.
            JSONObject jsonObject = new JSONObject().put(beaconCode, sCurrentFilterCode);
            String currentBeaconsRelations = PreferenceManager.getDefaultSharedPreferences(context).getString("CREATE_BEACONS_RELATIONS", "");
            String beaconsRelations;
            if(TextUtils.isEmpty(currentBeaconsRelations)){
                beaconsRelations = new JSONArray().put(jsonObject).toString();
            } else {
                beaconsRelations = new JSONArray(currentBeaconsRelations).put(jsonObject).toString();
            }
            // commit writes synchronously, so the updated array is stored before the background
            // sync starts.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CREATE_BEACONS_RELATIONS", beaconsRelations).commit();
            // The sync runs on the shared thread pool with the application context, so the task
            // does not hold the Activity.
            new AsyncTask<Object, Void, Void>(){
                @Override
                protected Void doInBackground(Object... params) {
                    BeaconController.syncBeaconRelation((Context)params[0]);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context.getApplicationContext());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Offers retry and cancel. Retry restarts the whole flow with the saved listener and consumer,
     * which reopens the scanner. The dialog is built inside runOnUiThread, so it is created on the
     * main thread whichever thread calls this.
     */
    private static void handleQRFilterError(final Context context, final String message) {
        try {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String messageType = context.getString(R.string.retry);
                    View.OnClickListener actionForMessageType = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BeaconsAssociation.startBeaconAssociation(context, sBeaconsManagerListener, sBeaconConsumer);
                        }
                    };
                    String cancel = context.getString(R.string.cancel);
                    MobileReplicaDialog mobileReplicaDialog = new MobileReplicaDialog(context, message,
                            messageType, actionForMessageType, cancel, null);
                    mobileReplicaDialog.show();
                }
            });
        } catch (Exception e){
            e.getMessage();
        }
    }

    private static void startBeaconScan(final Context context, String beaconFilterCode){
        BeaconsAssociation.sCurrentFilterCode = beaconFilterCode;
        // The saved listener is handed to BeaconsManager before scanning, because startScan's
        // Bluetooth, permission and provider checks call back into it.
        BeaconsManager.setBeaconsManagerListener(sBeaconsManagerListener);
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeaconsManager.startScan(context, sBeaconConsumer);
            }
        });
    }
}
