/*
 * Runs BleModule under Robolectric with an enabled adapter and device objects that advertise,
 * connect and notify like a thermometer, blood pressure monitor, glucose meter, oximeter and seat
 * cushion. Each test starts a scan, lets devices advertise, then idles the main looper so
 * connection, service discovery, handshakes and notifications run. It then checks the JSON events
 * sent to JS, selected by their "event" name, together with the status texts. deviceMaps, keyed by
 * device model, shows which managers are live across drops, reconnects and stopScan.
 */
package net.jalnevik.myplugin_ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.BloodPressureMonitor;
import standins.GlucoseMeter;
import standins.Oximeter;
import standins.SeatCushion;
import standins.Thermometer;

/** BleModule joined as the uni-app runtime joins it, with device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {
    private static final String MAC = "A4:C1:38:00:00:01", MAC2 = "A4:C1:38:00:00:02";
    private final BleModule module = new BleModule();
    private final List<Object> events = new ArrayList<>();
    /**
     * Both callback methods append to one list in arrival order. Plain strings and JSON objects
     * are mixed in it, so the readers below filter by type.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            events.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add(data);
        }
    };
    private BluetoothAdapter adapter;

    @Before
    public void host() {
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts enabled in every test; b1 turns it off itself.
        shadowOf(adapter).setEnabled(true);
    }

    private static void idle(long ms) {
        // Moves Robolectric's clock on by ms and runs whatever falls due; idle(0) runs only what
        // is already queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<JSONObject> events(String name) {
        return events.stream().filter(e -> e instanceof JSONObject && name.equals(((JSONObject) e).get("event")))
                .map(e -> (JSONObject) e).collect(Collectors.toList());
    }

    private List<String> statuses() {
        return events("onStatusChanged").stream().map(e -> e.getString("status")).collect(Collectors.toList());
    }

    private boolean statusStarts(String prefix) {
        return statuses().stream().anyMatch(s -> s.startsWith(prefix));
    }

    private int scans() {
        // The number of LE scan callbacks registered with the adapter's scanner, which is how many
        // scans are running.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void b1_bluetoothOffThenOn() {
        shadowOf(adapter).setEnabled(false);
        module.startScan(callback);
        // With the adapter off, startScan sends only this text and registers no scan. The next
        // call after enabling sends the enabled text and starts exactly one scan.
        assertEquals("adapter not enabled", events.get(0));
        assertEquals(0, scans());

        shadowOf(adapter).setEnabled(true);
        module.startScan(callback);
        assertEquals("adapter enabled:true", events.get(1));
        assertEquals(1, scans());
    }

    @Test
    public void b2_thermometer() {
        module.startScan(callback);
        new Thermometer(MAC, 36.8).advertise();
        // Nothing on the thermometer path is delayed, so idle(0) covers advertising, connecting,
        // the handshake and the reading.
        idle(0);

        JSONObject found = events("onDeviceFound").get(0);
        assertEquals("Bioland-IT", found.get("deviceModel"));
        assertEquals(MAC, found.get("deviceAddress"));
        assertTrue(statuses().contains("体温计已连接"));
        // The status texts carry the sent bytes in hex, so these checks pin the exact packets
        // written.
        assertTrue(statuses().contains("体温计发送握手包：5A 04 09 69"));
        assertTrue(statusStarts("体温计发送读取命令5A 0A 03"));
        JSONObject t = events("onTemperatureReceived").get(0);
        assertEquals(36.8f, t.getFloatValue("value"), 0f);
        assertEquals(MAC, t.get("mac"));
    }

    @Test
    public void b3_bloodPressure() {
        module.startScan(callback);
        new BloodPressureMonitor(MAC, 262, 84, 70).advertise();
        idle(0);

        assertTrue(statusStarts("血压计发送读取请求包：5A 0A 00"));
        // Each realtime pressure notification is passed on in order before the final systolic,
        // diastolic and pulse result arrives.
        assertEquals(List.of(40, 80, 120, 160, 200, 240, 280), events("onRealtimePressReceived").stream()
                .map(e -> e.getIntValue("value")).collect(Collectors.toList()));
        JSONObject bp = events("onBloodPressureDataReceived").get(0);
        assertEquals(262, bp.getIntValue("systolic"));
        assertEquals(84, bp.getIntValue("diastolic"));
        assertEquals(70, bp.getIntValue("pulse"));
        assertEquals(MAC, bp.get("mac"));
    }

    @Test
    public void b4_glucoseInfoPacketAfterTwoSeconds() {
        module.startScan(callback);
        new GlucoseMeter(MAC, 5.6).advertise();
        idle(0);
        assertTrue(statuses().contains("血糖仪服务已发现"));
        // At 1999 ms the delayed packet has not gone; one more millisecond makes it due, so it is
        // sent exactly 2000 ms after discovery.
        idle(1999);
        assertFalse(statusStarts("血糖仪发送00包"));

        idle(1);
        assertTrue(statusStarts("血糖仪发送00包：5A 0A 00"));
        assertEquals(5.6, events("onSugarReceived").get(0).getDoubleValue("value"), 0);
    }

    @Test
    public void b5_oximeterPasswordEverySecond() {
        module.startScan(callback);
        Oximeter ox = new Oximeter(MAC, 97, 72);
        ox.advertise();
        idle(0);
        // One reading arrives on connect and two more within the next 2000 ms, one per second as
        // the password is resent.
        assertEquals(1, events("onOxygenReceived").size());
        idle(2000);
        List<JSONObject> o = events("onOxygenReceived");
        assertEquals(3, o.size());
        assertEquals(97, o.get(0).getIntValue("spo"));
        assertEquals(72, o.get(0).getIntValue("pulse"));
        assertTrue(statuses().contains("血氧: 97%, 脉搏: 72bpm"));

        ox.spo2 = 0; // dropped
        idle(1000);
        // After another second still no new event, so a zero SpO2 reading is not passed on.
        assertEquals(3, events("onOxygenReceived").size());
        // An 11-byte notification fails the length check: it gives a status and no reading.
        ox.sendCut(11);
        idle(0);
        assertTrue(statuses().contains("血氧 Invalid data length: 11"));
        assertEquals(3, events("onOxygenReceived").size());
    }

    @Test
    public void oximeterWithAnotherDescriptorFirstOrWithoutItsNotifyCharacteristic() {
        module.startScan(callback);
        new Oximeter(MAC, 97, 72) {
            {
                // The notify characteristic's first descriptor is moved behind a 0x2901
                // descriptor, so notifications only work if the module finds the config descriptor
                // by UUID rather than by position.
                BluetoothGattCharacteristic c = services.get(0).getCharacteristic(ChoiceXueYang.NOTIFY_CHARACTERISTIC_UUID);
                BluetoothGattDescriptor cccd = c.getDescriptors().remove(0);
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                c.addDescriptor(cccd);
            }
        }.advertise();
        idle(0);
        assertEquals(1, events("onOxygenReceived").size());

        // stopScan clears the managers, so the second oximeter on MAC2 is handled as a new device.
        module.stopScan();
        module.startScan(callback);
        new Oximeter(MAC2, 97, 72) {
            {
                // Without the notify characteristic the module sends a status text and no
                // readings.
                services.get(0).getCharacteristics().removeIf(c -> c.getUuid().equals(ChoiceXueYang.NOTIFY_CHARACTERISTIC_UUID));
            }
        }.advertise();
        idle(0);
        assertTrue(statuses().contains("血氧 Notify characteristic not found"));
    }

    @Test
    public void aManagerStillConnectsAfterADeviceWithoutAName() {
        module.startScan(callback);
        Thermometer it = new Thermometer(MAC, 36.8);
        it.advertise();
        idle(0);
        // The manager reference is kept after the drop, even though a drop empties deviceMaps, as
        // b7 shows.
        BleManager manager = module.deviceMaps.get("Bioland-IT");
        it.dropLink();
        idle(0);
        // No device advertises on MAC2, so this connect is to a device without a name; the manager
        // must still accept the following connect to MAC.
        manager.connect(adapter.getRemoteDevice(MAC2));
        manager.connect(adapter.getRemoteDevice(MAC));
        idle(0);
        assertTrue(it.isConnected());
    }

    @Test
    public void b6_cushion() {
        module.startScan(callback);
        SeatCushion lc = new SeatCushion("LC_0001", MAC, 300);
        lc.advertise();
        idle(0);
        JSONObject p = events("onLcPressReceived").get(0);
        assertEquals(300, p.getIntValue("value"));
        assertEquals(MAC, p.get("mac"));

        int statuses = statuses().size();
        lc.sendBadHeader();
        idle(0);
        assertEquals(statuses + 1, statuses().size()); // only the raw-frame status
        // A 9-byte frame fails the length check with a status. Like the bad header, it adds no
        // pressure event.
        lc.sendCut(9);
        idle(0);
        assertTrue(statuses().contains("坐垫压力测量无效: Invalid data length"));
        assertEquals(1, events("onLcPressReceived").size());
    }

    @Test
    public void b7_dropAndReconnect() {
        module.startScan(callback);
        Thermometer it = new Thermometer(MAC, 36.8);
        it.advertise();
        idle(0);
        // A drop from the device side must send one onDisconnect with the model and MAC, and must
        // remove the manager from deviceMaps.
        it.dropLink();
        idle(0);

        List<JSONObject> gone = events("onDisconnect");
        assertEquals(1, gone.size());
        assertEquals("Bioland-IT", gone.get(0).get("value"));
        assertEquals(MAC, gone.get(0).get("mac"));
        assertTrue(module.deviceMaps.isEmpty());

        // The scan is still running, so advertising again reconnects and gives a second
        // temperature without a further disconnect event.
        it.advertise();
        idle(0);
        assertTrue(it.isConnected());
        assertTrue(module.deviceMaps.containsKey("Bioland-IT"));
        assertEquals(2, events("onTemperatureReceived").size());
        assertEquals(1, events("onDisconnect").size());
    }

    @Test
    public void b8_stopScan() {
        module.startScan(callback);
        Thermometer it = new Thermometer(MAC, 36.8);
        BloodPressureMonitor bpm = new BloodPressureMonitor(MAC2, 128, 84, 70);
        it.advertise();
        bpm.advertise();
        idle(0);
        assertEquals(2, module.deviceMaps.size());

        // stopScan empties deviceMaps and unregisters the scan at once; the disconnect events
        // arrive only when the looper runs.
        module.stopScan();
        assertTrue(module.deviceMaps.isEmpty());
        assertEquals(0, scans());
        idle(0);
        assertEquals(2, events("onDisconnect").size());
        assertFalse(it.isConnected() || bpm.isConnected());

        // Both devices were already found before stopping, so the count staying at 2 shows that an
        // advertisement after stopScan is not reported.
        it.advertise();
        idle(0);
        assertEquals(2, events("onDeviceFound").size());
    }

    @Test
    public void biolandFramesThatFail() {
        module.startScan(callback);
        Thermometer it = new Thermometer(MAC, 36.8);
        BloodPressureMonitor bpm = new BloodPressureMonitor(MAC2, 128, 84, 70);
        it.advertise();
        bpm.advertise();
        idle(0);

        // Three monitor frames are each malformed in a different way: too short, the wrong type,
        // and a result cut short. The thermometer frame has a bad checksum.
        it.sendBadChecksum();
        bpm.sendResult(0x03, 6);  // too short
        bpm.sendResult(0x04, 14); // another type
        bpm.sendResult(0x03, 12); // a result cut short
        idle(0);
        assertTrue(statuses().contains("数据校验失败"));
        assertTrue(statusStarts("测量压力出错："));
        // Each device keeps the single result it gave on connect, so none of the bad frames was
        // taken as a result.
        assertEquals(1, events("onTemperatureReceived").size());
        assertEquals(1, events("onBloodPressureDataReceived").size());
        assertEquals(3, events("onRealtimePressReceived").size());
    }
}
