/*
 * Runs a one-shot Bluetooth beacon scan with the AltBeacon library, using static state and a
 * listener supplied by the caller. startScan checks the OS version, Bluetooth, location permission
 * and location provider, the last two through the listener. It then shows a progress dialog,
 * configures a single beacon parser and binds the consumer. onBeaconServiceConnect needs the
 * manager set by startScan; it starts ranging in a catch-all region and reports to the listener on
 * the first non-empty result or once SCAN_PERIOD seconds have passed. The listener must be set
 * before startScan, since without it the permission and provider checks return false.
 */
package it.gear.mobilereplica.utils.beacon;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.BeaconController;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;

public class BeaconsManager {

    public static final int PERMISSIONS_REQUEST_ENABLE_BT = 1;
    public static final int PERMISSIONS_REQUEST_COARSE_LOCATION = 2;
    /**
     * In seconds. It serves both as the foreground scan length and as the ranging timeout.
     */
    private static final int SCAN_PERIOD = 8;

    public static BeaconManager sBeaconManager;
    private static ProgressDialog sProgressDialog;
    private static long sScanStartTime;
    private static BeaconsManagerListener sBeaconsManagerListener;

    public static void setBeaconsManagerListener(BeaconsManagerListener beaconsManagerListener) {
        BeaconsManager.sBeaconsManagerListener = beaconsManagerListener;
    }

    public static boolean isBeaconSupportEnabled(Context context){
        return context.getResources().getBoolean(R.bool.support_beacon_filter) && BeaconController.enableBeacon;
    }

    /**
     * Returns false when any check fails, before any dialog or binding. true means the scan was
     * set up and binding requested, not that beacons were found.
     */
    public static boolean startScan(Context context, BeaconConsumer beaconConsumer) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
        else {
            if (verifyBluetooth(context)) {
                if (checkLocationCoarsePermission()) {
                    if (checkLocationProviderEnabled()){
                        try {
                            sProgressDialog = ProgressDialog.show(context, "",
                                    context.getString(R.string.searching_beacon), true, false);
                            sBeaconManager = BeaconManager.getInstanceForApplication(context);
                            BeaconManager.setAndroidLScanningDisabled( true );
                            // Clearing first leaves exactly this one layout, so repeated scans do
                            // not stack parsers.
                            sBeaconManager.getBeaconParsers().clear();
                            sBeaconManager.getBeaconParsers().add(
                                    new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19")
                            );
                            sBeaconManager.setRegionStatePersistenceEnabled(true);
                            sBeaconManager.setBackgroundMode(false);
                            sBeaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(SCAN_PERIOD));
                            // The scanner alternates 8 seconds of scanning with 4 seconds of
                            // pause.
                            sBeaconManager.setForegroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(4));
                            // An already bound consumer gets no new connect callback, so its
                            // onBeaconServiceConnect is called directly.
                            if (sBeaconManager.isBound(beaconConsumer)) {
                                beaconConsumer.onBeaconServiceConnect();
                            } else sBeaconManager.bind(beaconConsumer);

                            LogManager.setLogger(Loggers.verboseLogger());
                            LogManager.setVerboseLoggingEnabled(true);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else return false;
        }
    }

    public static void stopScan() {
        // After this reset, any later ranging result computes a huge elapsed time. The notifiers
        // are removed anyway, so such results reach no callback.
        sScanStartTime = 0;
        if (sProgressDialog != null) sProgressDialog.dismiss();
        if (sBeaconManager != null) {
            sBeaconManager.removeAllMonitorNotifiers();
            sBeaconManager.removeAllRangeNotifiers();
        }
    }

    /**
     * If Bluetooth is off and a listener is set, the listener is asked to request enabling it and
     * false is returned. With no listener the method returns true. An exception, for example on
     * hardware without Bluetooth LE, shows a toast and returns false.
     */
    public static boolean verifyBluetooth(Context context) {
        try {
            BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
            if (!beaconManager.checkAvailability()) {
                if (sBeaconsManagerListener != null) sBeaconsManagerListener.onLaunchEnableBluetoothRequest();
                else return true;
                return false;
            } else return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.device_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static boolean checkLocationCoarsePermission() {
        if(sBeaconsManagerListener != null) return sBeaconsManagerListener.onCheckCoarseLocationPermission();
        return false;
    }

    private static boolean checkLocationProviderEnabled() {
        if(sBeaconsManagerListener != null) return sBeaconsManagerListener.onCheckLocationProviderEnabled();
        return false;
    }

    public static void onBeaconServiceConnect() {
        // Null identifiers make the region match every beacon.
        final Region allRegion = new Region("RangingUniqueId", null, null, null);
        sBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                try {
                    // Example: a callback 9 seconds after start gives elapsed 9, which is at least
                    // 8, so the listener is called even with an empty collection.
                    long elapsedTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - sScanStartTime);
                    Log.d("---Beacon", "size = " + beacons.size() + " elapsed time = " + elapsedTime);
                    // Without a listener nothing stops the ranging and no result is delivered.
                    if ((beacons.size() > 0 || elapsedTime >= SCAN_PERIOD) && BeaconsManager.sBeaconsManagerListener != null) {
                        sBeaconManager.stopRangingBeaconsInRegion(allRegion);
                        sBeaconManager.stopMonitoringBeaconsInRegion(allRegion);
                        BeaconsManager.sBeaconsManagerListener.onBeaconsDetected(beacons);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            sBeaconManager.startRangingBeaconsInRegion(allRegion);
            sScanStartTime = System.currentTimeMillis();
        } catch (RemoteException e) {
            // The RemoteException is dropped, and sScanStartTime keeps its previous value.
            e.getMessage();
        }
    }

    /**
     * Implemented by the host. The two boolean checks gate startScan,
     * onLaunchEnableBluetoothRequest is called when Bluetooth is off, and onBeaconsDetected
     * receives the final ranging result.
     */
    public interface BeaconsManagerListener{
        void onLaunchEnableBluetoothRequest();

        boolean onCheckCoarseLocationPermission();

        boolean onCheckLocationProviderEnabled();

        void onBeaconsDetected(Collection<Beacon> beacons);
    }
}
