/*
 * Connects a uni-app JavaScript page to nearby Bluetooth LE health devices. startScan looks up the
 * adapter on its first call and starts a scan. Each scan result whose advertised name passes the
 * filter gets one BleManager per trimmed name, kept in deviceMaps, and is handed to it to connect.
 * The manager's BleCallback events become JSON messages with an "event" key, sent through the
 * callback given to the most recent startScan. stopScan disconnects every manager, empties the map
 * and stops the scan.
 */
package net.jalnevik.myplugin_ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the state shared by the scan entry points and the scan callback: the context and adapter,
 * the latest JS callback, and the managers keyed by device name.
 */
public class BleModule extends UniModule {
    /**
     * Stays null until the first startScan, so calling stopScan before any scan only clears the
     * map.
     */
    private BluetoothAdapter bluetoothAdapter;

    private Context context;

    /**
     * The anonymous BleCallback reads this field when each event fires, so events from managers
     * created earlier go to whichever callback the latest startScan stored.
     */
    private UniJSCallback uniCallback;
    /**
     * Keyed by the trimmed advertised name, not the address, so two devices advertising the same
     * name share one manager.
     */
    public final Map<String, BleManager> deviceMaps = new HashMap<>();


    public BleModule() {
        Log.d("BLEMe", "init2");
    }


    @UniJSMethod(uiThread = true)
    public void startScan(   UniJSCallback uniCallback) {
        // Replaced on every call, even when the adapter is off and no scan starts.
        this.uniCallback = uniCallback;
        // Only the first call resolves the context and adapter; later calls reuse them.
        if (context == null) {
            context = mUniSDKInstance.getContext();
            Log.d("BLEMe", "context:" + context.toString());
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }


        Log.d("BLEMe", "start scan: 1");
        // A null adapter means the device has no Bluetooth. A disabled adapter only produces a
        // message, and no scan is started.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.d("BLEMe", "start scan: 2");
            // invokeAndKeepAlive keeps the JS callback usable, so the same callback can later
            // receive this string and all the JSON event messages.
            uniCallback.invokeAndKeepAlive("adapter enabled:"+ bluetoothAdapter.isEnabled());
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            // The same scanCallback instance must be passed to stopScan, which is why it is a
            // field and not a local object.
            bluetoothLeScanner.startScan(scanCallback);
        } else {
            uniCallback.invokeAndKeepAlive("adapter not enabled");
            // 蓝牙未开启，提示用户开启
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopScan(   ) {
        // Every manager is disconnected before the map is cleared, so none is left connected
        // without an entry.
        for (String key : deviceMaps.keySet()) {
            Objects.requireNonNull(deviceMaps.get(key)).disconnect();
        }
        deviceMaps.clear();

        // getBluetoothLeScanner returns null while Bluetooth is off, so the scan is stopped only
        // when a scanner exists.
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String address = device.getAddress();
            @SuppressLint("MissingPermission") String name = device.getName();
            // Devices that advertise no name are dropped before the name filter.
            if (name == null) {
                return;
            }

            // 仅处理指定名称的设备
            if (name.trim().equals("Bioland-IT") ||
                    name.trim().equals("Bioland-BPM") ||
                    name.trim().equals("Bioland-BGM") ||
                    name.trim().equals("ChoiceMMed_C208S") ||
                    name.trim().startsWith("LC_")) {
                // Names starting with "LC_" are not a single key: each distinct name gets its own
                // manager.
                BleManager blueManager = deviceMaps.get(name.trim());
                if (blueManager == null) {
                    // Built once per name. Each override turns one device event into a JSON
                    // message that carries the device's mac (except status messages) and an
                    // "event" field naming the override.
                    blueManager = new BleManager(context, new BleCallback() {
                        @Override
                        public void onDeviceFound(String deviceType, String deviceName, String deviceAddress) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onDeviceFound");
                            msg.put("deviceName", deviceType);
                            msg.put("deviceModel", deviceName);
                            msg.put("deviceAddress", deviceAddress);
                            uniCallback.invokeAndKeepAlive(msg);
                            Log.d("BLEMe", "onDeviceFound:" + deviceType);
                        }

                        @Override

                        public void onStatusChanged(String message) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onStatusChanged");
                            msg.put("status", message);
                            uniCallback.invokeAndKeepAlive(msg);
                            Log.d("BLEMe", "onStatusChanged:" + message);
                        }

                        @Override
                        public void onDisconnect(String deviceName, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onDisconnect");
                            msg.put("value", deviceName);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                            // Dropping the entry means the next matching scan result for this name
                            // builds a fresh manager.
                            deviceMaps.remove(deviceName);
                        }

                        @Override
                        public void onRealtimePressReceived(int sensorValue, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onRealtimePressReceived");
                            msg.put("value", sensorValue);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                        }

                        @Override
                        public void onLcPressReceived(int sensorValue, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onLcPressReceived");
                            msg.put("value", sensorValue);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                        }

                        @Override
                        public void onTemperatureReceived(float temperature, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onTemperatureReceived");
                            msg.put("value", temperature);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                            Log.d("BLEMe", "onTemperatureReceived:" + temperature);
                        }

                        @Override
                        public void onBloodPressureDataReceived(int high, int low, int pulse, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onBloodPressureDataReceived");
                            msg.put("systolic", high);
                            msg.put("diastolic", low);
                            msg.put("pulse", pulse);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                        }

                        @Override
                        public void onSugarReceived(double sugar, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onSugarReceived");
                            msg.put("value", sugar);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                        }

                        @Override
                        public void onOxygenReceived(int spo, int pulse, String mac) {
                            JSONObject msg = new JSONObject();
                            msg.put("event", "onOxygenReceived");
                            msg.put("spo", spo);
                            msg.put("pulse", pulse);
                            msg.put("mac", mac);
                            uniCallback.invokeAndKeepAlive(msg);
                        }
                    });
                    deviceMaps.put(name.trim(), blueManager);
                }
                // Called for every matching scan result, not only the first, so a device seen
                // repeatedly is handed to its manager each time.
                blueManager.connect(device);
            } else {
                return;
            }
        }
    };


}
