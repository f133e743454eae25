package net.jalnevik.myplugin_beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.melrelix.beaconplus.sdk.Utils.Tools;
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

    @Test
    public void setCardByMacReportsNotFoundUntilItsBeaconIsSeenThenWritesBothSlotsAndTheTrigger() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeaconSdkHost.prepare(activity.getApplication());
        BeaconDevice beacon = new BeaconDevice("Beacon", "AA:BB:CC:DD:EE:01", 87, "minew123");
        beacon.powerOn();
        BeaconModule module = new BeaconModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        List<Object> events = new ArrayList<>();
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                events.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add(data);
            }
        };

        module.setCardByMac("AA:BB:CC:DD:EE:99", 4660, 22136, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(events.stream().filter("not found"::equals).count() > 2);
        assertFalse(beacon.isConnected());

        events.clear();
        module.setCardByMac("aa:bb:cc:dd:ee:01", 4660, 22136, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        List<String> codes = new ArrayList<>();
        for (Object e : events) {
            if (e instanceof JSONObject) {
                codes.add(((JSONObject) e).getString("code") + " " + ((JSONObject) e).getString("message"));
            }
        }
        assertEquals(Arrays.asList("1 电量：87%", "100 验证密码...", "190 正在写入通道1...", "195 通道1设置成功",
                "196 正在写入通道2...", "200 iBeacon通道设置成功"), codes);
        assertFalse(beacon.isConnected());

        List<String> slots = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            IBeaconFrame frame = new IBeaconFrame();
            frame.updateConnectionValue(beacon.slots[slot]);
            slots.add(frame.getUuid() + " " + frame.getMajor() + " " + frame.getMinor() + " " + frame.getAdvInterval());
        }
        assertEquals("[E2C56DB5-DFFB-48D2-B060-D0F5A71096E0 4660 22136 900, "
                + "10101010-1010-1010-1010-101010101010 4660 22136 1000]", slots.toString());
        assertEquals(TriggerType.BTN_DTAP_EVT.getValue(), beacon.triggers[1][1]);
        assertEquals(10000, Tools.bytesToInt(Arrays.copyOfRange(beacon.triggers[1], 2, 6)));
    }
}
