/*
 * Drives the connection sequence for one beacon over Bluetooth LE and reports each step to a
 * ConnectionStatueListener. The steps run from the GATT link through device validation, an
 * optional password check, time sync and the configuration reads. A single GattEventListener
 * registered on the BaseBleManager singleton receives every GATT event. Its handlers read the
 * shared progress field to decide which step a reply belongs to, then issue the next read, write
 * or encrypted command. Each step arms a Runnable on a main-looper Handler that reports an error
 * and disconnects if the step's reply is late, and the reply cancels it. Session data (AES key,
 * feature, frames, triggers) lives on the single current MTPeripheral set by connect, so the
 * handlers serve one connection at a time.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.AutoclaveCyclesFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.GInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bound service: clients reach the instance through ConnectServiceBinder.getService and start the
 * sequence with connect; BLE wiring is set up in onCreate, so it exists before any client call.
 */
public class ConnectService extends Service {

    /**
     * Static flags that connect resets to false at the start of every attempt.
     */
    public static boolean connectInProgress;
    public static boolean connectCancelled;

    private final String tag = "ConnectService";

    //蓝牙
    private BaseBleManager baseBleManager;

    //广播
    private MTCentralManager mtCentralManager;

    private TeLinkOTAManager otaTelink;

    //Connectable
    private boolean connectable;

    /**
     * Receives every step change and error of the sequence; it is replaced by each connect call,
     * and most notifications are skipped while it is null.
     */
    private ConnectionStatueListener connectionListener;

    /**
     * Peripheral of the current attempt; every GATT handler reads and writes session data on this
     * object whichever device the event came from, so a new connect changes the target of all
     * later callbacks.
     */
    private MTPeripheral peripheral = new MTPeripheral();

    //连接流程超时任务handler
    private final Handler mainHandlerForConnectingTimeout = new Handler(Looper.getMainLooper());

    //连接流程连接步骤状态记录
    private int progress = 0;

    /**
     * Steps of the sequence in the order progress moves through them; onConnectStateChange relies
     * on this ordering when it acts on a link only while progress is at most STATE_CONNECTING.
     */
    private final int STATE_CONNECTING = 1;
    private final int STATE_CONNECTED = 2;
    private final int STATE_READINGINFO = 3;
    private final int STATE_DEVICEVALIDATING = 4;
    private final int STATE_PASSWORDVALIDATING = 5;
    private final int STATE_SYNCHRONIZINGTIME = 6;
    private final int STATE_READINGCONNECTABLE = 7;
    private final int STATE_READINGFEATURE = 8;
    private final int STATE_READINGFRAMES = 9;
    private final int STATE_READINGTRIGGERS = 10;
    private final int STATE_READINGSENSORS = 11;
    private final int STATE_READINGLINEBEACON = 12;
    private final int STATE_COMPLETED = 13;
    /**
     * Negative end states sit below STATE_CONNECTING, so after a failure or disconnect a later
     * connected event is still acted on and a new connect call is not blocked.
     */
    private final int STATE_CONNECT_FAILED = -1;
    private final int STATE_DISCONNECTED = -2;

    //连接超时状态定义
    private final int connectingTimeout = 10 * 1000;
    /**
     * Per-step timeouts in milliseconds, each paired with one Runnable below; for example
     * readingInfoTimeout gives the system-info reads 5 s before readingInfoTimeoutTask reports an
     * error and disconnects.
     */
    private final int readingInfoTimeout = 5 * 1000;
    private final int deviceValidateTimeout = 10 * 1000;
    private final int passwordValidateTimeout = 20 * 1000;
    private final int syncTimeTimeout = 5 * 1000;
    private final int readConnectableTimeout = 5 * 1000;
    private final int readFeatureTimeout = 5 * 1000;
    /**
     * One 10 s budget for reading every slot, not per slot: it is armed once before
     * readAllSlotData and cancelled only after the last slot's data has been parsed.
     */
    private final int readSlotDataTimeout = 10 * 1000;
    private final int readTriggerTimeout = 5 * 1000;
    private final int readSensorTimeout = 5 * 1000;

    /**
     * Peripherals keyed by normalized MAC; connect adds entries and a client disconnect or a
     * dropped or failed link removes them.
     */
    private final Map<String, MTPeripheral> peripheralMap = new HashMap<>();

    //重试次数
    private final Map<String, Integer> retryMap = new HashMap<>();

    //当前连接重试次数
    private int currentCount;

    /**
     * Taken from bit 0x10 of byte 15 of the decrypted validation block; after the auth write it
     * decides whether a password is asked for, and it is copied into MTConnectionFeature.
     */
    private boolean passwordRequired;

    /**
     * Slot index the device last confirmed through a write to the active-slot characteristic; the
     * slot reads that follow are stored under this index, so each slot's reads must complete after
     * its own active-slot write.
     */
    private Integer curSlot;
    private int slotAltitude;
    private Version version = Version.UNDEFIND;
    /**
     * Raw slot values indexed [slot][part]: part 0 interval, 1 radio TX power, 2 advertised TX
     * power, 3 slot data; allocated anew by readAllSlotData.
     */
    private byte[][][] slotData;
    /**
     * Set while building frames when any slot is a LineBeacon; it triggers the LineBeacon
     * configuration read and is then cleared.
     */
    private boolean hasLineBeaconFrames;
    /**
     * Set when the lot-key reply arrives; cleared together with hwidSet once both replies are in.
     */
    private boolean lotKeySet;
    /**
     * Set when the hwid and vendor-key reply arrives; cleared together with lotKeySet.
     */
    private boolean hwidSet;

    /**
     * Set by readSensors when a supported slot type needs the time zone; the time-zone reply and
     * connect both clear it.
     */
    boolean sensorTimeZoneNeeded = false;

    StringBuilder logBuilder = new StringBuilder();


    /**
     * connect service的binder
     */
    public class ConnectServiceBinder extends Binder {

        /**
         * Returns the running instance so a bound client can call connect and disconnect on it
         * directly.
         */
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBle();
    }


