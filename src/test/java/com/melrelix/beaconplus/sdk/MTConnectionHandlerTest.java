/*
 * Exercises a connected MTConnectionHandler against a BeaconDevice whose stored state (slots,
 * connectable bytes, triggers, password, sensor values) the tests read directly after each call.
 * The handler comes from a full connection made through MTCentralManagerTest, whose setUp must run
 * first. results collects each callback's outcome in order: "ok", or the error code as a long.
 * After each call the looper is idled long enough for the write and its reply. Results that arrive
 * only between 4.9 and 5 s show where a call times out with 62008.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.model.AccModel;
import com.melrelix.beaconplus.sdk.model.SensorSterilizationModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;
import com.melrelix.beaconplus.sdk.model.paramemodel.AccParamsModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.BeaconDevice;

/** The calls of a connected beacon (slot frames, triggers, device admin, sensor settings), on a connection made as ConnectService makes it. */
@RunWith(RobolectricTestRunner.class)
public class MTConnectionHandlerTest {
    private static final String MAC = "AA:BB:CC:00:00:01";
    /**
     * Used as a helper, not run as a test: its setUp starts the manager, and its connect() and
     * events provide the connection and its trace.
     */
    private final MTCentralManagerTest sdk = new MTCentralManagerTest();
    private final List<Object> results = new ArrayList<>();
    /**
     * getCode() yields a long, which is why the expected lists compare against values such as
     * 62009L.
     */
    private final MTCOperationCallback done = (ok, e) -> results.add(ok ? "ok" : e.getCode());
    private MTPeripheral peripheral;

    @Before
    public void setUp() throws Exception {
        sdk.setUp();
    }

    /**
     * Fails at once unless the connection reached COMPLETED, so no test starts half-connected.
     */
    private MTConnectionHandler connect(String password) {
        peripheral = sdk.connect(MAC, password);
        assertEquals(ConnectionStatus.COMPLETED, sdk.events.get(sdk.events.size() - 1));
        return peripheral.mMTConnectionHandler;
    }

    /**
     * Milliseconds here, where MTCentralManagerTest idles in seconds.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The interval 900 + major tells frames apart: major 1 gives 901, which is read back from slot
     * 1 below.
     */
    private static IBeaconFrame beacon(IBeaconFrame f, int major) {
        f.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        f.setMajor(major);
        f.setMinor(7);
        f.setAdvInterval(900 + major);
        f.setAdvtxPower(-59);
        return f;
    }

    @Test
    public void slotFramesOfEveryKindConnectableAndBroadcastBitmapReachTheBeacon() {
        BeaconDevice device = new BeaconDevice("Beacon", MAC, 87, null);
        MTConnectionHandler h = connect(null);
        UidFrame uid = new UidFrame();
        uid.setNamespaceId("00112233445566778899");
        uid.setInstanceId("aabbccddeeff");
        UrlFrame url = new UrlFrame();
        url.setUrlString("https://www.example.com/");
        MinewFrame none = new MinewFrame();
        none.setFrameType(FrameType.FrameNone);
        MinewFrame[] frames = {beacon(new IBeaconFrame(), 1), beacon(new AltBeaconFrame(), 2), new LineBeaconFrame(), uid,
                url, new VibrationFrame(), new DeviceInfoFrame(), none};
        // Pairs with frames by index. Slots 3 and 4 are written twice, so the vibration frame
        // replaces the line beacon in slot 3 and the FrameNone frame replaces the UID in slot 4.
        int[] slots = {1, 2, 3, 4, 5, 3, 0, 4};
        List<FrameType> stored = new ArrayList<>();
        for (int i = 0; i < frames.length; i++) {
            h.writeSlotFrame(frames[i], slots[i], done);
            idle(1000);
            // Byte 3 of the stored slot decodes to the frame type. It is read right after each
            // write, before a later write to the same slot replaces it.
            stored.add(FrameUtils.getConnectedFrameType(device.slots[slots[i]][3]));
            // Index 3 is the UID write to slot 4, checked before index 7 overwrites that slot.
            if (i == 3) {
                UidFrame back = new UidFrame();
                back.updateConnectionValue(device.slots[4]);
                assertEquals("aabbccddeeff", back.getInstanceId());
            }
        }
        assertEquals(Arrays.asList(FrameType.FrameiBeacon, FrameType.FrameAltBeacon, FrameType.FrameLineBeacon,
                FrameType.FrameUID, FrameType.FrameURL, FrameType.FrameVibration, FrameType.FrameDeviceInfo,
                FrameType.FrameUnknown), stored);
        IBeaconFrame back = new IBeaconFrame();
        back.updateConnectionValue(device.slots[1]);
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 1 7 901 -59", back.getUuid() + " " + back.getMajor() + " "
                + back.getMinor() + " " + back.getAdvInterval() + " " + back.getAdvtxPower());
        // Slot 1 has the shortest interval: connectable and broadcasting; the others only broadcast.
        assertArrayEquals(new byte[]{0, 0x0A, 1, 6, 2, 0x0A, 3, 0x0A, 4, 0x0A, 5, 0x0A}, device.connectable);

