// Stand-in for a configurable BLE beacon spoken to through the beacon SDK (com.melrelix.beaconplus.sdk):
// firmware 2.5.1 (triggers supported), six slots, a password. Once powered on it advertises its name,
// MAC and device-info service data with its battery. Connected, it serves the Device Information
// service, the encrypted command service and the slot configuration service; it validates the app,
// agrees the session key and answers each command it decrypts from its state, encrypted, on the main
// looper. Slot and trigger writes are stored and read back. Every protocol value comes from the SDK's
// Constants, BleUuids, Tools, FrameUtils and enums. It also serves the OTA control characteristic: the
// start command there, or the OTA command, reboots it into update mode (OtaDevice under its MAC).
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melrelix.beaconplus.sdk.BleUuids;
import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BeaconDevice extends GattDevice {
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final List<UUID> SLOT_PARAMS = Arrays.asList(BleUuids.ADV_INTERVAL_UUID,
            BleUuids.RADIO_TX_POWER_UUID, BleUuids.ADV_TX_POWER_UUID, BleUuids.ADV_SLOT_DATA_UUID);

    public int battery;
    public String password;
    /** Device Information strings by characteristic. */
    public final Map<UUID, String> info = new LinkedHashMap<>();
    public final List<FrameType> frameTypes = new ArrayList<>(Arrays.asList(FrameType.FrameiBeacon, FrameType.FrameDeviceInfo));
    public final List<TriggerType> triggerTypes = new ArrayList<>(Arrays.asList(TriggerType.BTN_DTAP_EVT));
    /** Per slot: interval, radio tx power, advertised tx power, slot data, as read by the app. */
    public final byte[][][] slots = new byte[6][4][];
    /** Per slot: the trigger record as set by command 0x17 and answered to 0x18. */
    public final byte[][] triggers = new byte[6][];
    /** (slot, flag) pairs of commands 0x15 / 0x16; flag 0: connectable. */
    public byte[] connectable = new byte[12];
    /** Bit n: slot n broadcasts. */
    public int broadcastRate = 1;
    public int time;
    public int timeZone;
    /** Answers its validation read with another MAC (the app must refuse it). */
    public boolean failValidation;
    /** A command byte it never answers. */
    public int silentCommand = -1;

    private final BluetoothGattCharacteristic commui =
            characteristic(Constants.COMMUI_CHARACTER_UUID, READ | WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private byte[] deviceHalf;
    private byte[] sessionKey;
    private int activeSlot;
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();

    public BeaconDevice(String name, String mac, int battery, String password) {
        super(name, mac);
        this.battery = battery;
        this.password = password;
        info.put(Constants.MANUFACTURER_CHARACTER_UUID, "Stand-in Works");
        info.put(Constants.MODLENUMBER_CHARACTER_UUID, "Beacon stand-in");
        info.put(Constants.FIRMWARE_CHARACTER_UUID, "2.5.1");
        List<BluetoothGattCharacteristic> sysinfo = new ArrayList<>();
        for (UUID u : info.keySet()) {
            sysinfo.add(characteristic(u, READ));
        }
        service(Constants.SYSINFO_SERVICE_UUID, sysinfo.toArray(new BluetoothGattCharacteristic[0]));
        service(Constants.COMMUI_SERVICE_UUID, commui);
        service(BleUuids.CONFIG_SERVICE_UUID, characteristic(BleUuids.FEATURE_CHARACTERISTIC_UUID, READ),
                characteristic(BleUuids.ACTIVE_SLOT_UUID, READ | WRITE), characteristic(SLOT_PARAMS.get(0), READ | WRITE),
                characteristic(SLOT_PARAMS.get(1), READ | WRITE), characteristic(SLOT_PARAMS.get(2), READ | WRITE),
                characteristic(SLOT_PARAMS.get(3), READ | WRITE));
        service(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID, characteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID, WRITE));
        // Slot 0 holds the device-info frame, the others are empty; no slot has a trigger.
        defaults();
        // The slot configuration service also takes the factory reset.
        services.get(2).addCharacteristic(characteristic(BleUuids.FACTORY_RESET_UUID, WRITE));
        factoryName = name;
        factoryPassword = password;
    }

    private void defaults() {
        for (int s = slots.length - 1; s >= 0; s--) {
            activeSlot = s;
            slots[s][0] = Tools.toTwoByteArray(s == 0 ? 1000 : 0);
            slots[s][1] = new byte[]{0};
            slots[s][2] = new byte[]{(byte) (s == 0 ? -59 : 0)};
            store(FrameUtils.buildNewDynamicSlotData(s == 0 ? FrameType.FrameDeviceInfo : FrameType.FrameNone));
            triggers[s] = new byte[10];
            triggers[s][0] = (byte) s;
            triggers[s][1] = (byte) TriggerType.TRIGGER_SRC_NONE.getValue();
            connectable[2 * s] = (byte) s;
        }
    }

    /** Advertises now and then every 500 ms. */
    public void powerOn() {
        // Advertises every 500 ms whatever advertising interval the slots hold, and always the
        // device-info frame from advertisingData, whatever slot data was written. A real slot
        // beacon advertises the frames configured in its slots at their intervals.
        main.post(new Runnable() {
            @Override
            public void run() {
                advertise();
                main.postDelayed(this, 500);
            }
        });
    }

    /** Service data of the device-info frame (AD type 0x21, 128-bit UUID): [frame type, battery]. */
    @Override
    protected byte[] advertisingData() {
        UUID u = Constants.DEVICE_INFO_SERVICE_DATA_UUID;
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put((byte) 19).put((byte) 0x21)
                .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits())
                .put((byte) FrameType.FrameDeviceInfo.getValue()).put((byte) battery).array();
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        UUID u = c.getUuid();
        if (info.containsKey(u)) {
            return info.get(u).getBytes(StandardCharsets.UTF_8);
        } else if (u.equals(Constants.COMMUI_CHARACTER_UUID)) {
            // [MAC, device half of the session key, 0, flags]; flag 0x10: a password is required.
            sessionKey = null;
            unlocked = false;
            deviceHalf = Tools.ranDomBytes(8);
            byte[] mac = mac();
            mac[5] ^= failValidation ? 1 : 0;
            return encrypt(Constants.sKeyDataBytesV2, Tools.byteMerger(Tools.byteMerger(mac, deviceHalf),
                    new byte[]{0, (byte) (password != null ? 0x10 : 0)}));
        } else if (u.equals(BleUuids.FEATURE_CHARACTERISTIC_UUID)) {
            byte[] feature = new byte[1 + frameTypes.size()];
            feature[0] = (byte) slots.length;
            for (int i = 0; i < frameTypes.size(); i++) {
                feature[i + 1] = (byte) frameTypes.get(i).getValue();
            }
            return feature;
        } else if (u.equals(BleUuids.ACTIVE_SLOT_UUID)) {
            return new byte[]{(byte) activeSlot};
        }
        return SLOT_PARAMS.contains(u) ? slots[activeSlot][SLOT_PARAMS.indexOf(u)] : c.getValue();
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        UUID u = c.getUuid();
        if (u.equals(BleUuids.FACTORY_RESET_UUID)) {
            factoryReset();
        } else if (u.equals(BleUuids.ACTIVE_SLOT_UUID)) {
            activeSlot = value[0];
        } else if (u.equals(BleUuids.ADV_SLOT_DATA_UUID)) {
            store(value);
        } else if (SLOT_PARAMS.contains(u)) {
            slots[activeSlot][SLOT_PARAMS.indexOf(u)] = value;
        } else if (u.equals(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID) && value[0] == OtaDevice.START) {
            reboot();
        } else if (u.equals(Constants.COMMUI_CHARACTER_UUID) && sessionKey == null) {
            // The app's token: [MAC, app half of the session key, 0, 0] under the boot key.
            byte[] token = decrypt(Constants.sKeyDataBytesV2, value);
            if (Arrays.equals(Arrays.copyOf(token, 6), mac())) {
                sessionKey = Tools.byteMerger(deviceHalf, Arrays.copyOfRange(token, 6, 14));
            }
        } else if (u.equals(Constants.COMMUI_CHARACTER_UUID)) {
            byte[] frame = decrypt(sessionKey, value);
            if (frame[2] == Constants.OTA[2]) {
                reboot();
                return;
            }
            byte[] reply = answer(frame[2], Arrays.copyOfRange(frame, 3, 2 + frame[1]));
            if (reply != null) {
                send(Tools.getWriteData(frame[2], reply));
            }
        }
    }

    /** The reply payload to a command (null: answered already); a status 0 for a command it keeps no state for. */
    protected byte[] answer(int cmd, byte[] in) {
        if (sensors.answer((byte) cmd, in, this::send)) {
            return null;
        }
        switch (cmd) {
            case 0x0A:
                time = Tools.bytesToInt(in);
                break;
            case 0x13:
            case 0x14:
            case 0x1B:
            case 0x4C:
                return admin(cmd, in);
            case 0x16:
                return connectable;
            case 0x17:
                triggers[in[0]] = in;
                break;
            case 0x18:
                return triggers[in[0]];
            case 0x1C:
                int bits = 0;
                for (TriggerType t : triggerTypes) {
                    bits |= 1 << t.getValue();
                }
                return new byte[]{(byte) (bits >> 16), (byte) (bits >> 8), (byte) bits};
            case 0x3A:
                timeZone = Tools.bytesToInt(in);
                break;
            case 0x41:
                broadcastRate = in[0];
                break;
            case 0x42:
                return new byte[]{(byte) broadcastRate};
            case 0x4D:
                return Arrays.copyOf(device.getName().getBytes(StandardCharsets.UTF_8), 11);
            default:
                if (cmd == Constants.SET_CONNECTABLE[2]) {
                    connectable = in;
                }
        }
        return new byte[]{0};
    }

    // Device admin: a new password or none, a factory reset (back to the state it was made in), power off
    // (the link drops), a new name; and its sensor settings (BeaconSensors).

    public BeaconSensors sensors = new BeaconSensors();
    private final String factoryName, factoryPassword;
    /** The password of this connection was given; resetOpen: the reset password was. */
    private boolean unlocked, resetOpen;

    /**
     * 0x13 first checks the password of the connection (if one is set), later sets a new one, or with
     * Constants.RESETPASSWORD opens a factory reset; 0x14 removes it; 0x1B powers off; 0x4C renames it,
     * up to the 11 bytes 0x4D answers.
     */
    private byte[] admin(int cmd, byte[] in) {
        String s = new String(in, StandardCharsets.UTF_8);
        boolean ok = true;
        switch (cmd) {
            case 0x13:
                if (!unlocked && password != null) {
                    ok = unlocked = s.equals(password);
                } else if (Arrays.equals(in, Constants.RESETPASSWORD)) {
                    resetOpen = true;
                } else {
                    password = s;
                }
                break;
            case 0x14:
                password = null;
                break;
            case 0x1B:
                // Power off only drops the link. The advertising loop started by powerOn keeps
                // running, whereas a real device that powers off stops advertising.
                main.postDelayed(this::dropLink, 100);
                break;
            default:
                ok = in.length <= 11;
                if (ok) {
                    shadowOf(device).setName(s);
                }
        }
        return new byte[]{(byte) (ok ? 0 : 1)};
    }

    /** A write of the reset characteristic after the reset password: back to the state it was made in. */
    private void factoryReset() {
        if (resetOpen) {
            connectable = new byte[12];
            defaults();
            broadcastRate = 1;
            password = factoryPassword;
            shadowOf(device).setName(factoryName);
            sensors = new BeaconSensors();
        }
        resetOpen = false;
    }

    /** Sends a reply frame, unless its command is the silent one. */
    private void send(byte[] frame) {
        if (frame[2] != silentCommand) {
            notify(commui, encrypt(sessionKey, frame));
        }
    }

    /** Joins slot data packets [sequence, last sequence, chunk] into the active slot's data. */
    private void store(byte[] packet) {
        if (packet[0] == 0) {
            packets.reset();
        }
        packets.write(packet, 2, packet.length - 2);
        if (packet[0] == packet[1]) {
            slots[activeSlot][3] = packets.toByteArray();
        }
    }

    private byte[] mac() {
        return Tools.hexStringToByte(device.getAddress().replace(":", ""));
    }

    private static byte[] encrypt(byte[] key, byte[] data) {
        try {
            return AESTools.encrypt(key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] data) {
        try {
            return AESTools.decrypt(key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name it advertises in update mode, and the device it is once rebooted into that mode. */
    public String updateName = "OTA-MBP";
    public OtaDevice updating;

    /** Reboots into update mode (the OTA command or a start on the OTA control): the link drops. */
    private void reboot() {
        dropLink();
        updating = new OtaDevice(updateName, device.getAddress());
    }

    @Override
    public void advertise() {
        if (updating == null) {
            super.advertise();
        }
    }
}
