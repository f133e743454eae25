/*
 * Declares the GATT events a listener gets; they carry the same arguments as the Android
 * BluetoothGattCallback methods of similar names.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * The GATT events BaseBleManager hands on to ConnectService.
 */
public interface GattEventListener {

    void onConnectStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi);

    void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy);

    /**
     * The only method with a default body; implementers may leave out reliable-write completions
     * but must implement every other event.
     */
    default void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }
}