        h.updateConnectable(Connectable.CONNECTABLE_NO, done);
        idle(1000);
        // After CONNECTABLE_NO, slot 1's byte matches the broadcast-only value of the other slots.
        assertEquals(0x0A, device.connectable[3]);
        h.setBroadcastRate(h.calculateBroadCastRate(4, 0), done);
        idle(1000);
        // Bits 0 to 5 stand for slots 0 to 5. 0b101111 has only bit 4 clear, so slot 4 stops
        // broadcasting and the rest keep on.
        assertEquals(0b101111, device.broadcastRate);
        // Eight slot writes, then the connectable and broadcast-rate calls.
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok", "ok", "ok", "ok", "ok", "ok"), results);
    }

    @Test
    public void triggerIsStoredForItsSlot() {
        BeaconDevice device = new BeaconDevice("Beacon", MAC, 87, null);
        MTConnectionHandler h = connect(null);
        Trigger t = new Trigger();
        t.setCurSlot(1);
        t.setTriggerType(TriggerType.BTN_DTAP_EVT);
        t.setCondition(3000);
        t.setAdvInterval(1000);
        t.setRadioTxpower(-4);
        h.setTriggerCondition(t, (ok, e) -> results.add(ok + " " + e));
        idle(1000);
        // On success the callback gets a null error, hence "true null".
        assertEquals(Arrays.asList("true null"), results);
        // [slot, type, condition (4), interval (little-endian 2), radio power, 1: advertise only when triggered]
        assertArrayEquals(new byte[]{1, 9, 0, 0, 0x0B, (byte) 0xB8, (byte) 0xE8, 3, -4, 1}, device.triggers[1]);
    }

    @Test
    public void passwordNameResetAndPowerOffChangeTheBeacon() {
        BeaconDevice device = new BeaconDevice("Beacon", MAC, 87, "minew123");
        MTConnectionHandler h = connect("minew123");
        h.modifyPassword("newpass1", done);
        // Both calls are queued before idling, and both complete in order within the same second.
        h.modifyDeviceName("Desk".getBytes(), done);
        idle(1000);
        // The name is fetched again from the beacon, so systeminfos shows what it now stores.
        h.queryDeviceName();
        idle(1000);
        assertEquals("Desk", h.systeminfos.get(Constants.deviceName));
        assertEquals("newpass1", device.password);
        h.powerOff(done);
        idle(1000);
        assertFalse(device.isConnected());
        // Power-off drops the link, and the connection listener hears DISCONNECTED.
        assertEquals(ConnectionStatus.DISCONNECTED, sdk.events.get(sdk.events.size() - 1));

        h = connect("newpass1");
        // The new password is accepted on reconnect, and the handler reports the beacon as
        // password-protected.
        assertEquals(PasswordState.PASSWORD_REQUIRE, h.getPasswordState());
        h.removePassword(done);
        idle(1000);
        assertNull(device.password);
        // Disconnects first, so the next connect starts from a closed link.
        sdk.manager.disconnect(peripheral);
        idle(1000);

        h = connect(null);
        assertFalse(sdk.events.contains(ConnectionStatus.PASSWORDVALIDATING));
        // With no password set, the password step is skipped and the state reads PASSWORD_NO.
        assertEquals(PasswordState.PASSWORD_NO, h.getPasswordState());
        h.setPasswordState(PasswordState.PASSWORD_REQUIRE);
        assertEquals(PasswordState.PASSWORD_REQUIRE, h.getPasswordState());
        h.writeSlotFrame(new VibrationFrame(), 2, done);
        // Queued right after the slot write. The reset restores the beacon's default name and
        // password and clears slot 2, which the checks below confirm.
        h.resetFactorySetting(done);
        idle(1000);
        h.queryDeviceName();
        idle(1000);
        assertEquals("Beacon", h.systeminfos.get(Constants.deviceName));
        assertEquals("minew123", device.password);
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(device.slots[2][3]));
        // modifyPassword, modifyDeviceName, powerOff, removePassword, the slot write and the reset
        // each report success.
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok", "ok"), results);
    }

    @Test
    public void sensorSettingsAreSetAndReadBack() {
        BeaconDevice device = new BeaconDevice("Beacon", MAC, 87, null);
        device.sensors.startTemp = 121;
        device.sensors.endTemp = 134;
        // Each record holds time, temperature and count, in that order, as the history reports
        // below show.
        device.sensors.records.add(new int[]{1700000000, 121, 1});
        device.sensors.records.add(new int[]{1700003600, 134, 2});
        MTConnectionHandler h = connect(null);
        MTSensorOperateCallback report = results::add;
        h.setVibrationSensitivity(new byte[]{3}, done);
        h.setVibrationsensorStatus(new byte[]{1}, done);
        h.setAccValue(done, 4, 500, 1000);
        // Three windows, each given as start, end and on/off switch.
        h.setAlarmTime("08:30", "17:45", 1, "12:00", "13:00", 0, "20:00", "21:30", 1, done);
        h.setHighTemperatureSterilization(done, 121, 900);
        // All five settings are queued and then complete one after another within a single second.
        idle(1000);
        assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok"), results);
        assertEquals("3 1 4 500 1000 121 900", device.sensors.vibrationSensitivity + " " + device.sensors.vibrationStatus
                + " " + device.sensors.accOdr + " " + device.sensors.accThreshold + " " + device.sensors.accDuration
                + " " + device.sensors.sterilizationTemp + " " + device.sensors.sterilizationTime);

        results.clear();
        h.inquireVibrationSensitivity(report);
        idle(1000);
        h.inquireVibrationsensorStatus(report);
        idle(1000);
        h.inquireAccValue(report);
        idle(1000);
        // Reports one SensorTimeModel per window, numbered 1 to 3 by getTimeInterval.
        h.inquireAlarmTime(report);
        idle(1000);
        h.inquireSterilizationValue(report);
        idle(1000);
        h.readHighTempSterilizationHistory(new byte[]{0, 5}, report);
        idle(1000);
        h.cleanHighTempSterilizationHistory(report);
        // Six seconds, past the 5 s call timeout, so the cleaning's report has surely arrived.
        idle(6000);
        List<String> read = new ArrayList<>();
        for (Object r : results) {
            if (r instanceof VibrationSensorModel) {
                read.add("sensitivity " + ((VibrationSensorModel) r).getVibrationState());
            } else if (r instanceof VibrationStatusModel) {
                read.add("status " + ((VibrationStatusModel) r).getVibrationStatus());
            } else if (r instanceof AccModel) {
                AccModel a = (AccModel) r;
                read.add("acc " + a.getOdr() + " " + a.getWakeupThreshold() + " " + a.getWakeupDuration());
            } else if (r instanceof SensorTimeModel) {
                SensorTimeModel t = (SensorTimeModel) r;
                read.add("alarm" + t.getTimeInterval() + " " + t.getTimeSwitch() + " " + t.getStartHour() + ":"
                        + t.getStartMinute() + "-" + t.getEndHour() + ":" + t.getEndMinute());
            } else {
                SensorSterilizationModel s = (SensorSterilizationModel) r;
                read.add("sterilization " + s.isSuccess() + " " + s.getStartTemp() + " " + s.getEndTemp() + " "
                        + s.getTime() + " " + s.getSterilizationTemp() + " " + s.getSterilizationCount());
            }
        }
        // Minutes print without padding ("12:0"). The sterilization value carries the start and
        // end temperatures, and each history record arrives as its own report of time, temperature
        // and count.
        assertEquals(Arrays.asList("sensitivity 3", "status 1", "acc 4 500 1000", "alarm1 1 8:30-17:45",
                "alarm2 0 12:0-13:0", "alarm3 1 20:0-21:30", "sterilization true 121 134 0 0 0",
                "sterilization true 0 0 1700000000 121 1", "sterilization true 0 0 1700003600 134 2",
                "sterilization true 0 0 0 0 0"), read);
        assertTrue(device.sensors.records.isEmpty());
    }

    @Test
    public void slotWritesOfInvalidDataOrOfASensorKindUsedInAnotherSlotAreRefused() {
        BeaconDevice device = new BeaconDevice("Beacon", MAC, 87, null);
        MTConnectionHandler h = connect(null);
        IBeaconFrame invalid = beacon(new IBeaconFrame(), 1);
        // A UUID without dashes fails validation with 62009 before anything is written, so slot 1
        // stays empty.
        invalid.setUuid("E2C56DB5DFFB48D2B060D0F5A71096E0");
        h.writeSlotFrame(invalid, 1, done);
        h.writeSlotFrame(new VibrationFrame(), 2, done);
        idle(1000);
        // Slot 2 already holds a vibration frame, so a second one in slot 3 is refused with 62009.
        h.writeSlotFrame(new VibrationFrame(), 3, done);
        idle(1000);
        assertEquals(Arrays.asList(62009L, "ok", 62009L), results);
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(device.slots[1][3]));
        assertEquals(FrameType.FrameUnknown, FrameUtils.getConnectedFrameType(device.slots[3][3]));
    }

    @Test
    public void broadcastBitmapCountsTheEditedSlotByItsNewTypeAndAccRangesSpan127Samples() {
        // Built without a connection: the broadcast bitmap and the accelerometer table read only
        // allFrames and fixed data.
        MTConnectionHandler h = new MTConnectionHandler();
        for (int slot = 0; slot < 3; slot++) {
            MinewFrame f = new MinewFrame();
            f.setCurSlot(slot);
            f.setBroadcastRate(slot == 1 ? 0 : 1);
            h.allFrames.add(f);
        }
        // The edited slot counts with its new rate. Slot 1 set to 1 gives 0b111. Slot 2 set to 0,
        // with slot 1 still 0, leaves only slot 0: 0b001.
        assertEquals(0b111, h.calculateBroadCastRate(1, 1));
        assertEquals(0b001, h.calculateBroadCastRate(2, 0));

        List<AccParamsModel> acc = h.getSetAccParamsValue();
        assertEquals(9, acc.size());
        for (int tag = 0; tag < acc.size(); tag++) {
            AccParamsModel m = acc.get(tag);
            int hz = Integer.parseInt(m.getOrdsValues().first.replace("Hz", ""));
            assertEquals(tag, (int) m.getOrdsValues().second);
            // The longest wakeup duration is 127 samples at that rate in milliseconds, 127000 /
            // hz; for example, 100 Hz gives 1270.
            assertArrayEquals(m.getOrdsValues().first, new int[]{0, 127000 / hz}, m.getWakeupDurationValues());
            assertArrayEquals(new int[]{0, 2000}, m.getWakeupTimeValues());
        }
    }

    @Test
    public void forbiddenRefusedAndUnansweredCallsFail() {
        // One-element arrays let the tests change, while they run, which command the beacon
        // refuses and how late it answers.
        int[] refused = {-1}, lateMillis = {0};
        BeaconDevice device = new BeaconDevice("Beacon", MAC, 87, null) {
            @Override
            protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
                if (lateMillis[0] > 0) {
                    // Delays handling the write on the looper, so the reply comes lateMillis after
                    // the request.
                    main.postDelayed(() -> super.onWrite(c, value), lateMillis[0]);
                } else {
                    super.onWrite(c, value);
                }
            }

            @Override
            protected byte[] answer(int cmd, byte[] in) {
                // For the refused command the beacon answers {1}, which the handler reports as
                // 62009.
                return cmd == refused[0] ? new byte[]{1} : super.answer(cmd, in);
            }
        };
        // With this model number, powerOff throws UnsupportedOperationException instead of sending
        // a command.
        device.info.put(Constants.MODLENUMBER_CHARACTER_UUID, "Beacon Plus-BL");
        MTConnectionHandler h = connect(null);
        assertThrows(UnsupportedOperationException.class, () -> h.powerOff(done));
        // Longer than the 11 bytes of a name the beacon reports.
        h.modifyDeviceName("Meeting room".getBytes(), done);
        idle(1000);
        // The vibration-sensitivity command goes unanswered. No result exists at 4.9 s, and 62008
        // follows by 5 s, while the link stays up.
        device.silentCommand = 0x36;
        h.setVibrationSensitivity(new byte[]{2}, done);
        idle(4900);
        assertEquals(Arrays.asList(62009L), results);
        idle(100);
        assertEquals(Arrays.asList(62009L, 62008L), results);
        assertTrue(device.isConnected());
        h.queryDeviceName();
        idle(1000);
        // The too-long name was never stored.
        assertEquals("Beacon", h.systeminfos.get(Constants.deviceName));

        // A trigger or the first of the alarm times that the beacon refuses fails.
        device.silentCommand = -1;
        results.clear();
        Trigger t = new Trigger();
        t.setCurSlot(1);
        t.setTriggerType(TriggerType.BTN_DTAP_EVT);
        refused[0] = 0x17;
        // setTriggerCondition takes its own callback type, so done is adapted to it through
        // onOperation.
        h.setTriggerCondition(t, done::onOperation);
        idle(1000);
        // Refusing only the first alarm command ends the whole call with one 62009.
        refused[0] = 0x3B;
        h.setAlarmTime("08:30", "17:45", 1, "12:00", "13:00", 0, "20:00", "21:30", 1, done);
        idle(1000);
        refused[0] = -1;
        // A reply that comes after its timeout is dropped.
        lateMillis[0] = 6000;
        h.setVibrationSensitivity(new byte[]{2}, done);
        idle(7000);
        lateMillis[0] = 0;
        // A write the stack refuses fails on its timeout and holds up no later one.
        shadowOf(h.getGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        h.setVibrationSensitivity(new byte[]{2}, done);
        // The stack's refused write yields 62008 when the call times out. The next write below
        // still succeeds.
        idle(5000);
        shadowOf(h.getGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        h.setVibrationSensitivity(new byte[]{2}, done);
        idle(1000);
        assertEquals(Arrays.asList(62009L, 62009L, 62008L, 62008L, "ok"), results);
    }
}
