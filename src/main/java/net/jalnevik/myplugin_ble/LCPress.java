/*
 * Handles a pressure sensor on fixed fff0/fff1 UUIDs. It subscribes to the pressure characteristic
 * and parses each notification frame. A frame must carry a fixed 4-byte header, and its pressure
 * value goes out through BleCallback with the device MAC.
 */
package net.jalnevik.myplugin_ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class LCPress {
    private static final String TAG = "BLEMe";
    private final BluetoothGatt bluetoothGatt;
    private final BleCallback bleCallback;
    private final String bleMac;

    public LCPress(BluetoothGatt bluetoothGatt, BleCallback bleCallback, String bleMac) {
        this.bluetoothGatt = bluetoothGatt;
        this.bleCallback = bleCallback;
        this.bleMac = bleMac;
    }

    public void enableNotifications() {

        // A missing service or characteristic is reported as a status message and notifications
        // are not enabled.
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        if (service == null) {
            bleCallback.onStatusChanged("LC Service not found");
            return;
        }

        BluetoothGattCharacteristic charOfPressure = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
        if (charOfPressure == null) {
            bleCallback.onStatusChanged("LC Pressure characteristic not found");
            return;
        }

        bluetoothGatt.setCharacteristicNotification(charOfPressure, true);

        // 启用 Notification
        for (BluetoothGattDescriptor descriptor : charOfPressure.getDescriptors()) {
            // Only the client configuration descriptor: the stack runs one write at a time.
            if (!UUID.fromString(Constant.CLIENT_CHARACTERISTIC_CONFIG).equals(descriptor.getUuid())) continue;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void processMeasurementData(byte[] value) {
        // Frames shorter than 10 bytes are rejected with a status; only bytes 0 through 7 are
        // read.
        if (value == null || value.length < 10) {
            bleCallback.onStatusChanged("坐垫压力测量无效: Invalid data length");
            return;
        }

        // 验证数据头
        if ((value[0] & 0xFF) != 0xA5 || (value[1] & 0xFF) != 0x5A ||
                (value[2] & 0xFF) != 0xF0 || (value[3] & 0xFF) != 0x0F) {
            // A frame with a bad header is only logged, with no status event for the JS side.
            Log.w(TAG, "Invalid header");
            return;
        }

        // 解析低电量标志
        String batteryStatus = ((value[4] & 0xFF) == 0x00) ? "Normal" : "Low";

        // 解析压力值（高字节在前）
        int pressureValue = ((value[5] & 0xFF) << 8) | (value[6] & 0xFF);

        // 解析有人/无人状态
        String occupancyStatus = ((value[7] & 0xFF) == 0x01) ? "Occupied" : "Empty";

        Log.d(TAG, "Pressure: " + pressureValue + ", Status: " + occupancyStatus + ", Battery: " + batteryStatus);
        bleCallback.onStatusChanged("坐垫压力: " + pressureValue);
        bleCallback.onLcPressReceived(pressureValue, bleMac);
    }
}
