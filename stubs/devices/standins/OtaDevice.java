// Stand-in for the beacon rebooted into its update mode (no real device here): under the beacon's
// MAC it advertises by the name it is given ("OTA-MBP" for BeaconDevice) and serves the Simplicity
// Connect OTA service of Constants. It takes the start command on the control characteristic, the
// image in chunks on the data characteristic and the end command, then drops the link and restarts
// (it no longer advertises nor answers a connection). It keeps the image it received.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melrelix.beaconplus.sdk.constants.Constants;

import java.io.ByteArrayOutputStream;

public class OtaDevice extends GattDevice {
    /** Control values of the Silicon Labs OTA protocol: start and end of an upload. */
    static final byte START = 0x00, END = 0x03;

    /** The image received since the last start command. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    /** Once it holds this many bytes of the image it answers each data write with a failure (-1: never). */
    public int refuseFrom = -1;
    private boolean restarted;

    public OtaDevice(String name, String mac) {
        super(name, mac);
        service(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID,
                characteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        main.postDelayed(this::advertiseWhileFree, 100);
    }

    /** Advertises every 100 ms while no client is connected, until it restarts. */
    private void advertiseWhileFree() {
        if (restarted) {
            return;
        }
        if (!isConnected()) {
            advertise();
        }
        main.postDelayed(this::advertiseWhileFree, 100);
    }

    @Override
    protected int writeStatus(BluetoothGattCharacteristic c, byte[] value) {
        return c.getUuid().equals(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID) && refuseFrom >= 0
                && image.size() >= refuseFrom ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (c.getUuid().equals(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID)) {
            image.write(value, 0, value.length);
        } else if (value.length == 1 && value[0] == START) {
            image.reset();
        } else if (value.length == 1 && value[0] == END) {
            restarted = true;
            shadowOf(device).setGattConnectionInterceptor(g -> { });
            dropLink();
        }
    }
}
