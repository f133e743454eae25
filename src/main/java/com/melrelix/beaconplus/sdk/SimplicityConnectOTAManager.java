/*
 * Runs a firmware update over Bluetooth LE against a device that is already connected through an
 * MTConnectionHandler. startOTA loads the whole file into memory and writes a start command on the
 * current connection, then scans for a device named "OTA-MBP", connects to it with gattCallback,
 * and writes the start command again there. The acknowledgement of that write starts the upload:
 * each completed data write sends the next chunk, and after the last one an end command is
 * written. The end command moves the state to disconnecting and then completed. All progress,
 * state and error reports are posted to the main thread, and the first error ends the run by
 * clearing the listener. Flags, the firmware buffer and the offset live on one shared instance,
 * and timeouts are runnables posted on mainHandler.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Holds the state of one update run at a time, because every run uses the same shared instance and
 * its fields are only partly reset by startOTA.
 */
public class SimplicityConnectOTAManager {
    private static SimplicityConnectOTAManager instance;
    private Context context;
    private MTConnectionHandler connectionHandler;

    /**
     * The first byte of a control write; writeControl delays it by 300 ms, and
     * onCharacteristicWrite recognises its acknowledgement by comparing the written value with
     * Arrays.equals.
     */
    private static final byte[] START_COMMAND = new byte[]{(byte) 0x00};
    /**
     * The byte that closes the upload; writeControl delays it by 600 ms, and its write
     * acknowledgement leads to the disconnecting and completed states.
     */
    private static final byte[] END_COMMAND = new byte[]{(byte) 0x03};
    private MtDfuListener dfuListener;

    /**
     * The GATT connection taken from the connection handler, before the device is restarted as
     * "OTA-MBP"; notifyState closes it when the run ends.
     */
    private BluetoothGatt mainGatt;
    /**
     * The connection to the "OTA-MBP" device, assigned in onServicesDiscovered; data chunks and
     * the second start and end commands go through it.
     */
    private BluetoothGatt otaGatt;

    private BluetoothGattService otaService;

    private BluetoothGattCharacteristic dataCharacteristic;

    private BluetoothGattCharacteristic controlCharacteristic;

    private byte[] firmwareData;
    private boolean fullOtaEnabled = false;
    private boolean reliableMode = true;
    private boolean doubleStepUpload = false;
    /**
     * Set from the WriteOTAListener callback; onScanResult ignores matching devices until this is
     * true and clears it on the first match, so a second advertisement of the same device does not
     * connect again.
     */
    private boolean scanningForOta = false;
    private boolean dfuScanning = false;
    private String filePath;
    /**
     * Counts reconnect attempts to the update device; it is reset to 0 after each scan match, and
     * a fourth failure reports 65011 or 65012.
     */
    private int connectRetryCount = 0;


    /**
     * Creates the shared instance on first use with a lock around the second null check.
     */
    public static SimplicityConnectOTAManager getInstance() {
        if (instance == null) {
            synchronized (SimplicityConnectOTAManager.class) {
                if (instance == null) {
                    instance = new SimplicityConnectOTAManager();
                }
            }
        }
        return instance;
    }

    public void setBoolFullOTA(boolean fullOtaEnabled) {
        this.fullOtaEnabled = fullOtaEnabled;
    }


    public void setDoubleStepUpload(boolean doubleStep) {
        this.doubleStepUpload = doubleStep;
    }

    /**
     * True between writing the start command on otaGatt and receiving its write acknowledgement;
     * any other control write completing in that window reports 65014.
     */
    private boolean awaitingStartAck = false;
    /**
     * Stays 0 unless reliable mode calls setPacketSize, and sendNextChunk steps the offset by this
     * amount.
     */
    private int packetSize = 0;
    private boolean sendingData = false;
    private boolean endSent = false;

    public void setReliableMode(boolean reliableMode) {
        this.reliableMode = reliableMode;
    }

