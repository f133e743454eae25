// Stand-in base for the Bioland devices (thermometer, blood-pressure monitor, glucose meter; no real
// device here): Constant's primary service with its write and notify characteristics. It takes the
// app's command packets (BPMSendPacket's layout: flag 0x5A, length, type, time, checksum) and answers
// with 0x55 frames laid out as BleManager reads them, checksummed as BleManager checks them.
package standins;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import net.jalnevik.myplugin_ble.BPMSendPacket;
import net.jalnevik.myplugin_ble.Constant;

public abstract class BiolandDevice extends GattDevice {
    /** Frame types as BleManager reads them: a realtime cuff pressure, a measurement result. */
    static final int REALTIME = 0x02, RESULT = 0x03;

    private final BluetoothGattCharacteristic notifyChar =
            characteristic(UUID.fromString(Constant.GATT_CHAR_READ), BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    protected BiolandDevice(String name, String mac) {
        super(name, mac);
        service(UUID.fromString(Constant.GATT_SERVICE_PRIMARY),
                characteristic(UUID.fromString(Constant.GATT_CHAR_WRITE), BluetoothGattCharacteristic.PROPERTY_WRITE),
                notifyChar);
    }

    /** The app wrote a command packet of this type. */
    protected abstract void answer(byte type);

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (value.length > 2 && value[0] == BPMSendPacket.Packet_Flag) {
            answer(value[2]);
        }
    }

    /** A frame: 0x55, its length, type, the values from byte at on, then 2 plus the sum of the bytes before it. */
    protected static byte[] frame(int type, int at, int... values) {
        byte[] f = new byte[at + values.length + 1];
        f[0] = 0x55;
        f[1] = (byte) f.length;
        f[2] = (byte) type;
        for (int i = 0; i < values.length; i++) {
            f[at + i] = (byte) values[i];
        }
        int sum = 2;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    protected void send(byte[] frame) {
        notify(notifyChar, frame);
    }
}
