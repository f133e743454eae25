// Stand-in for the "ChoiceMMed_C208S" pulse oximeter (no real device here): the Pulse Oximeter
// service of the Bluetooth standard (0x1822) with a write characteristic (0x2A5E) and the notify
// characteristic ChoiceXueYang.NOTIFY_CHARACTERISTIC_UUID. Once notifications are on it answers each command
// the app writes (its password) with a 12-byte frame of its reading: SpO2 at byte 1, pulse at
// byte 3, as ChoiceXueYang reads it.
package standins;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

import net.jalnevik.myplugin_ble.ChoiceXueYang;

public class Oximeter extends GattDevice {
    public int spo2, pulse;
    private boolean notifying;
    private final BluetoothGattCharacteristic data =
            characteristic(ChoiceXueYang.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    public Oximeter(String mac, int spo2, int pulse) {
        super("ChoiceMMed_C208S", mac);
        this.spo2 = spo2;
        this.pulse = pulse;
        service(UUID.fromString("00001822-0000-1000-8000-00805f9b34fb"),
                characteristic(UUID.fromString("00002a5e-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattCharacteristic.PROPERTY_WRITE),
                data);
    }

    private byte[] frame() {
        byte[] f = new byte[12];
        f[1] = (byte) spo2;
        f[3] = (byte) pulse;
        return f;
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor d) {
        notifying = true;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (notifying) {
            notify(data, frame());
        }
    }

    /** Sends its frame cut to length bytes. */
    public void sendCut(int length) {
        notify(data, Arrays.copyOf(frame(), length));
    }
}
