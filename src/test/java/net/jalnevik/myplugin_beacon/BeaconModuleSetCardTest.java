/*
 * Drives BeaconModule.setCardByMac against BeaconDevice objects that answer device commands,
 * advances the main looper's clock by hand, and reads back the code and message pairs sent to JS.
 * Until the target MAC is seen the module keeps sending "not found". Once it is found, the module
 * connects, checks the password, writes two iBeacon slots and a button trigger, then disconnects.
 * A refused command or a wrong password ends with code 500 and a disconnect.
 */
package net.jalnevik.myplugin_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.BeaconDevice;
import standins.BeaconSdkHost;

@RunWith(RobolectricTestRunner.class)
public class BeaconModuleSetCardTest {

    private final List<Object> events = new ArrayList<>();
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
    private final BeaconModule module = new BeaconModule();

    /**
     * The module gets the Activity, not the Application, as its instance context. The SDK host is
     * prepared on that activity's application.
     */
    private void host() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeaconSdkHost.prepare(activity.getApplication());
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /** The codes and messages JS got from setCardByMac(mac, …) within 10 s. */
    private List<String> setCard(String mac) {
        events.clear();
        module.setCardByMac(mac, 4660, 22136, callback);
        // idleFor moves Robolectric's clock on 10 s and runs everything that falls due, so
        // setCardByMac's posted and delayed steps finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<String> codes = new ArrayList<>();
        for (Object e : events) {
            // Plain strings such as "not found" are skipped; only JSON progress objects become
            // "code message" lines.
            if (e instanceof JSONObject) {
                codes.add(((JSONObject) e).getString("code") + " " + ((JSONObject) e).getString("message"));
            }
        }
        return codes;
    }

    @Test
    public void setCardByMacReportsNotFoundUntilItsBeaconIsSeenThenWritesBothSlotsAndTheTrigger() throws Exception {
        host();
        BeaconDevice beacon = new BeaconDevice("Beacon", "AA:BB:CC:DD:EE:01", 87, "minew123");
        beacon.powerOn();

        // No beacon has this MAC, so within 3 s of looper time the module sends "not found" more
        // than twice and never connects to the beacon that is present.
        module.setCardByMac("AA:BB:CC:DD:EE:99", 4660, 22136, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(events.stream().filter("not found"::equals).count() > 2);
        assertFalse(beacon.isConnected());

        // The lower-case MAC still matches the upper-case one. Progress runs through codes 1
        // (carrying the 87 given to BeaconDevice), 100, 190, 195, 196 and 200.
        assertEquals(Arrays.asList("1 电量：87%", "100 验证密码...", "190 正在写入通道1...", "195 通道1设置成功",
                "196 正在写入通道2...", "200 iBeacon通道设置成功"), setCard("aa:bb:cc:dd:ee:01"));
        assertFalse(beacon.isConnected());

        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            IBeaconFrame frame = new IBeaconFrame();
            // beacon.slots holds each written slot in the four-array form updateConnectionValue
            // reads, so the frame can parse it directly.
            frame.updateConnectionValue(beacon.slots[slot]);
            slots.add(frame.getUuid() + " " + frame.getMajor() + " " + frame.getMinor() + " " + frame.getAdvInterval());
        }
        // Slot 0 gets the first UUID at interval 900 and slot 1 the second UUID at 1000, both with
        // major 4660 and minor 22136 as passed to setCard.
        assertEquals("[E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 4660 22136 900, "
                + "10101010-1010-1010-1010-101010101010 4660 22136 1000]", slots.toString());
        // Trigger entry 1 holds the double-tap type at byte 1 and 10000 as a four-byte int at
        // bytes 2 to 5.
        assertEquals(TriggerType.BTN_DTAP_EVT.getValue(), beacon.triggers[1][1]);
        assertEquals(10000, Tools.bytesToInt(Arrays.copyOfRange(beacon.triggers[1], 2, 6)));
    }

    @Test
    public void aRefusedWriteOrAWrongPasswordEndsTheSetupWithCode500AndADisconnect() throws Exception {
        host();
        List<BeaconDevice> beacons = new ArrayList<>();
        // Each of the first two devices answers one chosen command with the single byte 1 and
        // every other command normally.
        for (int refused : new int[]{0x17, Constants.SET_CONNECTABLE[2]}) {
            // The MAC suffix is the list size, so these two devices end in 00 and 01.
            beacons.add(new BeaconDevice("Beacon", "AA:BB:CC:DD:EE:0" + beacons.size(), 87, "minew123") {
                @Override
                protected byte[] answer(int cmd, byte[] in) {
                    return cmd == refused ? new byte[]{1} : super.answer(cmd, in);
                }
            });
        }
        // This device keeps a password that differs from the one the module sends, so verification
        // fails.
        beacons.add(new BeaconDevice("Beacon", "AA:BB:CC:DD:EE:02", 87, "another"));
        beacons.forEach(BeaconDevice::powerOn);

        // The trigger refused, then slot 0 refused, then the password.
        assertEquals(Arrays.asList("1 电量：87%", "100 验证密码...", "190 正在写入通道1...", "195 通道1设置成功",
                "196 正在写入通道2...", "500 SOS设置失败: Failed"), setCard("AA:BB:CC:DD:EE:00"));
        assertEquals(Arrays.asList("1 电量：87%", "100 验证密码...", "190 正在写入通道1...", "500 设置失败: Failed"),
                setCard("AA:BB:CC:DD:EE:01"));
        // A wrong password fails right after code 100, before any slot is written.
        assertEquals(Arrays.asList("1 电量：87%", "100 验证密码...", "500 ERROR:Failed"), setCard("AA:BB:CC:DD:EE:02"));
        for (BeaconDevice b : beacons) {
            assertFalse(b.isConnected());
        }
    }
}