    /**
     * Does its work on a new thread, and each failed step reports its own code: 65000 if the path
     * is empty or the file cannot be read, 65016 for an empty file, 65001 without the control
     * characteristic, 65002 without a GATT connection and 65003 for any exception. After the
     * checks pass, it requests a 247-byte MTU and high priority on mainGatt. It then writes the
     * start command and starts the device scan.
     */
    public void startOTA(Context context, String filePath, MTConnectionHandler handler, MtDfuListener listener) {
        new Thread(() -> {
            try {
                this.context = context;
                this.filePath = filePath;
                this.connectionHandler = handler;
                this.dfuListener = listener;

                if (TextUtils.isEmpty(filePath)) {
                    reportError(65000L, "File Select Error Or Can Not Read File ! ");
                    return;
                }
                if (!readFirmware(filePath)) {
                    reportError(65000L, "File Select Error Or Can Not Read File ! ");
                    return;
                }
                // readFirmware can succeed on a zero-length file, so this separate check gives
                // that case its own error code.
                if (firmwareData == null || firmwareData.length == 0) {
                    reportError(65016L, "File Can Not Read File ! ");
                    return;
                }

                if (!findOtaService()) {
                    reportError(65001L, "Not Find OTA Service Or Characteristic ! ");
                    return;
                }

                // Clears the completion flag left by a previous run, so that notifyState cannot
                // report completed for this run before its own end command is written.
                endSent = false;
                if (mainGatt == null) {
                    reportError(65002L, "Error : Gatt ! ");
                    return;
                }

                if (connectionHandler != null) {
                    connectionHandler.setWriteOTAListener(new WriteOTAListener() {
                        @Override
                        public void onWriteOTA(boolean isWriteOTA) {
                            scanningForOta = isWriteOTA;
                            LogUtils.e("onWriteOTA  success " + isWriteOTA);
                        }
                    });
                }
                // Marks the connection handler as busy with the update; every error, timeout and
                // the disconnecting state set this back to false.
                this.connectionHandler.isOTA = true;
                mainGatt.requestMtu(247);
                mainGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                writeControl(mainGatt, START_COMMAND, true);
            } catch (Exception e) {
                reportError(65003L, "Error : " + e.getMessage() + " ! ");
            }
        }).start();
    }

