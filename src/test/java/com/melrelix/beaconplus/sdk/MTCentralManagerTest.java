/*
 * Drives the SDK's central manager under Robolectric against BeaconDevice and GattDevice peers,
 * moving the main looper's clock by whole seconds so that scan reports, connection steps and step
 * timeouts fall due without real waiting. Before each test, setUp prepares the host, takes the
 * manager singleton and starts its service. connect() runs a whole connection and records each
 * status and error in events, in order. connect(), events and manager are package-visible because
 * MTConnectionHandlerTest reuses them to get a finished connection.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.BeaconDevice;
import standins.BeaconSdkHost;
import standins.GattDevice;

@RunWith(RobolectricTestRunner.class)
public class MTCentralManagerTest {
    MTCentralManager manager;
    /**
     * Holds ConnectionStatus values and "code message" error strings in arrival order. connect()
     * clears it first, so each connection's trace stands alone.
     */
    final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BeaconSdkHost.prepare(app);
        manager = MTCentralManager.getInstance(app);
        manager.startService();
        // Runs whatever the service start posted to the main looper, so every test begins with the
        // service up.
        idle(0);
    }

    /**
     * Only moves Robolectric's main-looper clock and runs the tasks that fall due in that span; no
     * real time passes.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scanListsEachBeaconOnceWithItsBatteryUntilStoppedAndClearForgetsThem() {
        List<List<MTPeripheral>> reports = new ArrayList<>();
        // Keeps every report, so the last entry is the newest peripheral list and the count shows
        // whether reports stopped.
        manager.setMTCentralManagerListener(reports::add);
        new BeaconDevice("Beacon 1", "AA:BB:CC:00:00:01", 87, null).powerOn();
        new BeaconDevice("Beacon 2", "AA:BB:CC:00:00:02", 40, null).powerOn();
        // A device that advertises but is not a beacon; the map below shows it never enters the
        // list.
        new GattDevice("Not a beacon", "AA:BB:CC:00:00:03") {
        }.advertise();
        manager.startScan();
        assertTrue(manager.isScanning());
        idle(2);
        Map<String, Integer> seen = new TreeMap<>();
        // Only the newest report is read. The TreeMap sorts by MAC, so toString gives a fixed
        // order whatever order the reports list them in.
        for (MTPeripheral p : reports.get(reports.size() - 1)) {
            seen.put(p.mMTFrameHandler.getMac(), p.mMTFrameHandler.getBattery());
        }
        assertEquals("{AA:BB:CC:00:00:01=87, AA:BB:CC:00:00:02=40}", seen.toString());

        manager.stopScan();
        assertFalse(manager.isScanning());
        int count = reports.size();
        idle(2);
        // Two more seconds after stopScan add no report, so stopping ends the reporting as well as
        // the flag.
        assertEquals(count, reports.size());

        manager.clear();
        manager.startScan();
        // Read without idling, so startScan itself must have delivered report number count. It
        // holds one beacon rather than two, so clear emptied the list.
        assertEquals(1, reports.get(count).size());
    }

    /** Connects as the SDK's caller does, answering the password request with password. */
    MTPeripheral connect(String mac, String password) {
        events.clear();
        MTPeripheral peripheral = new MTPeripheral(mac);
        manager.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
                events.add(status);
                // The listener is non-null only when the SDK asks for a password; for other
                // statuses there is nothing to answer.
                if (passwordListener != null) {
                    passwordListener.getPassword(password);
                }
            }

            @Override
            public void onError(MTException e) {
                // Errors become "code message" strings, so the tests can look them up in events
                // next to the statuses.
                events.add(e.getCode() + " " + e.getMessage());
            }
        });
        // Twelve seconds cover every connection step and also a step that times out, so failures
        // are already recorded on return.
        idle(12);
        return peripheral;
    }

    @Test
    public void connectRunsEveryStepAndReadsInfosFramesAndTriggers() {
        BeaconDevice beacon = new BeaconDevice("Beacon", "AA:BB:CC:00:00:01", 87, "minew123");
        MTPeripheral peripheral = connect("AA:BB:CC:00:00:01", "minew123");
        MTConnectionHandler handler = peripheral.mMTConnectionHandler;
        // The exact order of steps; a missing, repeated or reordered status fails here.
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED, ConnectionStatus.READINGINFO,
                ConnectionStatus.DEVICEVALIDATING, ConnectionStatus.PASSWORDVALIDATING, ConnectionStatus.SYNCHRONIZINGTIME,
                ConnectionStatus.READINGCONNECTABLE, ConnectionStatus.READINGFEATURE, ConnectionStatus.READINGFRAMES,
                ConnectionStatus.READINGTRIGGERS, ConnectionStatus.READINGSENSORS, ConnectionStatus.COMPLETED), events);
        assertEquals("2.5.1", handler.systeminfos.get(Constants.firmware));
        assertEquals(beacon.info.get(Constants.MODLENUMBER_CHARACTER_UUID), handler.systeminfos.get(Constants.modlenumber));
        assertEquals("Beacon", handler.systeminfos.get(Constants.deviceName));
        List<String> frames = new ArrayList<>();
        for (MinewFrame f : handler.allFrames) {
            frames.add(f.getCurSlot() + " " + f.getFrameType() + " " + f.getAdvInterval() + " " + f.getAdvtxPower() + " " + f.getBroadcastRate());
        }
        // Each entry is slot, type, interval, tx power and rate. Only slot 0 holds a frame; slots
        // 1 to 5 read as FrameNone with zeros.
        assertEquals("[0 FrameDeviceInfo 1000 -59 1, 1 FrameNone 0 0 0, 2 FrameNone 0 0 0, 3 FrameNone 0 0 0, "
                + "4 FrameNone 0 0 0, 5 FrameNone 0 0 0]", frames.toString());
        assertEquals(Arrays.asList(TriggerType.BTN_DTAP_EVT), handler.mTConnectionFeature.supportTriggers);
        // One trigger per slot, all reporting no source.
        assertEquals(6, handler.triggers.size());
        for (Trigger t : handler.triggers) {
            assertEquals(TriggerType.TRIGGER_SRC_NONE, t.getTriggerType());
        }

        manager.disconnect(peripheral);
        idle(1);
        assertEquals(ConnectionStatus.DISCONNECTED, events.get(events.size() - 1));
        // The beacon's side of the link is gone as well, not just the SDK's status.
        assertFalse(beacon.isConnected());
    }

    @Test
    public void wrongPasswordFailedValidationAndASilentStepEachEndTheConnect() {
        new BeaconDevice("Beacon", "AA:BB:CC:00:00:01", 87, "secret");
        connect("AA:BB:CC:00:00:01", "minew123");
        // With a wrong password, the last event is error 62003 and the steps after the password
        // check never run.
        assertEquals("62003 Failed", events.get(events.size() - 1));
        assertFalse(events.contains(ConnectionStatus.SYNCHRONIZINGTIME));

        BeaconDevice forged = new BeaconDevice("Beacon", "AA:BB:CC:00:00:02", 87, "minew123");
        forged.failValidation = true;
        connect("AA:BB:CC:00:00:02", "minew123");
        // The device check fails the connection at once, without a timeout error and before the
        // password step.
        assertTrue(events.contains(ConnectionStatus.CONNECTFAILED));
        assertFalse(events.contains("600001 DeviceValidate Timeout"));
        assertFalse(events.contains(ConnectionStatus.PASSWORDVALIDATING));
        assertFalse(forged.isConnected());

        BeaconDevice silent = new BeaconDevice("Beacon", "AA:BB:CC:00:00:03", 87, "minew123");
        // The beacon leaves command 0x0A unanswered; the error text shows that this command is the
        // time sync.
        silent.silentCommand = 0x0A;
        connect("AA:BB:CC:00:00:03", "minew123");
        assertTrue(events.contains("600001 Synchronize Time Timeout"));
        assertFalse(events.contains(ConnectionStatus.READINGCONNECTABLE));
        // After the timeout, the link to the beacon is closed.
        assertFalse(silent.isConnected());

        // A beacon that drops the link at the time sync: no timeout of that step follows.
        new BeaconDevice("Beacon", "AA:BB:CC:00:00:04", 87, null) {
            @Override
            protected byte[] answer(int cmd, byte[] in) {
                if (cmd == 0x0A) {
                    dropLink();
                    return null;
                }
                return super.answer(cmd, in);
            }
        };
        // This beacon has no password, so null is never sent.
        connect("AA:BB:CC:00:00:04", null);
        // The drop surfaces as DISCONNECTED, even though twelve seconds pass, longer than the
        // step's timeout.
        assertEquals(ConnectionStatus.DISCONNECTED, events.get(events.size() - 1));
    }

    @Test
    public void triggerTypesInTwoBytesAreReadWithTheirTopBits() {
        new BeaconDevice("Beacon", "AA:BB:CC:00:00:01", 87, null) {
            @Override
            protected byte[] answer(int cmd, byte[] in) {
                // Types 9 and 15 in the high byte (bits 1 and 7), type 0 in the low one.
                return cmd == 0x1C ? new byte[]{(byte) 0x82, 0x01} : super.answer(cmd, in);
            }
        };
        MTPeripheral peripheral = connect("AA:BB:CC:00:00:01", null);
        // The list follows the reply's byte order: the first byte's bits from low to high give 9
        // and then 15, then the second byte gives 0.
        assertEquals(Arrays.asList(TriggerType.BTN_DTAP_EVT, TriggerType.TVOC_ABOVE_ALARM, TriggerType.MOTION_DETECT),
                peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers);
    }
}
