// Stand-in for an iBeacon tag. Once powered on it advertises every 100 ms: its UUID, major, minor and
// measured power go into iBeacon advertisement bytes (flags, then manufacturer-specific data of company
// 0x004C: 0x02 0x15, UUID, major, minor, power), which reach every scan running on the phone as a
// ScanResult from the tag's MAC and name. The phone is taken to lie one metre away, so the RSSI it
// reads is the measured power.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.UUID;

public class IBeaconAdvertiser {
    private static final long INTERVAL_MS = 100;

    private final String mac;
    private final String name;
    private final UUID uuid;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IBeaconAdvertiser(String mac, String name, String uuid, int major, int minor, int measuredPower) {
        this.mac = mac;
        this.name = name;
        this.uuid = UUID.fromString(uuid);
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
    }

    public void powerOn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                advertise();
                handler.postDelayed(this, INTERVAL_MS);
            }
        });
    }

    private void advertise() {
        ByteBuffer adv = ByteBuffer.allocate(30);
        adv.put((byte) 2).put((byte) 0x01).put((byte) 0x06); // flags: LE only, general discoverable
        adv.put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0x00); // company 0x004C, little-endian
        adv.put((byte) 0x02).put((byte) 0x15); // iBeacon type, 21 bytes follow
        adv.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        adv.putShort((short) major).putShort((short) minor).put((byte) measuredPower);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), measuredPower,
                SystemClock.elapsedRealtimeNanos());
        // Every scan callback registered with the scanner gets the result, whatever filters or
        // settings it was started with, unlike Android, which passes a scan only the results that
        // match its ScanFilters.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
