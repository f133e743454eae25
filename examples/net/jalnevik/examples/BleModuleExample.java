// The start of myplugin_ble: plays the uni-app runtime's part for BleModule (creates the module, hands
// it a page instance, calls startScan/stopScan with a callback that prints every event) while a
// thermometer and a blood-pressure monitor stand-in are powered on. Run:
//   mvn -B test -Dtest=BleModuleExample -Dsurefire.failIfNoSpecifiedTests=false
package net.jalnevik.examples;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;

import net.jalnevik.myplugin_ble.BleModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.BloodPressureMonitor;
import standins.Thermometer;

/**
 * Robolectric's shadows back the BluetoothManager, its adapter and the main Looper that the module
 * uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleExample {
    @Test
    public void run() {
        BleModule module = new BleModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // One callback serves both delivery kinds, so every event, one-off or kept alive, is
        // printed in order.
        UniJSCallback print = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(data);
            }
        };

        module.startScan(print); // Bluetooth is off
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .setEnabled(true); // the user turns it on
        // Called a second time because the first call ran while the adapter was off.
        module.startScan(print);

        new Thermometer("A4:C1:38:00:00:01", 36.8).advertise();
        new BloodPressureMonitor("A4:C1:38:00:00:02", 128, 84, 70).advertise();
        // Advances the main looper by three seconds and runs the work posted in that span, so the
        // advertisements are handled and printed before stopScan.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        System.out.println("-- stopScan");
        module.stopScan();
        // Runs whatever stopScan posted, so its last events are printed before the test ends.
        shadowOf(getMainLooper()).idle();
    }
}
