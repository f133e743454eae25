// The start for BeaconModule. It plays uni-app's part (creates the module, hands it a page instance
// on a Robolectric application, calls it with a callback that prints every event) and Android's part
// (standins.AltBeaconHost), with two iBeacon stand-ins powered on; only the first has the uuid asked for.
// Run:
//   mvn -B -q test -Dtest=BeaconModuleExample#scanBeacon -Dsurefire.failIfNoSpecifiedTests=false
package net.jalnevik.examples;

import android.app.Application;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

import net.jalnevik.myplugin_beacon.BeaconModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.AltBeaconHost;
import standins.IBeaconAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class BeaconModuleExample {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scanBeacon() throws Exception {
        AltBeaconHost.prepare(app);
        BeaconModule module = new BeaconModule();
        module.mUniSDKInstance = new UniSDKInstance(app);
        List<Object> events = new ArrayList<>();
        module.scanBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(data);
                events.add(data);
            }
        });
        new IBeaconAdvertiser("AA:BB:CC:00:00:01", "Beacon 1", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2, -59).powerOn();
        new IBeaconAdvertiser("AA:BB:CC:00:00:02", "Beacon 2", "10101010-1010-1010-1010-101010101010", 3, 4, -59).powerOn();
        // Until the first ranging report; the scan job then runs on, as on a phone, until the process ends.
        AltBeaconHost.runScanJobUntil(app, () -> events.size() > 1);
    }
}
