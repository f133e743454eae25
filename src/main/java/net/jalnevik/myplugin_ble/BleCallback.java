/*
 * Receives events from BleManager and from the device handlers it is passed to: device discovery,
 * status text, disconnection, and decoded readings, each tagged with the device address.
 */
package net.jalnevik.myplugin_ble;

public abstract class BleCallback {
    public abstract void onDeviceFound(String deviceType, String deviceName, String deviceAddress);
    public abstract void onStatusChanged(String message);
    public abstract void onTemperatureReceived(float temperature, String deviceAddress);
    /**
     * Systolic can exceed 255 because BleManager decodes it as a 9-bit value.
     */
    public abstract void onBloodPressureDataReceived(int systolic, int diastolic,int pulse, String deviceAddress);
    public abstract void onSugarReceived(double sugar, String deviceAddress);
    public abstract void onDisconnect(String deviceName, String deviceAddress);
    /**
     * Cuff pressure reported while a blood pressure measurement is still running.
     */
    public abstract void onRealtimePressReceived(int pressure, String deviceAddress);
    public abstract void onOxygenReceived(int oxygen, int heartRate, String deviceAddress);
    public abstract void onLcPressReceived(int pressure, String deviceAddress);
}
