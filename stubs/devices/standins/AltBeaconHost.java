// Stand-in for Android's part when an app ranges beacons with AltBeacon: a fresh app process (the
// library's singletons start empty), a phone with Bluetooth LE and its adapter on, the scan permissions
// granted, the library's services declared as its own manifest merges them (with its job ids), and
// JobScheduler starting the one-off scan job the library schedules.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.BeaconLocalBroadcastProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.altbeacon.beacon.service.ScanJob;
import org.altbeacon.beacon.service.ScanJobScheduler;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public final class AltBeaconHost {
    private AltBeaconHost() {
    }

    public static void prepare(Application app) throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {BeaconManager.class, ScanJobScheduler.class, MonitoringStatus.class}) {
            clear(c, "sInstance");
        }
        clear(BeaconLocalBroadcastProcessor.class, "mInstance");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pm.addOrUpdateService(service(app, BeaconService.class, new Bundle()));
        Bundle jobIds = new Bundle();
        jobIds.putInt("immediateScanJobId", 208352939);
        jobIds.putInt("periodicScanJobId", 208352940);
        pm.addOrUpdateService(service(app, ScanJob.class, jobIds));
    }

    // Starts the scheduled one-off scan job and runs the main looper until done holds (20 s at most).
    // Returns the system's later stop of the job (the library reports its last scan cycle on it).
    public static Runnable runScanJobUntil(Application app, BooleanSupplier done) throws InterruptedException {
        JobInfo info = null;
        for (JobInfo pending : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (!pending.isPeriodic()) {
                info = pending;
            }
        }
        JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        ScanJob job = Robolectric.buildService(ScanJob.class).create().get();
        job.onStartJob(params);
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return () -> job.onStopJob(params);
    }

    private static void clear(Class<?> c, String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private static ServiceInfo service(Application app, Class<?> c, Bundle metaData) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = app.getPackageName();
        info.name = c.getName();
        info.metaData = metaData;
        return info;
    }
}
