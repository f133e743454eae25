// The start for BeaconModule. It plays uni-app's part (creates the module, hands it a page instance,
// calls it with a callback that prints every event) and Android's part, with device stand-ins powered on.
// scanBeacon: on a Robolectric application, Android's part in standins.AltBeaconHost, two iBeacon
// stand-ins; only the first has the uuid asked for. Run:
//   mvn -B -q test -Dtest=BeaconModuleExample#scanBeacon -Dsurefire.failIfNoSpecifiedTests=false
// setCardByMac: on an Activity, Bluetooth on and ConnectService bound when the SDK binds it, a beacon
// stand-in (standins.BeaconDevice); then it prints what the beacon holds in slots 0 and 1 and its
// triggers. Run:
//   mvn -B -q test -Dtest=BeaconModuleExample#setCardByMac -Dsurefire.failIfNoSpecifiedTests=false
package net.jalnevik.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalnevik.myplugin_beacon.BeaconModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.AltBeaconHost;
import standins.BeaconDevice;
import standins.BeaconSdkHost;
import standins.IBeaconAdvertiser;

/**
 * Robolectric runs each test in a plain JVM, with its shadows standing behind the Android classes
 * the modules use: Bluetooth, Looper and Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconModuleExample {
    /**
     * JUnit makes a new instance for each test method, so each test gets the Robolectric
     * application of its own run; scanBeacon hands it both to AltBeaconHost and to the page
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scanBeacon() throws Exception {
        // Called before the module exists, so everything the module does afterwards runs on the
        // prepared application.
        AltBeaconHost.prepare(app);
        BeaconModule module = new BeaconModule();
        // The page instance is set directly on the module's field before any call, as the runtime
        // would do before calling a module method.
        module.mUniSDKInstance = new UniSDKInstance(app);
        // Every delivered event is kept here as well as printed; runScanJobUntil polls its size to
        // decide when to return.
        List<Object> events = new ArrayList<>();
        // The uuid is asked for in lowercase while Beacon 1 advertises it in uppercase, so Beacon
        // 1 matches only because the comparison ignores case.
        module.scanBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Both delivery kinds go through one path, so one-off and kept-alive events are
                // printed and counted alike.
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(data);
                events.add(data);
            }
        });
        // The advertisers are powered on after scanBeacon is called, so they appear while the scan
        // is already set up.
        new IBeaconAdvertiser("AA:BB:CC:00:00:01", "Beacon 1", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59).powerOn();
        // Its uuid differs from the one asked for, so it must never show up in a ranging report.
        new IBeaconAdvertiser("AA:BB:CC:00:00:02", "Beacon 2", "10101010-1010-1010-1010-101010101010", 3, 4, -59).powerOn();
        // Until the first ranging report; the scan job then runs on, as on a phone, until the process ends.
        AltBeaconHost.runScanJobUntil(app, () -> events.size() > 1);
    }

    @Test
    public void setCardByMac() throws Exception {
        // setup() takes the Activity through create, start and resume, so the module gets a
        // running Activity as its context, as it would on a real page.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeaconSdkHost.prepare(activity.getApplication());
        BeaconDevice beacon = new BeaconDevice("Beacon", "AA:BB:CC:DD:EE:01", 87, "minew123");
        beacon.powerOn();

        BeaconModule module = new BeaconModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // -Dmac=… asks for another beacon: one that no beacon has keeps printing "not found".
        module.setCardByMac(System.getProperty("mac", "AA:BB:CC:DD:EE:01"), 4660, 22136, new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(data);
            }
        });
        // Advances the main looper's clock by ten seconds and runs everything posted in that span,
        // delayed tasks included, so the module's connection and writes are done before the slots
        // are read below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        for (int slot = 0; slot < 2; slot++) {
            // Entry 3 of a slot holds the slot data whose first byte names the frame kind; an
            // empty or unset entry prints FrameUnknown.
            FrameType type = FrameUtils.getConnectedFrameType(beacon.slots[slot][3]);
            System.out.print("beacon slot " + slot + ": " + type);
            // Only iBeacon slots are decoded further; other kinds print just their FrameType.
            if (type == FrameType.FrameiBeacon) {
                IBeaconFrame frame = new IBeaconFrame();
                frame.updateConnectionValue(beacon.slots[slot]);
                System.out.print(" " + frame.getUuid() + " major " + frame.getMajor() + " minor " + frame.getMinor());
            }
            System.out.println();
        }
        // Each trigger is laid out as [slot, trigger type, 4-byte big-endian value...]; bytes 2 to
        // 5 are read with Tools.bytesToInt.
        for (byte[] t : beacon.triggers) {
            for (TriggerType type : TriggerType.values()) {
                // The enum value is cast to byte because t[1] is signed, so a value above 127 can
                // still match; a type byte that matches no TriggerType prints nothing.
                if ((byte) type.getValue() == t[1]) {
                    System.out.println("beacon trigger slot " + t[0] + ": " + type + " " + Tools.bytesToInt(Arrays.copyOfRange(t, 2, 6)));
                }
            }
        }
    }
}
