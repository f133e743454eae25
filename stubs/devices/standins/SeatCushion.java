// Stand-in for an "LC_..." seat cushion (no real device here): service 0xFFF0 with the pressure
// characteristic 0xFFF1 that LCPress looks up. Once notifications are on it notifies a 10-byte
// frame of its pressure: header A5 5A F0 0F, low-battery flag, pressure (high byte first),
// occupied flag, as LCPress reads it.
package standins;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;

public class SeatCushion extends GattDevice {
    public int pressure;
    private final BluetoothGattCharacteristic press = characteristic(
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    public SeatCushion(String name, String mac, int pressure) {
        super(name, mac);
        this.pressure = pressure;
        service(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), press);
    }

    private byte[] frame() {
        return new byte[]{(byte) 0xA5, 0x5A, (byte) 0xF0, 0x0F, 0, (byte) (pressure >> 8), (byte) pressure,
                (byte) (pressure > 0 ? 1 : 0), 0, 0};
    }

    @Override
    protected void onDescriptorWrite(BluetoothGattDescriptor d) {
        notify(press, frame());
    }

    /** Sends its frame with the first header byte changed. */
    public void sendBadHeader() {
        byte[] f = frame();
        f[0]++;
        notify(press, f);
    }

    /** Sends its frame cut to length bytes. */
    public void sendCut(int length) {
        notify(press, Arrays.copyOf(frame(), length));
    }
}
