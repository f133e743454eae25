// The start for BeaconModule. It plays uni-app's part (creates the module, hands it a page instance
// on an Activity, calls it with a callback that prints every event) and Android's part (Bluetooth on,
// ConnectService bound when the SDK binds it), with a beacon stand-in
// (standins.BeaconDevice) powered on; then it prints what the beacon holds in slots 0 and 1 and its
// triggers. Run:
//   mvn -B -q test -Dtest=BeaconModuleExample#setCardByMac -Dsurefire.failIfNoSpecifiedTests=false
package net.jalnevik.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.ConnectService;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import net.jalnevik.myplugin_beacon.BeaconModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.BeaconDevice;

@RunWith(RobolectricTestRunner.class)
public class BeaconModuleExample {

    @Test
    public void setCardByMac() throws Exception {
        // A phone starts the app in a new process; Robolectric runs every test in one JVM, so the
        // SDK's singletons from earlier tests go first.
        for (Class<?> c : new Class<?>[]{com.melrelix.beaconplus.sdk.MTCentralManager.class, BaseBleManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ConnectService service = Robolectric.setupService(ConnectService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ConnectService.class), service.onBind(new Intent(activity, ConnectService.class)));
        BeaconDevice beacon = new BeaconDevice("Beacon", "AA:BB:CC:DD:EE:01", 87, "minew123");
        beacon.powerOn();

        BeaconModule module = new BeaconModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.setCardByMac("AA:BB:CC:DD:EE:01", 4660, 22136, new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(data);
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        for (int slot = 0; slot < 2; slot++) {
            IBeaconFrame frame = new IBeaconFrame();
            frame.updateConnectionValue(beacon.slots[slot]);
            System.out.println("beacon slot " + slot + ": " + FrameUtils.getConnectedFrameType(beacon.slots[slot][3]) + " "
                    + frame.getUuid() + " major " + frame.getMajor() + " minor " + frame.getMinor());
        }
        for (byte[] t : beacon.triggers) {
            for (TriggerType type : TriggerType.values()) {
                if ((byte) type.getValue() == t[1]) {
                    System.out.println("beacon trigger slot " + t[0] + ": " + type + " " + Tools.bytesToInt(Arrays.copyOfRange(t, 2, 6)));
                }
            }
        }
    }
}
