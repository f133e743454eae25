/*
 * Runs BeaconModule.scanBeacon under Robolectric against two advertising iBeacons and checks which
 * beacons reach JS. Each call first sends the text "scan beacon enter", then one JSON object per
 * matching beacon with Major, Minor, UUID, Rssi, Mac and Name. The UUID filter ignores case, null
 * matches every beacon, and a second scanBeacon call leaves the first one's filter in place. setUp
 * resets the AltBeacon singletons so that each test gets a new BeaconManager.
 */
package net.jalnevik.myplugin_beacon;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.AltBeaconHost;
import standins.IBeaconAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class BeaconModuleScanTest {
    private static final String A = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String B = "10101010-1010-1010-1010-101010101010";
    /**
     * Events are compared as parsed JSON objects, so key order does not matter, but every field
     * must match, the lower-case UUID included.
     */
    private static final Object BEACON_A = JSON.parseObject("{\"Major\":1,\"Minor\":2,\"UUID\":\"" + A
            + "\",\"Rssi\":-61,\"Mac\":\"AA:BB:CC:00:00:01\",\"Name\":\"Tag A\"}");
    private static final Object BEACON_B = JSON.parseObject("{\"Major\":3,\"Minor\":4,\"UUID\":\"" + B
            + "\",\"Rssi\":-70,\"Mac\":\"AA:BB:CC:00:00:02\",\"Name\":\"Tag B\"}");

    private final Application app = RuntimeEnvironment.getApplication();
    private final BeaconModule module = new BeaconModule();

    @Before
    public void setUp() throws Exception {
        AltBeaconHost.prepare(app);
        // Gives the module a UniSDKInstance over the test application, as the runtime would before
        // calling it.
        module.mUniSDKInstance = new UniSDKInstance(app);
    }

    private static UniJSCallback into(List<Object> events) {
        // invoke and invokeAndKeepAlive both append to the same list, so events stay in arrival
        // order whichever one the module calls.
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                events.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add(data);
            }
        };
    }

    // Powers on both tags and ranges until the library has reported both; returns the JSON events.
    private List<Object> rangeBoth(List<Object> events) throws Exception {
        Set<String> ranged = new HashSet<>();
        // A second range notifier on the shared BeaconManager tells the loop when both MACs have
        // been ranged, independently of what the module reports.
        BeaconManager.getInstanceForApplication(app).addRangeNotifier(
                (beacons, region) -> beacons.forEach(b -> ranged.add(b.getBluetoothAddress())));
        new IBeaconAdvertiser("AA:BB:CC:00:00:01", "Tag A", A, 1, 2, -61).powerOn();
        new IBeaconAdvertiser("AA:BB:CC:00:00:02", "Tag B", B, 3, 4, -70).powerOn();
        // The returned Runnable is run at once, stopping the scan job after ranging is done.
        AltBeaconHost.runScanJobUntil(app, () -> ranged.size() == 2).run();
        // Fails if the 20-second cap in runScanJobUntil ended the loop before both beacons were
        // seen.
        assertEquals(2, ranged.size());
        assertEquals("scan beacon enter", events.get(0));
        // Drops the entry text so callers compare beacon objects only; the result is a view of the
        // events list.
        return events.subList(1, events.size());
    }

    private List<Object> scan(String uuid) throws Exception {
        List<Object> events = new ArrayList<>();
        module.scanBeacon(uuid, into(events));
        return rangeBoth(events);
    }

    @Test
    public void matchingUuidReportsOnlyThatBeaconWithItsFields() throws Exception {
        // A set comparison ignores order and repeats, so a beacon reported in several ranging
        // cycles still matches once.
        assertEquals(Set.of(BEACON_A), new HashSet<>(scan(A)));
    }

    @Test
    public void upperCaseUuidMatchesToo() throws Exception {
        assertEquals(Set.of(BEACON_A), new HashSet<>(scan(A.toUpperCase())));
    }

    @Test
    public void nullUuidReportsEveryBeacon() throws Exception {
        assertEquals(Set.of(BEACON_A, BEACON_B), new HashSet<>(scan(null)));
    }

    @Test
    public void uuidMatchingNoneReportsNothing() throws Exception {
        // Compared as a list, so any event after the entry text fails, not just a wrong beacon.
        assertEquals(List.of(), scan("00000000-0000-0000-0000-000000000000"));
    }

    @Test
    public void secondCallChangesNothing() throws Exception {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        module.scanBeacon(B, into(first));
        // The second call returns only its entry text and leaves the first call's filter for B in
        // effect. Ranging starts only after both calls, so the reported beacons show which filter
        // is live.
        module.scanBeacon(null, into(second));
        assertEquals(Set.of(BEACON_B), new HashSet<>(rangeBoth(first)));
        assertEquals(List.of("scan beacon enter"), second);
    }
}
