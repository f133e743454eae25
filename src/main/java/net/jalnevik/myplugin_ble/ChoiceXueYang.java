/*
 * Drives a pulse oximeter over GATT using fixed service and characteristic UUIDs.
 * enableNotifications subscribes to the notify characteristic, and startRepeatingSend writes a
 * fixed command frame once a second on the main thread until stopRepeatingSend runs. Each
 * notification payload goes to processMeasurementData, which pulls out SpO2 and pulse and reports
 * them through BleCallback with the device address. Service lookups return nothing until service
 * discovery on the gatt has finished, so these calls only work after it. Missing services or
 * characteristics are reported as status messages, not exceptions.
 */
package net.jalnevik.myplugin_ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 血氧设备协议
 */
public class ChoiceXueYang {
  private static final String TAG = "BLEMe";
  private static final UUID SERVICE_UUID = UUID.fromString("00001822-0000-1000-8000-00805f9b34fb");
  private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("00002a5e-0000-1000-8000-00805f9b34fb");
  /**
   * Public so other code can match incoming notifications to this device by characteristic.
   */
  public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00002a5f-0000-1000-8000-00805f9b34fb");
  private final BluetoothGatt bluetoothGatt;
  private final BleCallback bleCallback;
  private String deviceAddress;

  public ChoiceXueYang(BluetoothGatt bluetoothGatt, BleCallback bleCallback, String deviceAddress) {
    this.bluetoothGatt = bluetoothGatt;
    this.bleCallback = bleCallback;
    this.deviceAddress = deviceAddress;
  }


  // 添加方法打印所有服务和特征值
  public void listAllServicesAndCharacteristics() {
    // This list is empty until service discovery has completed on this gatt.
    List<BluetoothGattService> services = bluetoothGatt.getServices();
    Log.w(TAG, "发现 " + services.size() + " 个服务"); // 使用WARN级别日志

    for (BluetoothGattService service : services) {
      Log.w(TAG, "服务 UUID: " + service.getUuid().toString());

      for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
        UUID uuid = characteristic.getUuid();
        String properties = getPropertiesString(characteristic.getProperties());

        Log.w(TAG, "  特征值 UUID: " + uuid + ", 属性: " + properties);

        // 打印描述符信息
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
          Log.w(TAG, "    描述符 UUID: " + descriptor.getUuid());
        }
      }
    }
  }

  // 辅助方法：转换特征值属性为可读字符串
  private String getPropertiesString(int properties) {
    // Tests each flag bit separately. For example, READ plus NOTIFY gives "READ|NOTIFY", and no
    // known flags gives an empty string.
    List<String> props = new ArrayList<>();
    if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) props.add("READ");
    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) props.add("WRITE");
    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) props.add("NOTIFY");
    if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) props.add("INDICATE");
    if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) props.add("WRITE_NO_RESPONSE");
    return String.join("|", props);
  }

  public void enableNotifications() {
    BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
    if (service == null) {
      bleCallback.onStatusChanged("Service not found");
      return;
    }

    BluetoothGattCharacteristic characteristic =
            service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
    if (characteristic == null) {
      bleCallback.onStatusChanged("血氧 Notify characteristic not found");
      return;
    }
    // setCharacteristicNotification only enables local delivery. The descriptor write below is
    // what asks the device to send notifications.
    bluetoothGatt.setCharacteristicNotification(characteristic, true);

    // 启用 Notification
    for (BluetoothGattDescriptor descriptor :
            characteristic.getDescriptors()) {
      // Only the client configuration descriptor is written: the stack runs one write at a time and
      // would refuse the configuration write behind another descriptor's.
      if (!UUID.fromString(Constant.CLIENT_CHARACTERISTIC_CONFIG).equals(descriptor.getUuid())) continue;
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      bluetoothGatt.writeDescriptor(descriptor);
    }
  }

  /**
   * Written byte for byte as it stands on each send; it is not built with calculateChecksum.
   */
  private static final byte[] PASSWORD_CMD = {
          (byte) 0xAA, (byte) 0x55, (byte) 0x04, (byte) 0xB1,
          (byte) 0x00, (byte) 0x00, (byte) 0xB5  // 校验和字节
  };

  /**
   * Guards startRepeatingSend so a second call while sending is active does not start a second
   * loop.
   */
  private boolean isRepeating = false;
  private Runnable repeatRunnable;
  private final Handler repeatHandler = new Handler(Looper.getMainLooper());

  /**
   * The first send is posted at once and each later one 1000 ms after the previous run. All runs
   * happen on the main looper.
   */
  public void startRepeatingSend() {
    if(isRepeating) return;
    isRepeating = true;

    repeatRunnable = new Runnable() {
      @Override
      public void run() {
        sendPasswordCommand();
        // Re-posts only while the flag is set, so clearing it ends the loop after the current run.
        if(isRepeating) {
          repeatHandler.postDelayed(this, 1000);
        }
      }
    };
    repeatHandler.post(repeatRunnable);
  }

  public void stopRepeatingSend() {
    // The flag is cleared and the pending run removed. A later start then builds a new runnable.
    isRepeating = false;
    if(repeatRunnable != null) {
      repeatHandler.removeCallbacks(repeatRunnable);
    }
  }

  /**
   * Looks up the service and characteristic again on each call, so it reports a status each second
   * if the device lacks them.
   */
  public void sendPasswordCommand() {
    BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
    if (service == null) {
      bleCallback.onStatusChanged("未发现血氧服务");
      return;
    }

    BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
    if (characteristic == null) {
      bleCallback.onStatusChanged("血氧 Write characteristic not found");
      return;
    }
    characteristic.setValue(PASSWORD_CMD);
    bluetoothGatt.writeCharacteristic(characteristic);
  }

  // 计算校验和
  private byte calculateChecksum(byte[] data, int start, int length) {
    // Adds the unsigned values of the bytes from start for length bytes and keeps the low 8 bits.
    // For example, 0xFF + 0x02 = 0x101 gives 0x01.
    int sum = 0;
    for (int i = start; i < start + length; i++) {
      sum += data[i] & 0xFF;
    }
    return (byte) (sum & 0xFF);
  }

  // 解析数据包
  public void processMeasurementData(byte[] value) {
    // Frames must have at least 12 bytes, though only bytes 1 and 3 are read.
    if (value == null || value.length < 12) {
      bleCallback.onStatusChanged("血氧 Invalid data length: " + (value != null ? value.length : "null"));
      return;
    }


    int spo2 = value[1] & 0xFF;    // 第二个字节是血氧值
    int pulseRate = value[3] & 0xFF; // 第四个字节是脉率

    // A zero SpO2 counts as no reading and is dropped without any status message.
    if (spo2 == 0) {
      return;
    }
    bleCallback.onStatusChanged("血氧: " + spo2 + "%, " + "脉搏: " + pulseRate + "bpm");
    bleCallback.onOxygenReceived(spo2, pulseRate, deviceAddress);
  }
}