    private void initBle() {
        // Registers gattCallback as the event listener of the shared BaseBleManager, so GATT
        // events reported by the manager reach the handlers below.
        baseBleManager = BaseBleManager.getInstance();
        baseBleManager.setGattEventListener(gattCallback);

        //广播
        mtCentralManager = MTCentralManager.getInstance(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder object per bind, each returning the same service instance.
        return new ConnectServiceBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogUtils.e("ConnectService onDestroy()");
        super.onDestroy();
    }

    /**
     * Removes colons and uppercases, so the colon-separated and bare forms of one address map to
     * the same key, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; a null mac throws
     * NullPointerException.
     */
    private String normalizeMac(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    /**
     * Returns null once the device has been disconnected by the client or its link dropped or
     * failed, since those paths remove the entry.
     */
    MTPeripheral getPeripheral(String mac) {
        return peripheralMap.get(normalizeMac(mac));
    }

    private final GattEventListener gattCallback = new GattEventListener() {

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {
        }

        @Override
        public void onConnectStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Handling is posted 200 ms later to the main looper, so it runs on the same thread as
            // the timeout Runnables and the other posted steps.
            mainHandlerForConnectingTimeout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtils.e(tag, "onConnectStateChange status = " + status + ",newState=" + newState);
                    synchronized (ConnectService.class) {
                        // Any state change ends the connecting step, so its timeout is cancelled
                        // first whether the link came up, dropped or failed.
                        mainHandlerForConnectingTimeout.removeCallbacks(connectTimeoutTask);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                // Only the first connected event of an attempt is acted on: once
                                // progress has passed STATE_CONNECTING, a repeated connected
                                // report neither notifies CONNECTED again nor restarts service
                                // discovery.
                                if (progress <= STATE_CONNECTING) {
                                    progress = STATE_CONNECTED;
                                    if (connectionListener != null) {
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                                    }
                                    // The discovery result arrives in onServicesDiscovered, which
                                    // continues the sequence.
                                    gatt.discoverServices();
                                }
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // A disconnect with success status is reported as DISCONNECTED,
                                // while any non-success status is treated as a failed connection.
                                handleConnectException(gatt, false);
                            }
                        } else {
                            handleConnectException(gatt, true);
                        }
                    }
                }
            }, 200);
        }

        // Shared cleanup for a dropped or failed link: it reports through onConnectFailed or
        // onDisconnected, which also cancel every step timeout, then resets haveAccSet, requests a
        // disconnect and removes the peripheral from peripheralMap.
        private void handleConnectException(BluetoothGatt gatt, boolean isConnectFailed) {
            LogUtils.e("STATE_CONNECTED connectException");
            if (isConnectFailed) {
                onConnectFailed(gatt.getDevice().getAddress());
            } else {
                onDisconnected(gatt.getDevice().getAddress());
            }
            LogUtils.e("connectException()");
            peripheral.mMTConnectionHandler.haveAccSet = false;
            baseBleManager.disconnect(gatt.getDevice().getAddress());
            peripheralMap.remove(normalizeMac(gatt.getDevice().getAddress()));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            LogUtils.e("ConnectService", "onServiceDiscover");

            // Discovery handling continues on the main looper; a non-success status ends it
            // without further action.
            mainHandlerForConnectingTimeout.post(new Runnable() {
                @Override
                public void run() {
                    if (status != BluetoothGatt.GATT_SUCCESS) return;

                    List<BluetoothGattService> gattServices = gatt.getServices();

                    if (gattServices == null) {
                        onConnectFailed(gatt.getDevice().getAddress());
                        baseBleManager.disconnect(gatt.getDevice().getAddress());
                        return;
                    }

                    //Telink ota management
                    otaTelink = TeLinkOTAManager.getInstance();

                    // Counts matches for the two required services; the sequence goes on only when
                    // the count is 2, otherwise the attempt fails and the link is dropped.
                    int i = 0;
                    for (BluetoothGattService gattService : gattServices) {
                        if (gattService.getUuid().equals(Constants.SYSINFO_SERVICE_UUID))
                            i++;
                        if (gattService.getUuid().equals(Constants.COMMUI_SERVICE_UUID))
                            i++;
                    }
                    if (i == 2) {
                        BluetoothGattCharacteristic characteristic
                            = gatt.getService(Constants.COMMUI_SERVICE_UUID).getCharacteristic(Constants.COMMUI_CHARACTER_UUID);

                        // Without the command characteristic there is no channel for validation or
                        // commands, so the attempt fails.
                        if (characteristic == null) {
                            onConnectFailed(gatt.getDevice().getAddress());
                            baseBleManager.disconnect(gatt.getDevice().getAddress());
                            return;
                        }
                        LogUtils.e("ConnectService", "STATE_CONNECTED 5 setCharacteristicNotification");
                        // Enables notifications for the command characteristic locally and writes
                        // its CCCD, so encrypted replies reach onCharacteristicChanged; the
                        // descriptor write is issued before the system-info reads below.
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CCCD);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            baseBleManager.writeDescriptor(gatt.getDevice().getAddress(),
                                Constants.COMMUI_SERVICE_UUID,
                                Constants.COMMUI_CHARACTER_UUID,
                                Constants.CCCD,
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }


                        // A missing system-info service here ends handling with only a log entry.
                        BluetoothGattService service = gatt.getService(Constants.SYSINFO_SERVICE_UUID);
                        if (service == null) {
                            LogUtils.e("tag", "sysInfo null");
                            return;
                        }
                        progress = STATE_READINGINFO;
                        if (connectionListener != null)
                            connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                        // Armed before the reads are issued; only the manufacturer-name result
                        // cancels it.
                        mainHandlerForConnectingTimeout.postDelayed(readingInfoTimeoutTask, readingInfoTimeout);

                        // Reads every characteristic of the system-info service; each result lands
                        // in onCharacteristicRead, where the firmware read picks the version and
                        // starts device validation.
                        for (BluetoothGattCharacteristic bluetoothGattCharacteristic : service.getCharacteristics()) {
                            baseBleManager.readCharacteristic(gatt.getDevice().getAddress(), Constants.SYSINFO_SERVICE_UUID, bluetoothGattCharacteristic.getUuid());
                        }
                    } else {
                        onConnectFailed(gatt.getDevice().getAddress());
                        baseBleManager.disconnect(gatt.getDevice().getAddress());
                    }
                }
            });

        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy) {

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads from every phase of the sequence land here and are dispatched by UUID; the
            // feature and slot branches rely on progress, curSlot and slotData prepared by earlier
            // steps.
            byte[] rawValue = characteristic.getValue();
            LogUtils.e("zhou_ReadCharacteristic" + Arrays.toString(rawValue) + " status " + status + " " + Thread.currentThread().getName());
            if (rawValue != null && rawValue.length > 0) {
                LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(rawValue));
            }

            // When the system-info software string equals Constants.software_telink, OTA
            // characteristic reads belong to the pending TeLinkOTAManager command: its timeout is
            // cancelled, success or failure is passed on and the command is marked completed
            // before returning.
            if (characteristic.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
                String software = peripheral.mMTConnectionHandler.systeminfos.get(Constants.software);
                if (Constants.software_telink.equals(software)) {
                    otaTelink.cancelCommandTimeoutTask();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        otaTelink.commandSuccess(characteristic.getValue());
                    } else {
                        otaTelink.commandError("read characteristic failed");
                    }
                    otaTelink.commandCompleted();
                    return;
                }
            }

            // Device validation: this read is issued only after the firmware branch has set
            // Constants.sKeyDataBytes, which decrypts its value.
            if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
                try {
                    byte[] encrypted = characteristic.getValue();
                    // Any exception from decryption or parsing goes to the catch below, which
                    // fails the attempt and disconnects.
                    byte[] decrypted = AESTools.decrypt(Constants.sKeyDataBytes, encrypted);

                    // A block under 16 bytes cannot hold the MAC, the key half and the flags byte
                    // at index 15, so the attempt fails.
                    if (decrypted.length >= 16) {

                        // Bytes 6 to 13 (8 bytes) become the device half given to setAesKey, but
                        // only after the MAC check below passes.
                        final byte[] decrypted_mac_half = Arrays.copyOfRange(decrypted, 6, 14);
                        String decrypted_string = Tools.bytesToHexString(decrypted);
                        // The first 12 hex characters are the first 6 bytes, compared
                        // case-insensitively with the colon-free device address; a mismatch fails
                        // the attempt and disconnects.
                        String decrypted_mac = decrypted_string.substring(0, 12);

                        String deviceMac = gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "");
                        if (deviceMac.equals(decrypted_mac.toLowerCase())) {
                            // 验证通过
                            peripheral.mMTConnectionHandler.setAesKey(decrypted_mac_half);

                            // Only bit 0x10 of byte 15 is used; when set, the device requires a
                            // password after validation.
                            if ((decrypted[15] & 0x10) != 0) {
                                passwordRequired = true;
                            } else {
                                passwordRequired = false;
                            }
                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
                            }
                            // The encrypted token is written next; its write confirmation in
                            // onCharacteristicWrite, while progress is STATE_DEVICEVALIDATING,
                            // moves on to password or time sync.
                            sendAuthToken(gatt);

                        } else {
                            onConnectFailed(gatt.getDevice().getAddress());
                            baseBleManager.disconnect(gatt.getDevice().getAddress());
                        }
                    } else {
                        onConnectFailed(gatt.getDevice().getAddress());
                        baseBleManager.disconnect(gatt.getDevice().getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onConnectFailed(gatt.getDevice().getAddress());
                    baseBleManager.disconnect(gatt.getDevice().getAddress());
                    return;
                }

            } else if (characteristic.getUuid().equals(Constants.MANUFACTURER_CHARACTER_UUID)) {
                // The manufacturer-name result is the only read that cancels
                // readingInfoTimeoutTask; the other system-info values are only stored in
                // systeminfos.
                mainHandlerForConnectingTimeout.removeCallbacks(readingInfoTimeoutTask);
                peripheral.mMTConnectionHandler.systeminfos.put(Constants.manufacturer, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(Constants.MODLENUMBER_CHARACTER_UUID)) {
                peripheral.mMTConnectionHandler.systeminfos.put(Constants.modlenumber, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(Constants.SERIALNUMBER_CHARACTER_UUID)) {
                String mac = characteristic.getStringValue(0);
                peripheral.mMTConnectionHandler.systeminfos.put(Constants.serialnumber,  mac);
                LogUtils.e("zhouzhou", " Mac Address " + mac);
            } else if (characteristic.getUuid().equals(Constants.HARDWARE_CHARACTER_UUID)) {
                peripheral.mMTConnectionHandler.systeminfos.put(Constants.hardware, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(Constants.FIRMWARE_CHARACTER_UUID)) {
                // The firmware string sets version and Constants.sKeyDataBytes, which later steps
                // depend on: the key decrypts the validation read and encrypts the auth token, and
                // version picks the branch after validation and whether triggers are read.
                String firmwareData = characteristic.getStringValue(0);
                peripheral.mMTConnectionHandler.systeminfos.put(Constants.firmware, firmwareData);
                // find takes the first x.y.z run of digits anywhere in the string, so text before
                // or after the version number does not matter.
                String regEx = "[0-9]+\\.[0-9]+\\.[0-9]+";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(firmwareData);
                if (m.find()) {
                    // 符合版本号规则，解析版本号
                    String versionString = m.group(0);
                    LogUtils.e("data", versionString);
                    String[] split = versionString.split("\\.");
                    LogUtils.e("zhouzhou", " ConnectServie version：" + split[0] + ", " + split[1] + ", " + split[2]);
                    // Branches are tested in order and the first match wins: 0.9.7 gives
                    // VERSIONBASE with the V1 key, 0.9.8 VERSION0_9_8, 1.2.5 VERSION0_9_9, 1.5.0
                    // VERSION2_2_60, 2.1.10 VERSION2_0_0, 2.4.1 VERSION2_NEW, 2.5.3 VERSION2_5_X;
                    // 2.2.60, 2.4.0, 0.10.0 and 3.0.0 all fall through to VERSION2_2_60. Every
                    // branch except VERSIONBASE selects the V2 key.
                    if (Integer.parseInt(split[0]) == 0 && (Integer.parseInt(split[1]) < 9 || Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) <= 7)) {
                        version = Version.VERSIONBASE;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV1;
                    } else if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) == 8) {
                        version = Version.VERSION0_9_8;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    } else if (Integer.parseInt(split[0]) <= 1 && Integer.parseInt(split[1]) < 3) {
                        version = Version.VERSION0_9_9;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    } else if (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) <= 99) {
                        version = Version.VERSION2_2_60;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    } else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) <= 2 && Integer.parseInt(split[2]) < 60) {
                        version = Version.VERSION2_0_0;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    }  else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) == 4 && Integer.parseInt(split[2]) >= 1) {
                        version = Version.VERSION2_NEW;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    } else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) == 5 ) {
                        version = Version.VERSION2_5_X;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    } else {
                        version = Version.VERSION2_2_60;
                        Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                    }
                } else {
                    // 不符合版本号规则
                    version = Version.VERSIONBASE;
                    // A firmware string without an x.y.z pattern is handled as the oldest
                    // firmware, with the V1 key.
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV1;
                }

                LogUtils.e("zhouzhou", "mVersion：" + version.getValue());

                // The validation timeout starts before the validation read is issued; the
                // confirmed auth token write cancels it.
                mainHandlerForConnectingTimeout.postDelayed(deviceValidateTimeoutTask, deviceValidateTimeout);

                // Posted to the main looper, so progress becomes STATE_DEVICEVALIDATING before the
                // validation read goes out and on the same thread as the timeouts.
                mainHandlerForConnectingTimeout.post(new Runnable() {
                    @Override
                    public void run() {
                        progress = STATE_DEVICEVALIDATING;
                        baseBleManager.readCharacteristic(gatt.getDevice().getAddress(),
                            Constants.COMMUI_SERVICE_UUID,
                            Constants.COMMUI_CHARACTER_UUID);
                    }
                });

            } else if (characteristic.getUuid().equals(Constants.SOFTWARE_CHARACTER_UUID)) {
                peripheral.mMTConnectionHandler.systeminfos.put(Constants.software, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(BleUuids.FEATURE_CHARACTERISTIC_UUID)) {
                // The feature result ends the feature step and is combined with earlier results
                // (password flag, connectable mode from command 22, firmware version) into
                // MTConnectionFeature; its slot count and supported slot types drive every
                // following read.
                mainHandlerForConnectingTimeout.removeCallbacks(readFeatureTimeoutTask);
                MTConnectionFeature mtConnectionFeature = new MTConnectionFeature();
                mtConnectionFeature.setPasswordRequired(passwordRequired);
                mtConnectionFeature.setConnectable(connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
                mtConnectionFeature.setVersion(version);
                mtConnectionFeature.setFeatureData(characteristic.getValue());
                peripheral.mMTConnectionHandler.mTConnectionFeature = mtConnectionFeature;

                // Trigger types are requested first; their command 28 reply fills supportTriggers,
                // which decides after the last slot whether triggers are read.
                queryTriggerTypes();
                if (connectionListener != null) {
                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
                }
                progress = STATE_READINGFRAMES;
                // A single timeout for the reads of all slots started by readAllSlotData.
                mainHandlerForConnectingTimeout.postDelayed(readFramesTimeoutTask, readSlotDataTimeout);
                readAllSlotData(gatt);

                if (peripheral != null && peripheral.mMTConnectionHandler != null) {
                    peripheral.mMTConnectionHandler.queryDeviceName();
                }

            } else if (characteristic.getUuid().equals(BleUuids.SLOT_INTERVAL_CHARACTERISTIC_UUID)) {
                // Each slot read is stored under the slot index last confirmed through the
                // active-slot characteristic.
                slotData[curSlot][0] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(BleUuids.SLOT_RADIO_TX_POWER_CHARACTERISTIC_UUID)) {
                slotData[curSlot][1] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(BleUuids.SLOT_ADVERTISED_TX_POWER_CHARACTERISTIC_UUID)) {
                slotData[curSlot][2] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(BleUuids.SLOT_DATA_CHARACTERISTIC_UUID)) {
                slotData[curSlot][3] = characteristic.getValue();

                // The data read is the last of the four issued per slot, so the data read of the
                // last slot means every slot has been read.
                slotAltitude = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
                LogUtils.e("ConnectService  mSlotAtitude " + slotAltitude + " mCurSlot " + String.valueOf(curSlot));
                // With a slot count of 6, frames are built when the data read for slot 5 arrives.
                if (curSlot == slotAltitude - 1) {
                    // 读取Frame结束
                    if (progress == STATE_READINGFRAMES) {
                        mainHandlerForConnectingTimeout.removeCallbacks(readFramesTimeoutTask);
                        ArrayList<MinewFrame> minewFrames = new ArrayList<MinewFrame>();
                        for (int i = 0; i < slotAltitude; i++) {
                            byte[][] slot_data = slotData[i];
                            FrameType frameTypeValue = FrameUtils.getConnectedFrameType(slot_data[3]);
                            LogUtils.e("frameTypeValue " + frameTypeValue.getValue());
                            // A frame type the feature does not list among supported slots is
                            // handled as unknown.
                            if (!peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(frameTypeValue)) {
                                frameTypeValue = FrameType.FrameUnknown;
                            }

                            // A slot whose advertised TX power bytes convert to 0 is also handled
                            // as unknown, whatever its data.
                            if (Tools.toInt(slot_data[2]) == 0) frameTypeValue = FrameType.FrameUnknown;
                            MinewFrame minewFrame = null;

                            // Each known type gets its own frame class, which parses all four
                            // parts of the slot through updateConnectionValue, with the slot index
                            // set from i.
                            switch (frameTypeValue) {

                                case FrameiBeacon:
                                    minewFrame = new IBeaconFrame();
                                    minewFrame.setCurSlot(i);
                                    ((IBeaconFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                // LineBeacon frames are added directly and mark that LineBeacon
                                // configuration must be read once the list is built.
                                case FrameLineBeacon:
                                    LineBeaconFrame lineBeaconFrame = new LineBeaconFrame();
                                    lineBeaconFrame.setCurSlot(i);
                                    lineBeaconFrame.updateConnectionValue(slot_data);
                                    minewFrames.add(lineBeaconFrame);
                                    hasLineBeaconFrames = true;
                                    continue;
                                case FrameUID:
                                    minewFrame = new UidFrame();
                                    minewFrame.setCurSlot(i);
                                    ((UidFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameURL:
                                    minewFrame = new UrlFrame();
                                    minewFrame.setCurSlot(i);
                                    ((UrlFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameTLM:
                                    minewFrame = new TlmFrame();
                                    minewFrame.setCurSlot(i);
                                    ((TlmFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameDeviceInfo:
                                    minewFrame = new DeviceInfoFrame();
                                    minewFrame.setCurSlot(i);
                                    ((DeviceInfoFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameHTSensor:
                                    minewFrame = new HTFrame();
                                    minewFrame.setCurSlot(i);
                                    ((HTFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameAccSensor:
                                    minewFrame = new AccFrame();
                                    minewFrame.setCurSlot(i);
                                    ((AccFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameLightSensor:
                                    minewFrame = new LightFrame();
                                    minewFrame.setCurSlot(i);
                                    ((LightFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameForceSensor:
                                    minewFrame = new ForceFrame();
                                    minewFrame.setCurSlot(i);
                                    ((ForceFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FramePIRSensor:
                                    minewFrame = new PIRFrame();
                                    minewFrame.setCurSlot(i);
                                    ((PIRFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FramePhotoresistance:
                                    minewFrame = new PhotosensitiveFrame();
                                    minewFrame.setCurSlot(i);
                                    ((PhotosensitiveFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameTVOCSensor:
                                    minewFrame = new TvocFrame();
                                    minewFrame.setCurSlot(i);
                                    ((TvocFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameTempSensor:
                                    minewFrame = new TemperatureFrame();
                                    minewFrame.setCurSlot(i);
                                    ((TemperatureFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameSixAxis:
                                    minewFrame = new SixAxisFrame();
                                    minewFrame.setCurSlot(i);
                                    ((SixAxisFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameMAG:
                                    minewFrame = new MAGFrame();
                                    minewFrame.setCurSlot(i);
                                    ((MAGFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameAP:
                                    minewFrame = new APFrame();
                                    minewFrame.setCurSlot(i);
                                    ((APFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameVibration:
                                    minewFrame = new VibrationFrame();
                                    minewFrame.setCurSlot(i);
                                    ((VibrationFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameTamperProof:
                                    minewFrame = new TamperProofFrame();
                                    minewFrame.setCurSlot(i);
                                    ((TamperProofFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameAltBeacon:
                                    minewFrame = new AltBeaconFrame();
                                    minewFrame.setCurSlot(i);
                                    ((AltBeaconFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameLeakage:
                                    minewFrame = new LeakageFrame();
                                    minewFrame.setCurSlot(i);
                                    ((LeakageFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameGInfo:
                                    minewFrame = new GInfoFrame();
                                    minewFrame.setCurSlot(i);
                                    ((GInfoFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                case FrameAutoclaveCycles:
                                    minewFrame = new AutoclaveCyclesFrame();
                                    minewFrame.setCurSlot(i);
                                    ((AutoclaveCyclesFrame) minewFrame).updateConnectionValue(slot_data);
                                    break;
                                // Unknown slots still get a placeholder frame of type FrameNone,
                                // so they keep an entry in allFrames.
                                case FrameUnknown:
                                    minewFrame = new MinewFrame();
                                    minewFrame.setCurSlot(i);
                                    minewFrame.setFrameType(FrameType.FrameNone);
                                    minewFrames.add(minewFrame);
                                    continue;
                                // Any other type from getConnectedFrameType gets no frame, so that
                                // slot has no entry in allFrames.
                                default:
                                    continue;
                            }
                            minewFrames.add(minewFrame);

                        }
                        // Replaces the frame list that connect cleared.
                        peripheral.mMTConnectionHandler.allFrames = minewFrames;


                        // LineBeacon configuration is requested through two commands with their
                        // own 10 s timeout; the flag is cleared so the next attempt starts without
                        // it.
                        if (hasLineBeaconFrames) {
                            readLineBeaconSlots();
                            hasLineBeaconFrames = false;
                            LogUtils.e("readLineBeaconSlotData()");
                        }

                        // Triggers are read only when the version value is at least 4 and the
                        // device reported at least one trigger type; otherwise the sequence
                        // completes here without reading triggers or sensors.
                        if (version.getValue() >= 4
                            && peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() > 0) {
                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
                            }
                            progress = STATE_READINGTRIGGERS;
                            mainHandlerForConnectingTimeout.postDelayed(readTriggersTimeoutTask, readTriggerTimeout);
                            LogUtils.e("读取触发器 readTriggers()");
                            queryTriggers();

                        } else {
                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                            }
                            progress = STATE_COMPLETED;
                            LogUtils.e("state_completed");
                        }

                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.e(tag, "onCharacterWrite " + Arrays.toString(characteristic.getValue()) + " status " + status + " " + Thread.currentThread().getName());


            // When the software string equals Constants.software_telink, OTA writes go to
            // TeLinkOTAManager and skip the rest of this handler.
            if (characteristic.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
                String software = peripheral.mMTConnectionHandler.systeminfos.get(Constants.software);
                if (Constants.software_telink.equals(software)) {
                    otaTelink.cancelCommandTimeoutTask();
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        otaTelink.commandSuccess(null);
                    } else {
                        otaTelink.commandError("write characteristic fail");
                    }
                    otaTelink.commandCompleted();
                    return;
                }
            }


            // Successful writes are dispatched by characteristic; failed writes are reported only
            // once the sequence has completed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
                    // The auth token write from sendAuthToken confirmed during validation: the
                    // GATT and the connected state are stored on the connection handler, and
                    // sendCommand uses that GATT from here on.
                    if (progress == STATE_DEVICEVALIDATING) {
                        mainHandlerForConnectingTimeout.removeCallbacks(deviceValidateTimeoutTask);
                        peripheral.mMTConnectionHandler.setGatt(gatt);
                        final byte[] aesKey = peripheral.mMTConnectionHandler.getAesKey();
                        peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);

                        // Seconds since the epoch, cast to int, become the time-sync payload.
                        int local_timeStamp = (int)(System.currentTimeMillis() / 1000);

                        // The oldest firmware goes straight to time sync; all newer versions first
                        // check passwordRequired; UNDEFIND, the initial value of version, fails
                        // the attempt.
                        switch (version) {
                            case VERSIONBASE:
                                if (connectionListener != null) {
                                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }
                                progress = STATE_SYNCHRONIZINGTIME;
                                mainHandlerForConnectingTimeout.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                sendSetTime(Tools.intToBytes(local_timeStamp));
                                break;
                            case VERSION2_0_0:
                            case VERSIONMAX:
                            case VERSION0_9_8:
                            case VERSION0_9_9:
                            case VERSION2_2_60:
                            case VERSION2_NEW:
                            case VERSION2_5_X:
                                // With a password required, the 20 s password timeout starts and
                                // the listener gets a GetPasswordListener to answer through; the
                                // reply to the password write arrives as command 19 in
                                // onCharacteristicChanged.
                                if (passwordRequired) {
                                    mainHandlerForConnectingTimeout.postDelayed(passwordValidateTimeoutTask, passwordValidateTimeout);
                                    if (connectionListener != null) {
                                        // progress moves to STATE_PASSWORDVALIDATING only when a
                                        // listener exists to supply the password.
                                        progress = STATE_PASSWORDVALIDATING;
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new GetPasswordListener() {
                                            @Override
                                            public void getPassword(String password) {
                                                // The trimmed password bytes become the payload of
                                                // command 19, encrypted with the session key
                                                // captured at validation; if encryption throws, the
                                                // callback returns without writing.
                                                byte[] data = Tools.getWriteData((byte) 19, password.trim().getBytes());
                                                try {
                                                    byte[] encrypt = AESTools.encrypt(aesKey, data);
                                                    baseBleManager.writeCharacteristic(gatt.getDevice().getAddress(),
                                                        Constants.COMMUI_SERVICE_UUID,
                                                        Constants.COMMUI_CHARACTER_UUID,
                                                        encrypt);
                                                } catch (Exception e) {
                                                    return;
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Without a password the sequence goes straight to time sync,
                                    // whose reply is command 10.
                                    if (connectionListener != null) {
                                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                    }
                                    progress = STATE_SYNCHRONIZINGTIME;
                                    mainHandlerForConnectingTimeout.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                    sendSetTime(Tools.intToBytes(local_timeStamp));
                                }
                                break;
                            case UNDEFIND:
                                onConnectFailed(gatt.getDevice().getAddress());
                                baseBleManager.disconnect(gatt.getDevice().getAddress());
                                return;
                            default:
                                break;
                        }
                    } else if (progress == STATE_READINGSENSORS) {
                        LogUtils.e("STATE_READINGSENSORS " + "这一步什么事都没做");
                    } else {
                        // In all other steps, including after completion, a confirmed command
                        // write is reported as onWriteData(true) to the connection handler's
                        // listener.
                        MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getConnectionListener();
                        if (mtConnectionHandlerListener != null) {
                            mtConnectionHandlerListener.onWriteData(true);
                        }
                    }
                } else if (characteristic.getUuid().equals(BleUuids.ACTIVE_SLOT_CHARACTERISTIC_UUID)) {
                    // The confirmation carries the slot index just selected; storing it tells the
                    // slot reads that follow which row of slotData to fill.
                    curSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                } else if (!characteristic.getUuid().equals(BleUuids.SLOT_DATA_CHARACTERISTIC_UUID)
                        && !characteristic.getUuid().equals(BleUuids.SLOT_ADVERTISED_TX_POWER_CHARACTERISTIC_UUID)
                        && characteristic.getUuid().equals(BleUuids.FACTORY_RESET_CHARACTERISTIC_UUID)) {
                    // Only factory-reset writes reach this branch; the pending operation callback
                    // is taken from the handler and reported as succeeded.
                    MTCOperationCallback callback = peripheral.mMTConnectionHandler.takeCallback();
                    if (callback != null) {
                        callback.onOperation(true, null);
                    }
                }
            } else {
                // Before the sequence completes, a failed write gets no handling here and the step
                // is left to its timeout.
                LogUtils.e("zhou_WriteCharacteristic 断开连接 1");
                if (progress == STATE_COMPLETED) {
                    // A failed command write is reported as onWriteData(false); a failed
                    // factory-reset write consumes the pending operation callback.
                    if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
                        MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getConnectionListener();
                        if (mtConnectionHandlerListener != null) {
                            LogUtils.e("zhou_WriteCharacteristic 断开连接 2");
                            mtConnectionHandlerListener.onWriteData(false);
                        }
                    } else if (characteristic.getUuid().equals(BleUuids.FACTORY_RESET_CHARACTERISTIC_UUID)) {
                        MTCOperationCallback callback = peripheral.mMTConnectionHandler.takeCallback();
                        if (callback != null) {
                            LogUtils.e("zhou_WriteCharacteristic 断开连接 3");
                            callback.onOperation(true, null);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] rawValue = characteristic.getValue();
            LogUtils.e("zhou_ChangedCharacteristic", Arrays.toString(rawValue));

            // Notifications are decrypted with the session key set during validation.
            byte[] aesKey = peripheral.mMTConnectionHandler.getAesKey();

            byte[] value = new byte[0];
            try {
                // If decryption throws, value stays empty, so the length check below drops the
                // notification.
                value = AESTools.decrypt(aesKey, rawValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The command code sits at byte 2 and its result from byte 3 on; notifications shorter
            // than 3 bytes are ignored completely, including the forwarding at the end.
            if (value == null || value.length < 3) {
                return;
            }
            // The switch advances the sequence on replies to commands this class sent; every reply
            // that passes the length check is also forwarded to the handler listener after the
            // switch.
            byte command = value[2];
            switch (command) {
                case 19: // 密码验证结果
                    if (value.length < 4) {
                        break;
                    }
                    mainHandlerForConnectingTimeout.removeCallbacks(passwordValidateTimeoutTask);
                    // A result byte of 0 means accepted: during the password step it continues
                    // with time sync, at any other time it answers an operation whose callback is
                    // pending on the handler.
                    if (value[3] == 0) {
                        if (progress == STATE_PASSWORDVALIDATING) {

                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            }
                            progress = STATE_SYNCHRONIZINGTIME;
                            mainHandlerForConnectingTimeout.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);

                            int local_timeStamp = (int)(System.currentTimeMillis() / 1000);
                            sendSetTime(Tools.intToBytes(local_timeStamp));
                        } else {
                            MTCOperationCallback callback = peripheral.mMTConnectionHandler.takeCallback();
                            if (callback != null) {
                                callback.onOperation(true, null);
                            }
                        }
                    } else {
                        // A rejected password during validation is reported as error 62003,
                        // without disconnecting or advancing; the password timeout was already
                        // cancelled above.
                        if (progress == STATE_PASSWORDVALIDATING) {
                            if (connectionListener != null) {
                                connectionListener.onError(new MTException(62003L, "Failed"));
                            }
                        } else {
                            MTCOperationCallback callback = peripheral.mMTConnectionHandler.takeCallback();
                            if (callback != null) {
                                callback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                        }
                    }
                    break;

                // Connectable reply: from byte 4 every second byte is checked, and the device
                // counts as connectable when any of them is 0 or 6. A 9-byte reply checks bytes 4
                // and 6, since the loop stops before the last byte.
                case 22: // 查询可连接模式结果
                    mainHandlerForConnectingTimeout.removeCallbacks(readConnectableTimeoutTask);
                    LogUtils.e("查询广播模式结果1 " + Arrays.toString(value));
                    boolean connectableSlotFound = false;
                    for (int i = 4; i < value.length - 1; i += 2) {
                        LogUtils.e("每个通道的值 " + (int) value[i]);
                        if (value[i] == 0 || value[i] == 6) {
                            connectableSlotFound = true;
                            break;
                        }
                    }
                    connectable = connectableSlotFound;
                    // connectable is updated on every reply, but only during the connectable step
                    // does the reply start the feature read, which copies connectable into
                    // MTConnectionFeature.
                    if (progress == STATE_READINGCONNECTABLE) {
                        progress = STATE_READINGFEATURE;
                        if (connectionListener != null) {
                            connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                        }
                        mainHandlerForConnectingTimeout.postDelayed(readFeatureTimeoutTask, readFeatureTimeout);
                        subscribeCharacteristic(gatt);
                    }
                    break;

                case 10: // 同步时间结果

                    mainHandlerForConnectingTimeout.removeCallbacks(syncTimeTimeoutTask);
                    byte timeResult = value.length > 3 ? value[3] : 0;
                    if (connectionListener != null) {
                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                    }
                    // The time-sync reply moves on to the connectable query whatever its result
                    // byte holds.
                    progress = STATE_READINGCONNECTABLE;
                    mainHandlerForConnectingTimeout.postDelayed(readConnectableTimeoutTask, readConnectableTimeout);
                    LogUtils.e("读取可连接模式");
                    queryConnectable();
                    break;

                case 28: // 支持的触发器类型
                    // Byte 1 picks the layout: 3 means a two-byte mask at bytes 3 and 4, 4 a
                    // three-byte mask at bytes 3 to 5; any other value adds nothing.
                    byte triggerTypeLength = value[1];
                    if (triggerTypeLength == 3 && value.length >= 5) {
                        addTriggerTypesFromTwoBytes(value[3], value[4]);
                    } else if (triggerTypeLength == 4 && value.length >= 6) {
                        addTriggerTypesFromThreeBytes(value[3], value[4], value[5]);
                    }
                    break;

                case 24: // 查询触发器结果
                    // Trigger reply for one slot: byte 3 slot index, byte 4 trigger code, bytes 5
                    // to 8 the condition; any reply of 5 bytes or more cancels the trigger
                    // timeout.
                    if (value.length < 5) {
                        break;
                    }
                    mainHandlerForConnectingTimeout.removeCallbacks(readTriggersTimeoutTask);
                    Trigger trigger = new Trigger();
                    trigger.setCurSlot(value[3]);
                    // Code -1 means no trigger; codes 0 to 19 map to trigger types; any other code
                    // leaves the type unset.
                    switch (value[4]) {
                        case -1:
                            trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
                            break;
                        case 0:
                            trigger.setTriggerType(TriggerType.MOTION_DETECT);
                            break;
                        case 1:
                            trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
                            break;
                        case 2:
                            trigger.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);
                            break;
                        case 3:
                            trigger.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);
                            break;
                        case 4:
                            trigger.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);
                            break;
                        case 5:
                            trigger.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);
                            break;
                        case 6:
                            trigger.setTriggerType(TriggerType.BTN_PUSH_EVT);
                            break;
                        case 7:
                            trigger.setTriggerType(TriggerType.BTN_RELEASE_EVT);
                            break;
                        case 8:
                            trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
                            break;
                        case 9:
                            trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
                            break;
                        case 10:
                            trigger.setTriggerType(TriggerType.BTN_TTAP_EVT);
                            break;
                        case 11:
                            trigger.setTriggerType(TriggerType.LIGHT_BELOW_ALARM);
                            break;
                        case 12:
                            trigger.setTriggerType(TriggerType.FORCE_ABOVE_ALRM);
                            break;
                        case 13:
                            trigger.setTriggerType(TriggerType.FORCE_BELOW_ALRM);
                            break;
                        case 14:
                            trigger.setTriggerType(TriggerType.PIR_DETECT);
                            break;
                        case 15:
                            trigger.setTriggerType(TriggerType.TVOC_ABOVE_ALARM);
                            break;
                        case 16:
                            trigger.setTriggerType(TriggerType.TVOC_BELOW_ALARM);
                            break;
                        case 17:
                            trigger.setTriggerType(TriggerType.VIBRATION_DETECT);
                            break;
                        case 18:
                            trigger.setTriggerType(TriggerType.LEAKAGE_ALARM);
                            break;
                        case 19:
                            trigger.setTriggerType(TriggerType.TEMPERATURE_RECOVER);
                            break;
                        default:
                            break;
                    }

                    // copyOfRange pads with zeros, so a reply shorter than 9 bytes yields a
                    // condition built from the bytes present and zero padding.
                    int condition = Tools.bytesToInt(Arrays.copyOfRange(value, 5, 9));
                    trigger.setCondition(condition);
                    LogUtils.e("condition", "slot" + value[3] + "condition=" + condition);
                    Version version = peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion();
                    // Version values above 4 with at least 13 bytes also carry per-trigger
                    // advertising settings.
                    if (version.getValue() > 4 && value.length >= 13) {

                        // Little-endian 16-bit interval from bytes 9 (low) and 10 (high): bytes
                        // 0x20 and 0x03 give 0x0320, that is 800.
                        trigger.setAdvInterval((short)(((value[10] & 0xff) << 8) | (value[9] & 0xff)));
                        trigger.setRadioTxpower(value[11]);
                        // Byte 12 of 0 sets always-advertising; any other value clears it.
                        if (value[12] == 0) {
                            trigger.setAlwaysAdvertising(true);
                        } else {
                            trigger.setAlwaysAdvertising(false);
                        }
                    }
                    peripheral.mMTConnectionHandler.triggers.add(trigger);

                    // Only the reply for the last slot advances: with a slot count of 6, the reply
                    // for slot 5.
                    if (value[3] + 1 == peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
                        // VERSION2_5_X devices first report per-slot broadcast rates with command
                        // 0x42, whose reply then starts the sensor step; other versions start it
                        // directly.
                        if (version == Version.VERSION2_5_X ) {
                            // 读取设备广播速率
                            LogUtils.e("读取设备广播速率");
                            queryBroadcastRate();
                        } else {
                            if (connectionListener != null) {
                                connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                            }

                            mainHandlerForConnectingTimeout.postDelayed(readSensorsTimeoutTask, readSensorTimeout);
                            LogUtils.e("读取传感器数据1");
                            readSensors();
                        }

                    }
                    break;
                default:
                    break;
                // The time-zone reply, requested by readSensors, completes the connection.
                case 58: // 设置传感器时区结果
                    onConnectionCompleted();
                    sensorTimeZoneNeeded = false;
                    LogUtils.e("设置传感器时区 完毕");
                    break;
                case 0x42: // 查询设备广播速率指令
                    if (value.length < 4) {
                        break;
                    }
                    peripheral.mMTConnectionHandler.broadCastRate = value[3];
                    // Byte 3 is a bit mask with bit i for slot i: 5 gives "101", padded to
                    // "000101" and reversed to "101000", so slot 0 gets rate 1, slot 1 rate 0 and
                    // slot 2 rate 1. A negative byte gives a 32-character sign-extended string,
                    // and reversing still puts bit i at index i.
                    String binaryString = Integer.toBinaryString(value[3]);

                    if (binaryString.length() < 6) {
                        int zeroNum = 6 - binaryString.length();
                        String zeroStr = "";
                        for (int i = 0; i < zeroNum; i++) {
                            zeroStr += "0";
                        }

                        binaryString = zeroStr + binaryString;
                    }

                    String reString = new StringBuffer(binaryString).reverse().toString();
                    LogUtils.e("设备广播速率 " + value[3] + "，通道长度：" + binaryString.length());

                    List<MinewFrame> minewFrames = peripheral.mMTConnectionHandler.allFrames;
                    for (int i = 0; i < minewFrames.size(); i++) {
                        MinewFrame minewFrame = minewFrames.get(i);
                        int curSlot = minewFrame.getCurSlot();
                        // Frames whose slot index falls outside the string keep their current
                        // rate.
                        if (curSlot < 0 || curSlot >= reString.length()) {
                            continue;
                        }
                        int rate = Integer.parseInt(reString.substring(curSlot, curSlot + 1));
                        LogUtils.e("设备广播速率 通道：" + curSlot + " 速率：" + rate + " " + minewFrame.getFrameType().name());
                        minewFrame.setBroadcastRate(rate);
                    }

                    if (connectionListener != null) {
                        connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                    }

                    mainHandlerForConnectingTimeout.postDelayed(readSensorsTimeoutTask, readSensorTimeout);
                    LogUtils.e("读取传感器数据2");
                    readSensors();
                    break;
                // Replies to readLineBeaconSlots and to LineBeacon set commands.
                case 41: // 读取lineBeacon的相关配置信息
                    handleLineBeaconResponse(value);
                    break;
            }

            // Forwards the decrypted reply to the connection handler's listener, including replies
            // already used by the sequence above.
            MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getConnectionListener();
            if (mtConnectionHandlerListener != null) {
                LogUtils.e(Tools.bytesToHexString(value));
                mtConnectionHandlerListener.onReceiveData(value);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * Ends the sequence after the time-zone reply: reports COMPLETED and cancels the sensor
     * timeout.
     */
    private void onConnectionCompleted() {
        if (connectionListener != null) {
            connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            progress = STATE_COMPLETED;
        }
        mainHandlerForConnectingTimeout.removeCallbacks(readSensorsTimeoutTask);
    }

    /**
     * Adds supported trigger types from a two-byte mask: bit i of low marks type value i, bit i of
     * high marks value i + 8; TEMPERATURE_RECOVER is never added from a mask.
     */
    private void addTriggerTypesFromTwoBytes(byte high, byte low) {
        LogUtils.e("ConnectService", "trigger type, start:" + (int) low + " " + (int) high);
        // The loop runs up to the byte's unsigned value rather than 8; that still reaches every
        // set bit, because a set bit's position is always below the byte's value, and a zero byte
        // adds nothing. Example: high 0x05 tests i from 0 to 4 and adds values 8 and 10.
        for (int i = 0; i < (high & 0xFF); i++) {
            if (((byte) (1 << i) & high) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i + 8 && type != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("value" + type);
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }
        // Same scan for the low byte: low 0x03 adds type values 0 and 1.
        int lowCount = low & 0xFF;
        for (int i = 0; i < lowCount; i++) {
            if (((byte) (1 << i) & low) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i && type != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }
    }

    /**
     * Three-byte form of the same mapping: low bits give type values 0 to 7, middle 8 to 15, high
     * 16 to 23, again skipping TEMPERATURE_RECOVER.
     */
    private void addTriggerTypesFromThreeBytes(byte high, byte middle, byte low) {
        // Signed bytes are moved into 0 to 255 so loop bounds and masks work on unsigned values:
        // byte -128 becomes 128 and tests bit 7.
        int lowValue = low;
        int middleValue = middle;
        int highValue = high;
        if (highValue < 0) {
            highValue += 256;
        }
        if (middleValue < 0) {
            middleValue += 256;
        }
        if (lowValue < 0) {
            lowValue += 256;
        }
        LogUtils.e("ConnectService", "add trigger data:" + highValue + " " + middleValue + " " + lowValue);
        for (int i = 0; i < highValue; i++) {
            if (((byte) (1 << i) & highValue) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i + 16 && type != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService",
                                "add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }
        for (int i = 0; i < middleValue; i++) {
            if (((byte) (1 << i) & middleValue) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i + 8 && type != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService",
                                "add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }
        for (int i = 0; i < lowValue; i++) {
            if (((byte) (1 << i) & lowValue) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i && type != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService",
                                "add trigger type: i=" + i + " " + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }
    }

    /**
     * Handles command 41 replies of at least 5 bytes; byte 1 of 3 marks the result of a set
     * command, which is only logged, and any other value carries configuration read back.
     */
    private void handleLineBeaconResponse(byte[] value) {
        if (value.length < 5) {
            return;
        }
        if (value[1] != 3) {
            if (value[3] == 1) {// hwid verdor_key configed
                hwidSet = true;
                // Bytes 4 to 12 (9 bytes, 18 hex characters) hold hwid then vendor key: the first
                // 10 characters (5 bytes) are the hwid, the remaining 8 (4 bytes) the vendor key;
                // copyOfRange pads a short reply with zeros.
                String hwid_vendor_data = Tools.bytesToHexString(Arrays.copyOfRange(value, 4, 13));
                String hwid = hwid_vendor_data.substring(0, 10);
                String vendor_key = hwid_vendor_data.substring(10);
                LogUtils.e("hwid_verdor_data", hwid_vendor_data + " ,hwid: " + hwid + " ,verdor_key " + vendor_key);

                // Values go into the LineBeacon model in the slot handler's map, which must
                // already hold an entry for FrameLineBeacon.
                LineBeaconModel lineBeaconModel = (LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon);
                lineBeaconModel.setHwid(hwid);
                lineBeaconModel.setVendorKey(vendor_key);
            }
            if (value[3] == 3) {// lot_key configed
                lotKeySet = true;
                // The lot key is the 8 bytes from byte 4, stored as 16 hex characters.
                byte[] lotKeyBytes = Arrays.copyOfRange(value, 4, 12);
                String lotKeyString = Tools.bytesToHexString(lotKeyBytes);
                LogUtils.e("hwid_verdor_data", ",lot_key: " + lotKeyString);
                LineBeaconModel lineBeaconModel = (LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon);
                lineBeaconModel.setLotKey(lotKeyString);
            }

            // The LineBeacon timeout is cancelled only once both replies have arrived, in either
            // order; the flags reset for the next read.
            if (lotKeySet && hwidSet) {
                mainHandlerForConnectingTimeout.removeCallbacks(lineBeaconTimeoutTask);
                hwidSet = false;
                lotKeySet = false;
            }

        } else {
            // Byte 3 of 0 answers the hwid and vendor-key set, 2 the lot-key set; byte 4 of 0
            // means success.
            if (value[3] == 0) {// hwid verdor_key configing
                if (value[4] == 0) {// success
                    LogUtils.e("setLineBeacon", "hwid vendory_key__success");
                } else {// fail
                    LogUtils.e("setLineBeacon", "hwid vendory_key__fail");
                }
            } else if (value[3] == 2) {// lot_key configing
                if (value[4] == 0) {// success
                    LogUtils.e("setLineBeacon", "lot_key__success");
                } else {// fail
                    LogUtils.e("setLineBeacon", "lot_key__fail");
                }
            }
        }
    }

    /**
     * Builds a 16-byte token from the 6 MAC bytes, 8 fresh random bytes and 2 zero bytes, encrypts
     * it with Constants.sKeyDataBytes and writes it to the command characteristic; the random half
     * is stored on the connection handler next to the device half from the validation read.
     */
    private void sendAuthToken(final BluetoothGatt gatt) {
        String mac = gatt.getDevice().getAddress();
        byte[] clear_mac_bytes = Tools.hexStringToByte(mac.replaceAll(":", ""));

        final byte[] local_mac_half = Tools.ranDomBytes(8);
        peripheral.mMTConnectionHandler.setAesKeyHalf(local_mac_half);

        byte[] clear_bytes = Tools.byteMerger(clear_mac_bytes, local_mac_half);
        byte[] clear_bytes_sub = Tools.byteMerger(clear_bytes, new byte[2]);

        byte[] encrypt = new byte[0];
        try {
            encrypt = AESTools.encrypt(Constants.sKeyDataBytes, clear_bytes_sub);
            String encryptString = Tools.bytesToHexString(encrypt);
            LogUtils.e("tagencryptString", encryptString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] finalEncrypt = encrypt;
        // The write is posted to the main looper; its confirmation in onCharacteristicWrite, with
        // progress STATE_DEVICEVALIDATING, ends device validation.
        mainHandlerForConnectingTimeout.post(new Runnable() {
            @Override
            public void run() {
                baseBleManager.writeCharacteristic(gatt.getDevice().getAddress(),
                    Constants.COMMUI_SERVICE_UUID,
                    Constants.COMMUI_CHARACTER_UUID,
                    finalEncrypt);
            }
        });
    }


    /**
     * Marks the attempt failed and cancels every step timeout; during an OTA the OTA listener gets
     * onWriteOTA(true) instead, and the connect state and CONNECTFAILED status are left untouched.
     */
    private void onConnectFailed(String mac) {
        progress = STATE_CONNECT_FAILED;
        // STATE_CONNECTED has no timeout, and removeTimeoutTask passes over it through its default
        // branch.
        for (int state = STATE_CONNECTING; state <= STATE_READINGLINEBEACON; state++) removeTimeoutTask(state);
        MTConnectionHandler mMTConnectionHandler = peripheral.mMTConnectionHandler;
        if (mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getOtaListener();
            if (writeOTAListener != null) {
                writeOTAListener.onWriteOTA(true);
            }
        } else {
            mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
            }
        }

    }


    /**
     * Client-side disconnect: progress returns to 0 so the next connect passes its guard, the
     * peripheral is removed from peripheralMap and the connect timeout is cancelled.
     */
    public void disconnect(MTPeripheral peripheral) {
        progress = 0;
        baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        peripheralMap.remove(normalizeMac(peripheral.mMTFrameHandler.getMac()));
        mainHandlerForConnectingTimeout.removeCallbacks(connectTimeoutTask);
        peripheral.mMTConnectionHandler.haveAccSet = false;

    }

    /**
     * Maps a step to its timeout Runnable; onConnectFailed and onDisconnected call it for every
     * step from STATE_CONNECTING to STATE_READINGLINEBEACON.
     */
    private void removeTimeoutTask(int state) {
        switch (state) {
            case STATE_CONNECTING:
                mainHandlerForConnectingTimeout.removeCallbacks(connectTimeoutTask);
                break;

            case STATE_READINGINFO:
                mainHandlerForConnectingTimeout.removeCallbacks(readingInfoTimeoutTask);
                break;

            case STATE_DEVICEVALIDATING:
                mainHandlerForConnectingTimeout.removeCallbacks(deviceValidateTimeoutTask);
                break;

            case STATE_PASSWORDVALIDATING:
                mainHandlerForConnectingTimeout.removeCallbacks(passwordValidateTimeoutTask);
                break;

            case STATE_SYNCHRONIZINGTIME:
                mainHandlerForConnectingTimeout.removeCallbacks(syncTimeTimeoutTask);
                break;

            case STATE_READINGCONNECTABLE:
                mainHandlerForConnectingTimeout.removeCallbacks(readConnectableTimeoutTask);
                break;

            case STATE_READINGFEATURE:
                mainHandlerForConnectingTimeout.removeCallbacks(readFeatureTimeoutTask);
                break;

            case STATE_READINGFRAMES:
                mainHandlerForConnectingTimeout.removeCallbacks(readFramesTimeoutTask);
                break;

            case STATE_READINGTRIGGERS:
                mainHandlerForConnectingTimeout.removeCallbacks(readTriggersTimeoutTask);
                break;

            case STATE_READINGSENSORS:
                mainHandlerForConnectingTimeout.removeCallbacks(readSensorsTimeoutTask);
                break;

            case STATE_READINGLINEBEACON:
                mainHandlerForConnectingTimeout.removeCallbacks(lineBeaconTimeoutTask);
                break;

            default:
                break;
        }
    }

    /**
     * Reports error 600001, marks the attempt failed and requests a disconnect of the current
     * peripheral's MAC.
     */
    private final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Connecting Timeout"));
            }
            progress = STATE_CONNECT_FAILED;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * The remaining timeouts share one pattern: error 600001 named after the step, progress set to
     * the step that timed out, then a disconnect request.
     */
    private final Runnable readingInfoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "ReadingInfo Timeout"));
            }
            progress = STATE_READINGINFO;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };
    private final Runnable deviceValidateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "DeviceValidate Timeout"));
            }
            progress = STATE_DEVICEVALIDATING;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };
    private final Runnable passwordValidateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Password Validate Timeout"));
            }
            progress = STATE_PASSWORDVALIDATING;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };
    private final Runnable syncTimeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Synchronize Time Timeout"));
            }
            progress = STATE_SYNCHRONIZINGTIME;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };
    private final Runnable readConnectableTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "ReadConnectable Timeout"));
            }
            progress = STATE_READINGCONNECTABLE;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };
    private final Runnable readFeatureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "ReadFeature Timeout"));
            }
            progress = STATE_READINGFEATURE;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    private final Runnable readFramesTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read Frames Timeout"));
            }
            progress = STATE_READINGFRAMES;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    private final Runnable lineBeaconTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read LineaBeaconFrames Timeout"));
            }
            progress = STATE_READINGLINEBEACON;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };


    private final Runnable readTriggersTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read Triggers Timeout"));
            }
            progress = STATE_READINGTRIGGERS;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    private final Runnable readSensorsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectionListener != null) {
                connectionListener.onError(new MTException(600001L, "Read Sensors Timeout"));
            }
            progress = STATE_READINGSENSORS;
            baseBleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Same cleanup as onConnectFailed for a dropped link: all step timeouts are cancelled, and
     * during an OTA the OTA listener is told instead of reporting DISCONNECTED; the connect state
     * is not changed here.
     */
    private void onDisconnected(String mac) {
        progress = STATE_DISCONNECTED;
        for (int state = STATE_CONNECTING; state <= STATE_READINGLINEBEACON; state++) removeTimeoutTask(state);
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getOtaListener();
            if (writeOTAListener != null) {
                writeOTAListener.onWriteOTA(true);
            }
        } else {
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
            }
        }

    }

    /**
     * Sends the two LineBeacon read commands built by FrameUtils and allows 10 s for both replies,
     * handled in handleLineBeaconResponse.
     */
    private void readLineBeaconSlots() {
        byte[][] commands = FrameUtils.readlineBeaconSlotData();
        sendCommand(commands[0]);
        sendCommand(commands[1]);
        mainHandlerForConnectingTimeout.postDelayed(lineBeaconTimeoutTask, 10000);
    }

    /**
     * Listener and peripheral are replaced at once, while the actual connect runs 10 ms later on
     * the main looper.
     */
    public void connect(final MTPeripheral newPeripheral, ConnectionStatueListener connectionStatueListener) {
        connectionListener = connectionStatueListener;
        peripheral = newPeripheral;
        currentCount = 0;
        connectInProgress = false;
        connectCancelled = false;
        mainHandlerForConnectingTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.e("Connecting 1 " + newPeripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + progress);
                // The call is ignored while progress is STATE_CONNECTING or STATE_CONNECTED; any
                // other value lets a new attempt start.
                if (progress != STATE_CONNECTING && progress != STATE_CONNECTED) {
                    LogUtils.e("Connecting 2 " + newPeripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + progress);

                    // peripheralMap is keyed by the normalized MAC, while retryMap uses the MAC as
                    // given.
                    peripheralMap.put(normalizeMac(newPeripheral.mMTFrameHandler.getMac()), newPeripheral);
                    retryMap.put(newPeripheral.mMTFrameHandler.getMac(), 1);
                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);

                    // Clears results of any previous session on this peripheral, so frames, system
                    // info and triggers reflect only this connection.
                    newPeripheral.mMTConnectionHandler.allFrames.clear();
                    newPeripheral.mMTConnectionHandler.systeminfos.clear();
                    newPeripheral.mMTConnectionHandler.triggers.clear();
                    newPeripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);

                    baseBleManager.connect(ConnectService.this, newPeripheral.mMTFrameHandler.getMac());  // 连接设备

                    // Armed after the connect request; onConnectStateChange cancels it on any
                    // state change.
                    mainHandlerForConnectingTimeout.postDelayed(connectTimeoutTask, connectingTimeout);
                    progress = STATE_CONNECTING;
                    sensorTimeZoneNeeded = false;
                }
            }
        }, 10);
    }

    /**
     * Command 22 with a one-byte zero payload; the reply is handled as case 22.
     */
    public void queryConnectable() {
        sendCommand(Tools.getWriteData((byte) 22, new byte[1]));
    }

    /**
     * One command 24 per slot carrying the slot index; each reply is case 24, and the reply for
     * the last slot advances the sequence.
     */
    public void queryTriggers() {
        for (int i = 0; i < peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(); i++) {
            sendCommand(Tools.getWriteData((byte) 24, new byte[]{(byte) i}));
        }
    }

    /**
     * Command 28 with a one-byte zero payload; its reply, case 28, fills supportTriggers.
     */
    public void queryTriggerTypes() {
        sendCommand(Tools.getWriteData((byte) 28, new byte[1]));
    }

    /**
     * Command 66 (0x42) with a one-byte zero payload; the reply is handled as case 0x42.
     */
    public void queryBroadcastRate() {
        sendCommand(Tools.getWriteData((byte) 66, new byte[1]));
    }

    /**
     * Sensors that need the time zone get it set before the connection completes.
     */
    public void readSensors() {
        // Looks for PIR, photoresistance or vibration among the supported slot types.
        for (FrameType frameType : peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots()) {
            switch (frameType) {
                case FramePIRSensor:
                case FramePhotoresistance:
                case FrameVibration:
                    sensorTimeZoneNeeded = true;
                    break;
                default:
                    break;
            }
        }
        // Without such a slot the sequence completes at once; with one, the time-zone command goes
        // out and its reply, command 58, completes it through onConnectionCompleted.
        if (sensorTimeZoneNeeded) {
            sendCommand(FrameUtils.setTimeZone());
        } else {
            mainHandlerForConnectingTimeout.removeCallbacks(readSensorsTimeoutTask);
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                progress = STATE_COMPLETED;
            }
        }

    }

    /**
     * Command 10 with the 4 bytes from Tools.intToBytes; the reply is handled as case 10.
     */
    public void sendSetTime(byte[] data) {
        sendCommand(Tools.getWriteData((byte) 10, data));
    }


    /**
     * Reads the feature characteristic of the config service; the result is handled in the feature
     * branch of onCharacteristicRead.
     */
    public void subscribeCharacteristic(BluetoothGatt mBluetoothGatt) {
        BaseBleManager.getInstance().readCharacteristic(mBluetoothGatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.FEATURE_CHARACTERISTIC_UUID);
    }

    /**
     * For each slot, writes the slot index to the active-slot characteristic and then reads its
     * four values; all requests are issued together on the main looper, and parsing relies on each
     * write being confirmed before that slot's reads return.
     */
    public void readAllSlotData(BluetoothGatt mBluetoothGatt) {
        final int slotAltitude = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        final String address = mBluetoothGatt.getDevice().getAddress();
        // Allocated before the requests go out, one row of four parts per slot, replacing the
        // previous session's array.
        slotData = new byte[slotAltitude][4][];
        mainHandlerForConnectingTimeout.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < slotAltitude; i++) {
                    BaseBleManager.getInstance().writeCharacteristic(address, BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_CHARACTERISTIC_UUID, new byte[]{(byte) i});
                    BaseBleManager.getInstance().readCharacteristic(address, BleUuids.CONFIG_SERVICE_UUID, BleUuids.SLOT_INTERVAL_CHARACTERISTIC_UUID);
                    BaseBleManager.getInstance().readCharacteristic(address, BleUuids.CONFIG_SERVICE_UUID, BleUuids.SLOT_RADIO_TX_POWER_CHARACTERISTIC_UUID);
                    BaseBleManager.getInstance().readCharacteristic(address, BleUuids.CONFIG_SERVICE_UUID, BleUuids.SLOT_ADVERTISED_TX_POWER_CHARACTERISTIC_UUID);
                    BaseBleManager.getInstance().readCharacteristic(address, BleUuids.CONFIG_SERVICE_UUID, BleUuids.SLOT_DATA_CHARACTERISTIC_UUID);
                }
            }
        });


    }

    /**
     * Encrypts a command frame with the session AES key and writes it to the command
     * characteristic of the GATT stored at validation, so it must not be called before validation
     * succeeds; on any exception the trace is printed and the command is dropped.
     */
    public void sendCommand(byte[] data) {
        try {
            byte[] encryptData = AESTools.encrypt(peripheral.mMTConnectionHandler.getAesKey(), data);
            BaseBleManager.getInstance().writeCharacteristic(peripheral.mMTConnectionHandler.getGatt().getDevice().getAddress(),
            Constants.COMMUI_SERVICE_UUID,
                Constants.COMMUI_CHARACTER_UUID,
                encryptData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
