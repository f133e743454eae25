// Stand-in for a BLE peripheral (no real device here), played over Robolectric's Bluetooth shadows:
// it advertises under its name and MAC, serves its GATT services, and answers the app later on the
// main looper, as a real Bluetooth stack does, one write at a time. Each device stand-in extends it.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

public abstract class GattDevice {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final Handler main = new Handler(Looper.getMainLooper());
    protected final BluetoothAdapter adapter;
    protected final BluetoothDevice device;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    /**
     * Every advertisement and scan result gets this one fixed value unless a test changes it,
     * whereas a real radio's signal strength varies from packet to packet.
     */
    public int rssi = -60;
    /** A write is in flight: like a real stack, it refuses a characteristic write and loses a descriptor write. */
    private boolean busy;

    protected GattDevice(String name, String mac) {
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A service with the given characteristics, each with its client configuration descriptor. */
    protected BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... chars) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            s.addCharacteristic(c);
        }
        services.add(s);
        return s;
    }

    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** Advertising data after the flags and the name: AD structures of the device's own. */
    protected byte[] advertisingData() {
        return new byte[0];
    }

    /** The app wrote value to c. */
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
    }

    /** The status it answers a write of value to c with; only a successful write reaches onWrite. */
    protected int writeStatus(BluetoothGattCharacteristic c, byte[] value) {
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The value the app reads from c now. */
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        return c.getValue();
    }

    /** The app wrote a descriptor (notifications enabled). */
    protected void onDescriptorWrite(BluetoothGattDescriptor d) {
    }

    /** Sends one advertisement to the scans that are running and to the ones started later. */
    public void advertise() {
        // The payload is built without a length check, while a real legacy advertisement is
        // limited to 31 bytes, so a long name plus the device's own data can exceed what a real
        // peripheral could send.
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        byte[] own = advertisingData();
        adv.write(own, 0, own.length);
        ScanResult r = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(r);
        main.post(() -> {
            for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        });
    }

    /** Sends a notification of value on c. */
    protected void notify(BluetoothGattCharacteristic c, byte[] value) {
        // Notifies in full, whatever the MTU and whether or not the app has enabled notifications
        // in the client configuration descriptor. A real peripheral sends at most MTU minus 3
        // bytes per notification, and only after the client has enabled it there.
        main.post(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** The device drops the link (of its current connection only, which is then no longer connected). */
    public void dropLink() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void busy(BluetoothGatt g, boolean on) {
        busy = on;
        shadowOf(g).setWriteCharacteristicResult(on ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY
                : BluetoothStatusCodes.SUCCESS);
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        busy = false;
        app = shadowOf(g).getGattCallback();
        for (BluetoothGattService s : services) {
            shadowOf(g).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadowOf(g).allowCharacteristicNotification(c);
                if (c.getValue() == null) {
                    c.setValue(new byte[0]);
                }
            }
        }
        BluetoothGattCallback to = app;
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                main.post(() -> to.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> to.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                main.post(() -> {
                    c.setValue(onRead(c));
                    to.onCharacteristicRead(g, c, status);
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                main.post(() -> {
                    byte[] now = onRead(c);
                    c.setValue(now);
                    to.onCharacteristicRead(g, c, now, status);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (!shadowOf(g).isConnected()) {
                    return; // a closed or dropped link carries no write
                }
                byte[] value = shadowOf(g).getLatestWrittenBytes().clone();
                busy(g, true);
                main.post(() -> {
                    busy(g, false);
                    int answer = writeStatus(c, value);
                    to.onCharacteristicWrite(g, c, answer);
                    if (answer == BluetoothGatt.GATT_SUCCESS) {
                        onWrite(c, value);
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (busy) {
                    return;
                }
                busy(g, true);
                main.post(() -> {
                    busy(g, false);
                    to.onDescriptorWrite(g, d, status);
                    GattDevice.this.onDescriptorWrite(d);
                });
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                main.post(() -> to.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
                main.post(() -> to.onReadRemoteRssi(g, r, status));
            }

            @Override
            public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) {
                main.post(() -> to.onPhyUpdate(g, tx, rx, status));
            }
        });
        main.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }
}
