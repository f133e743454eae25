// Stand-in for Android's part when an app uses the beacon SDK: a fresh app process (the SDK's
// singletons start empty), the Bluetooth adapter on, and ConnectService created and handed to the
// app when the SDK binds it, as the system does.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;

import com.melrelix.beaconplus.sdk.ConnectService;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.SimplicityConnectOTAManager;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

public final class BeaconSdkHost {
    private BeaconSdkHost() {
    }

    public static void prepare(Application app) throws ReflectiveOperationException {
        // Only these three singletons are cleared, while a real new process starts with all static
        // state of every class reset.
        for (Class<?> c : new Class<?>[]{MTCentralManager.class, BaseBleManager.class, SimplicityConnectOTAManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ConnectService service = Robolectric.setupService(ConnectService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ConnectService.class),
                service.onBind(new Intent(app, ConnectService.class)));
    }
}
