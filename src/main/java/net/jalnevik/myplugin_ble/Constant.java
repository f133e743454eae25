/*
 * Holds the 128-bit UUID strings that GATT code looks up by name; the last is the standard Client
 * Characteristic Configuration descriptor, the one written to switch a characteristic's
 * notifications on.
 */
package net.jalnevik.myplugin_ble;

/**
 * GATT UUIDs of the Bioland devices (thermometer, blood-pressure monitor, glucose meter): one
 * primary service with a write and a notify characteristic.
 */
public class Constant {
    public static final String GATT_SERVICE_PRIMARY = "00001000-0000-1000-8000-00805f9b34fb";
    public static final String GATT_CHAR_WRITE = "00001001-0000-1000-8000-00805f9b34fb";
    public static final String GATT_CHAR_READ = "00001002-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
