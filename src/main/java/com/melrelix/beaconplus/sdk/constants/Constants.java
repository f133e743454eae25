/*
 * Holds the fixed protocol values shared by the SDK: the standard Device Information service with
 * its string characteristics, the vendor command and OTA services, the AES boot keys, the prefixes
 * of raw command frames and the keys of the system information map. Each raw frame's length byte
 * counts from the command byte on. For example, SET_CONNECTABLE's 0x0D is 13, which is one command
 * byte plus six two-byte (slot, flag) pairs, and OTA's 0x02 covers command 0x1E and its argument
 * 0x01.
 */
package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * Protocol values of the beacon: GATT UUIDs, boot keys, raw command headers and the keys of
 * MTConnectionHandler.systeminfos.
 */
public class Constants {
    // Device Information service (Bluetooth SIG) and its characteristics.
    public static final UUID SYSINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Each of these characteristics carries one string, and its key name below matches it, so
     * MODLENUMBER and modlenumber keep the same spelling.
     */
    public static final UUID MODLENUMBER_CHARACTER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIALNUMBER_CHARACTER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHARACTER_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHARACTER_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_CHARACTER_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_CHARACTER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns on notifications,
     * which the command characteristic needs before its replies can arrive.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Encrypted command service: one characteristic, read for validation, written with
    // commands, notifying the replies.
    public static final UUID COMMUI_SERVICE_UUID = UUID.fromString("d5ac0001-6f2b-4c1e-9a53-3b8e10c4a7f2");
    /**
     * Shares the service UUID's base and changes only the first group; the OTA and device-info
     * UUIDs use the same base.
     */
    public static final UUID COMMUI_CHARACTER_UUID = UUID.fromString("d5ac0002-6f2b-4c1e-9a53-3b8e10c4a7f2");
    // Command characteristic of firmware whose software string is software_telink.
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("d5ac0201-6f2b-4c1e-9a53-3b8e10c4a7f2");

    // Silicon Labs OTA service, control and data characteristics.
    public static final UUID SIMPLICITY_CONNECT_OTA_SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    /**
     * These belong to SIMPLICITY_CONNECT_OTA_SERVICE_UUID, not to the command service.
     */
    public static final UUID SIMPLICITY_CONNECT_OTA_CONTROL_UUID = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    public static final UUID SIMPLICITY_CONNECT_OTA_DATA_UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /**
     * Service data UUID of the device-info advertisement: [FrameType.FrameDeviceInfo value,
     * battery percent].
     */
    public static final UUID DEVICE_INFO_SERVICE_DATA_UUID = UUID.fromString("d5ac0300-6f2b-4c1e-9a53-3b8e10c4a7f2");

    // Boot keys (AES-128): V1 for VERSIONBASE firmware, V2 for every later one.
    public static final byte[] sKeyDataBytesV1 = {0x3a, 0x71, 0x0c, (byte) 0xd4, 0x5e, (byte) 0x92, 0x17, 0x68,
            (byte) 0xa0, 0x2f, (byte) 0xc3, 0x4b, 0x09, (byte) 0xe6, 0x55, (byte) 0xb8};
    public static final byte[] sKeyDataBytesV2 = {0x61, (byte) 0xf0, 0x2d, (byte) 0x8a, 0x13, 0x7c, (byte) 0xe9, 0x46,
            (byte) 0xbb, 0x05, 0x38, (byte) 0xd7, 0x72, (byte) 0x9e, 0x24, (byte) 0xc1};
    /**
     * Non-final and static, so one assignment switches the key for every caller. It is the same
     * array as sKeyDataBytesV2, not a copy, so writing into its elements changes V2 too.
     */
    public static byte[] sKeyDataBytes = sKeyDataBytesV2;

    /** [header, length, command 0x15] of the raw "set connectable" frame; six (slot, flag) pairs follow. */
    public static final byte[] SET_CONNECTABLE = {0x01, 0x0D, 0x15};
    /** [header, length, command 0x1E, 0x01] of the raw "enter OTA" frame. */
    public static final byte[] OTA = {0x01, 0x02, 0x1E, 0x01};
    /** Password payload of command 0x13 that opens a factory reset. */
    public static final byte[] RESETPASSWORD = {'r', 'e', 's', 'e', 't', '0', '0', '0'};

    /**
     * Compared with the value stored under the software key to choose OTA_CHARACTERISTIC_UUID as
     * the command characteristic.
     */
    public static final String software_telink = "telink";

    // systeminfos keys.
    public static final String manufacturer = "manufacturer";
    /**
     * Each key equals its constant's name, and renaming one breaks lookups of values stored under
     * the old spelling.
     */
    public static final String modlenumber = "modlenumber";
    public static final String serialnumber = "serialnumber";
    public static final String hardware = "hardware";
    public static final String firmware = "firmware";
    public static final String software = "software";
    /**
     * No characteristic UUID above goes with this key.
     */
    public static final String deviceName = "deviceName";
}