    /**
     * Looks up the delay from the command bytes (300 ms for start, 600 ms for end, 0 otherwise)
     * and posts the write to the main thread. It checks gatt for null before posting and the
     * control characteristic only when the write runs. With scanAfterWrite the scan starts as soon
     * as the write is issued, without waiting for its acknowledgement.
     */
    private void writeControl(BluetoothGatt gatt, byte[] command, boolean scanAfterWrite) {

        long delay = 0;
        if (Arrays.equals(command, START_COMMAND)) {
            delay = 300;
        } else if (Arrays.equals(command, END_COMMAND)) {
            delay = 600;
        }

        if (null == mainHandler) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        if (gatt == null) {
            reportError(65020L, "Gatt is Null");
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controlCharacteristic != null && gatt != null) {
                    controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    controlCharacteristic.setValue(command);
                    gatt.writeCharacteristic(controlCharacteristic);
                    if (scanAfterWrite) {
                        startScanOta();
                    }
                } else {
                    reportError(65004L, "Error When Send Ctrl ! ");
                }
            }
        }, delay);
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted for 60 seconds by startScanOta and removed by a scan match or a scan failure; if it
     * runs, the scan stops and 65005 is reported.
     */
    private Runnable scanOtaTimeOutTask = new Runnable() {
        @Override
        public void run() {
            connectionHandler.isOTA = false;
            scanningForOta = false;
            stopScanOta();
            reportError(65005L, "Scan Ota Device Time Out ! ");
        }
    };

    private void startScanOta() {
        if (null == mainHandler) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(scanOtaTimeOutTask, 60000);
        startScan();

    }

    /**
     * A null context means MTCentralManager cannot be reached, so the scan is reported as 65007
     * and not started.
     */
    private void startScan() {
        if (context == null) {
            reportError(65007L, "startScanOTA Error");
            return;
        }
        dfuScanning = true;
        MTCentralManager.getInstance(context).scanDfuDevice(scanResultListener);
    }

    private void stopScanOta() {
        if (null == context) {
            reportError(65008L, "stopScanOTA Error");
            return;
        }
        dfuScanning = false;
        MTCentralManager.getInstance(context).stopScanDfuDevice();
    }

    /**
     * Receives the results of the device scan started after the first start command.
     */
    private ScanResultListener scanResultListener = new ScanResultListener() {

        @Override
        public void onScanFailed(int errorCode) {
            connectionHandler.isOTA = false;
            scanningForOta = false;
            dfuScanning = false;
            reportError(65006L, "Scan Ota Device Fail ! ");
            if (mainHandler != null) {
                mainHandler.removeCallbacks(scanOtaTimeOutTask);
            }
        }

        @Override
        public void onScanResult(final BluetoothDevice device, int rssi, byte[] data) {
            // Devices without a name are dropped before the name comparison, so only an advertised
            // name of exactly "OTA-MBP" goes on.
            if (device == null || TextUtils.isEmpty(device.getName())) return;
            try {
                if (!"OTA-MBP".equals(device.getName())) return;
                if (scanningForOta) {
                    stopScanOta();
                    endSent = false;
                    scanningForOta = false;
                    if (context == null) {
                        reportError(65009L, "Connect Ota Device Error");
                        return;
                    }
                    // Blocks the calling thread for 3 seconds before connecting to the device that
                    // was found.
                    Thread.sleep(3000);
                    BaseBleManager.getInstance().connectWithCallback(context, device.getAddress(), gattCallback);
                    connectRetryCount = 0;
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(scanOtaTimeOutTask);
                        // Replaces the 60-second scan timeout with a 120-second connect timeout;
                        // onServicesDiscovered removes it, and so does the final failed reconnect.
                        mainHandler.postDelayed(connectTimeOutTask, 120000);
                    }
                    notifyState(OTAState.OTAStateEnablingDfuMode);

                }
            } catch (Exception e) {
                reportError(65010L, "Error : " + e.getMessage());
            }
        }
    };

    /**
     * Reports 65009 if the device is not connected and discovered in time; the scan flags are
     * cleared so a late scan result is ignored.
     */
    private Runnable connectTimeOutTask = new Runnable() {
        @Override
        public void run() {
            connectionHandler.isOTA = false;
            scanningForOta = false;
            dfuScanning = false;

            reportError(65009L, "Connect Ota Device Time Out ! ");
        }
    };

    /**
     * The callback for the connection to the "OTA-MBP" device; every reconnect attempt passes it
     * again.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // A successful connect leads to service discovery. A disconnect or a failed status
            // reconnects to the same address, at most three times. For example, failures at counts
            // 0, 1 and 2 each reconnect, and the failure at count 3 cancels the connect timeout
            // and reports an error: 65011 if the status was success and 65012 otherwise.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    awaitingStartAck = false;
                    gatt.discoverServices();
                } else if (connectRetryCount < 3) {
                    connectRetryCount++;
                    notifyState(OTAState.OTAStateReConnecting);
                    BaseBleManager.getInstance().connectWithCallback(context, gatt.getDevice().getAddress(), gattCallback);
                } else {
                    if (mainHandler != null) {
                        mainHandler.removeCallbacks(connectTimeOutTask);
                    }
                    reportError(65011L, "Connect Ota Device State Fail ! ");
                }
            } else if (connectRetryCount < 3) {
                connectRetryCount++;
                notifyState(OTAState.OTAStateReConnecting);
                BaseBleManager.getInstance().connectWithCallback(context, gatt.getDevice().getAddress(), gattCallback);
            } else {
                if (mainHandler != null) {
                    mainHandler.removeCallbacks(connectTimeOutTask);
                }
                reportError(65012L, "Connect Ota Device State Fail ! ");
            }
        }

        // Runs whatever the MTU status is, and writes the start command through otaGatt, which is
        // assigned at the end of onServicesDiscovered; a null otaGatt is reported by writeControl
        // as 65020.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            awaitingStartAck = true;
            writeControl(otaGatt, START_COMMAND, false);
        }

        // Both characteristics are needed on this connection, unlike findOtaService, which only
        // checks the control one. The fields are reset first, so stale values from mainGatt cannot
        // pass the null check.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (mainHandler != null) {
                mainHandler.removeCallbacks(connectTimeOutTask);
            }
            otaService = gatt.getService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
            dataCharacteristic = null;
            controlCharacteristic = null;
            if (otaService != null) {
                dataCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID);
                controlCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID);
            }
            if (dataCharacteristic == null || controlCharacteristic == null) {
                reportError(65013L, "Connect Ota Device Not Find Ota Service ! ");
                return;
            }
            notifyState(OTAState.OTAStateStarting);
            gatt.requestMtu(247);
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            otaGatt = gatt;


        }

        // Handles acknowledgements in two stages. The first stage looks at control writes: the
        // start acknowledgement starts the upload and returns, and the end acknowledgement marks
        // the run as finished. The second stage keeps the data writes going, one at a time. The
        // status of a control write is not checked.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (characteristic != null && Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID.equals(characteristic.getUuid())) {
                if (awaitingStartAck && Arrays.equals(START_COMMAND, characteristic.getValue())) {
                    awaitingStartAck = false;
                    startUpload();
                    return;
                } else {
                    // sendingData is cleared here before the data stage below, so the end
                    // acknowledgement is not mistaken for a failed data write.
                    if (Arrays.equals(END_COMMAND, characteristic.getValue())) {
                        LogUtils.e("simplicity", "SEND END COMMAND COMPLETE ! ");
                        sendingData = false;
                        endSent = true;
                        notifyState(OTAState.OTAStateDisconnecting);
                    } else if (awaitingStartAck) {
                        awaitingStartAck = false;
                        reportError(65014L, "OTA Control Error");
                    }
                }
            } else if (awaitingStartAck) {
                awaitingStartAck = false;
                reportError(65014L, "OTA Control Error");
            }

            // Each completed data write sends the next chunk, one write in flight at a time. A
            // failed write ends the upload with 65018.
            if (sendingData && status == BluetoothGatt.GATT_SUCCESS && characteristic != null && Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID.equals(characteristic.getUuid())) {
                sendNextChunk();
            } else {
                // While sending, this branch also covers a successful write to a characteristic
                // other than the data one, which likewise ends the upload.
                if (sendingData) {
                    sendingData = false;
                    reportError(65018L, "OTA Send Data Fail");

                }
            }
        }
    };

    /**
     * Reports the uploading state, fixes the chunk size and rewinds to offset 0. It then waits 500
     * ms on a new thread before the first chunk, and later chunks are driven by write
     * acknowledgements.
     */
    private void startUpload() {
        notifyState(OTAState.OTAStateUploading);
        if (reliableMode) {
            setPacketSize();
        }
        offset = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendingData = true;
                    Thread.sleep(500);
                    if (reliableMode) {
                        sendDataChunk();
                    } else {
                        resetUpload();
                    }
                } catch (Exception e) {
                    LogUtils.e("Error Send First Packet");
                    reportError(65015L, "Error Send First Packet");
                }

            }
        }).start();
    }

    private void resetUpload() {

    }

    /**
     * 244 is 3 less than the 247-byte MTU requested on both connections.
     */
    private void setPacketSize() {
        packetSize = 244;


    }

    /**
     * Index of the first firmware byte of the chunk being written; sendNextChunk advances it.
     */
    private int offset = 0;
    private long lastSendTime = 0;

    /**
     * Builds the chunk at offset and writes it to the data characteristic. For example, with a
     * 1000-byte file and 244-byte packets, offsets 0, 244, 488 and 732 send full chunks, because
     * 732 + 244 = 976 is not above 999. Offset 976 takes the last-chunk branch: 24 bytes remain,
     * which is already a multiple of 4, so no padding is added.
     */
    private synchronized void sendDataChunk() {
        byte[] chunk;
        float percent;
        if (offset + packetSize > firmwareData.length - 1) {
            // Last chunk: pad the length up to a multiple of 4 and fill the gap with 0xFF
            int len = firmwareData.length - offset;
            // For example, 10 remaining bytes give a 12-byte chunk with 2 bytes of 0xFF, and 5
            // remaining bytes give 8.
            while (len % 4 != 0) {
                len++;
            }
            chunk = new byte[len];

            int j = 0;
            for (int i = offset; i < (offset + chunk.length); i++) {
                if (firmwareData.length - 1 < i) {
                    chunk[j] = (byte) 0xFF;

                } else {
                    chunk[j] = firmwareData[i];
                }
                j++;
            }
            // Progress counts the chunk being written and divides by length minus one; for the
            // 1000-byte example 1000 / 999 * 100 is about 100.1, which the int cast in the
            // listener call turns into 100.
            percent = (float) (offset + chunk.length) / (float) (firmwareData.length - 1) * 100;
        } else {
            chunk = new byte[packetSize];
            int j = 0;
            for (int i = offset; i < offset + packetSize; i++) {
                chunk[j] = firmwareData[i];
                j++;
            }
            // For example, offset 244 gives (244 + 244) / 999 * 100, about 48.8, which is reported
            // as 48.
            percent = (float) (offset + packetSize) / (float) (firmwareData.length - 1) * 100;
        }
        if (dataCharacteristic != null) {
            dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            dataCharacteristic.setValue(chunk);
            otaGatt.writeCharacteristic(dataCharacteristic);
            long currentTime = System.currentTimeMillis();
            final float progressValue = percent;
            // No progress is posted for the first chunk, so the first report comes with the second
            // chunk.
            if (offset > 0) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dfuListener != null) {
                            dfuListener.onProgressChanged((int) progressValue);
                        }
                    }
                });
            } else {
                lastSendTime = currentTime;
            }
        } else {
            reportError(65017L, "Error otaDataCharacteristic is null");
        }
    }

    /**
     * Called once for each successful data write. The offset moves by one packet, and another
     * chunk is sent while it still points inside the buffer. In the 1000-byte example, the offset
     * moves from 976 to 1220, past 999, so 100 is posted and the end command is written without a
     * scan.
     */
    private void sendNextChunk() {
        if (reliableMode) {
            offset = offset + packetSize;
            if (offset <= firmwareData.length - 1) {
                sendDataChunk();
            } else if (offset > firmwareData.length - 1) {
                if (null == mainHandler) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dfuListener != null) {
                            dfuListener.onProgressChanged(100);
                        }
                    }
                });


                writeControl(otaGatt, END_COMMAND, false);
            }
        }
    }

    /**
     * Uses the connection handler's current GATT and requires only the control characteristic,
     * because no data is written on this connection.
     */
    private boolean findOtaService() {
        if (connectionHandler != null && connectionHandler.getGatt() != null) {
            mainGatt = connectionHandler.getGatt();
            otaService = mainGatt.getService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
            if (otaService != null) {
                controlCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID);
                if (controlCharacteristic != null) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Sizes the buffer from available() and fills it with one read call, then replaces
     * firmwareData; an IOException returns false, and startOTA reports it as 65000.
     */
    private boolean readFirmware(String filePath) {
        try {
            InputStream is = new FileInputStream(filePath);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            firmwareData = buffer;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the report 100 ms later on the main thread. Only the first error of a run reaches the
     * listener, because the listener is cleared right after it is called; later errors, or errors
     * after completion, are dropped. Error 65019 comes from disConnectDevice itself, so it does
     * not close otaGatt again. mainGatt is not closed on this path.
     */
    private void reportError(final long errorCode, final String description) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(() -> {
            if (dfuListener != null) {
                dfuListener.onError(new MTException(errorCode, description));
                dfuListener = null;
                connectionHandler.isOTA = false;
                if (errorCode != 65019L) {
                    disConnectDevice(otaGatt);
                }
            }
        }, 100);
    }

    /**
     * Posts the state 100 ms later and drops it once the listener is cleared. The disconnecting
     * state closes both connections. If endSent was set, it also reports completed 2 seconds later
     * and clears the listener.
     */
    private void notifyState(final OTAState otaState) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(() -> {
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(otaState);
                if (otaState == OTAState.OTAStateDisconnecting) {
                    connectionHandler.isOTA = false;
                    disConnectDevice(mainGatt);
                    disConnectDevice(otaGatt);
                    if (endSent) {
                        endSent = false;
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dfuListener != null) {
                                    dfuListener.onOTAStateChanged(OTAState.OTAStateCompleted);
                                    dfuListener = null;
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }, 100);
    }

    /**
     * Disconnects, refreshes the device cache and closes the connection; an exception is reported
     * as 65019, which reportError does not pass back here.
     */
    public void disConnectDevice(BluetoothGatt gatt) {
        try {
            if (gatt == null) {
                return;
            }
            gatt.disconnect();
            Tools.refreshDeviceCache(gatt);
            gatt.close();
        } catch (Exception e) {
            reportError(65019L, "Close Gatt Error");
        }
    }


}
