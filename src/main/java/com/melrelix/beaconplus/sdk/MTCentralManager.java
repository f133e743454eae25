/*
 * Provides one scanner and connector per process, bound to the application context. The beacon
 * scan keeps one MTPeripheral per MAC for advertisements that carry device-info service data,
 * updates its battery from byte 1 of that data, then hands the listener a copy of the whole list.
 * Connecting needs ConnectService: startService binds it, the binding callback fills
 * connectService, and until then connect throws while disconnect does nothing. A separate DFU
 * scan, with its own callback, reports every result raw and can run alongside the beacon scan.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's entry point, one per application: scans for beacons (those whose advertisement
 * carries device-info service data) and connects to them through ConnectService.
 */
public class MTCentralManager {

    /**
     * Created on the first getInstance call; the Context passed to any later call is ignored.
     */
    private static MTCentralManager instance;

    /**
     * The application context is kept, not the Context the caller passed, so the static instance
     * never holds on to an Activity.
     */
    private final Context context;
    /**
     * Null until the binding callback runs, and null again after the service disconnects; connect
     * and disconnect check it.
     */
    private ConnectService connectService;
    private MTCentralManagerListener listener;
    /**
     * Keyed by MAC, so a repeated advertisement updates the same peripheral instead of adding a
     * duplicate; LinkedHashMap keeps first-seen order, which is the order of the list the listener
     * gets.
     */
    private final Map<String, MTPeripheral> peripherals = new LinkedHashMap<>();
    /**
     * Set only by startScan and stopScan, never by a scan callback.
     */
    private boolean scanning;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectService = ((ConnectService.ConnectServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connectService = null;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result without a scan record is treated like one without the service data.
            byte[] info = result.getScanRecord() == null ? null
                    : result.getScanRecord().getServiceData(new ParcelUuid(Constants.DEVICE_INFO_SERVICE_DATA_UUID));
            // At least two bytes are needed because the battery is byte 1; shorter or missing data
            // is dropped before any peripheral is created.
            if (info == null || info.length < 2) {
                return;
            }
            String mac = result.getDevice().getAddress();
            MTPeripheral peripheral = peripherals.get(mac);
            if (peripheral == null) {
                peripheral = new MTPeripheral(mac);
                peripherals.put(mac, peripheral);
            }
            // Masked to read unsigned, so byte 0x64 gives 100 and byte 0xC8 gives 200 rather than
            // -56.
            peripheral.mMTFrameHandler.setBattery(info[1] & 0xff);
            if (listener != null) {
                // Each report is a fresh list, so the listener may keep or change it without
                // touching the map; the MTPeripheral objects in it are the shared ones and go on
                // updating.
                listener.onScanedPeripheral(new ArrayList<>(peripherals.values()));
            }
        }
    };

    private ScanCallback dfuScanCallback;

    private MTCentralManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads calling it for the first time still create only one
     * instance.
     */
    public static synchronized MTCentralManager getInstance(Context context) {
        if (instance == null) instance = new MTCentralManager(context);
        return instance;
    }

    /** Binds ConnectService, which connect and disconnect need. */
    public void startService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the binding callback comes
        // later, so connect called right after this can still throw.
        context.bindService(new Intent(context, ConnectService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        this.listener = listener;
    }

    public void startScan() {
        scanner().startScan(scanCallback);
        scanning = true;
    }

    public void stopScan() {
        scanner().stopScan(scanCallback);
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Forgets the beacons scanned so far. */
    public void clear() {
        // Peripherals handed out earlier stop being updated; a beacon seen again gets a new
        // MTPeripheral.
        peripherals.clear();
    }

    public void connect(MTPeripheral peripheral, ConnectionStatueListener listener) {
        if (connectService == null) {
            throw new IllegalStateException("ConnectService is not bound: call startService() first");
        }
        connectService.connect(peripheral, listener);
    }

    public void disconnect(MTPeripheral peripheral) {
        // Before binding this is a silent no-op, unlike connect.
        if (connectService != null) {
            connectService.disconnect(peripheral);
        }
    }

    /** Reports every scan result, unfiltered, until stopScanDfuDevice. */
    public void scanDfuDevice(final ScanResultListener listener) {
        // Kept in a field so stopScanDfuDevice can hand the same callback object to stopScan,
        // which is how Android tells which scan to stop.
        dfuScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                listener.onScanResult(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.onScanFailed(errorCode);
            }
        };
        scanner().startScan(dfuScanCallback);
    }

    public void stopScanDfuDevice() {
        if (dfuScanCallback != null) {
            scanner().stopScan(dfuScanCallback);
            // Cleared, so a second stop call does nothing.
            dfuScanCallback = null;
        }
    }

    /**
     * The adapter and scanner are looked up anew on every call rather than cached.
     */
    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter.getBluetoothLeScanner();
    }
}
