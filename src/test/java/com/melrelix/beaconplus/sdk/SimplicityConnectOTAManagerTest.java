/*
 * Runs firmware updates through SimplicityConnectOTAManager against a BeaconDevice, which reboots
 * into a separate update device reached as beacon.updating. The update code runs partly on its own
 * threads, so run() pairs short real sleeps with looper time. events takes progress values, error
 * codes and OTA states in one list, so order across kinds is checked too. connect() ignores
 * connection callbacks and relies on twelve seconds of looper time to finish.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.BeaconDevice;
import standins.BeaconSdkHost;

@RunWith(RobolectricTestRunner.class)
public class SimplicityConnectOTAManagerTest {
    private static final String MAC = "AA:BB:CC:00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    /**
     * Progress arrives as Integer and error codes as Long, so expected lists mix 48 with 65018L.
     */
    private final MtDfuListener listener = new MtDfuListener() {
        @Override
        public void onProgressChanged(int progress) {
            events.add(progress);
        }

        @Override
        public void onError(MTException e) {
            events.add(e.getCode());
        }

        @Override
        public void onOTAStateChanged(OTAState state) {
            events.add(state);
        }
    };

    @Before
    public void setUp() throws Exception {
        BeaconSdkHost.prepare(app);
        MTCentralManager.getInstance(app).startService();
        run(0);
    }

    /** Runs the looper for ms of its time in 100 ms steps, giving the code's own threads real time. */
    private static void run(int ms) throws InterruptedException {
        // Even ms = 0 runs one 100 ms step. Each step sleeps 2 ms of real time, so the other
        // threads can act between looper slices.
        for (int t = 0; t <= ms; t += 100) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private MTConnectionHandler connect(String mac) throws InterruptedException {
        MTPeripheral peripheral = new MTPeripheral(mac);
        MTCentralManager.getInstance(app).connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
            }

            @Override
            public void onError(MTException e) {
            }
        });
        run(12000);
        return peripheral.mMTConnectionHandler;
    }

    private File file(int size) throws Exception {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes follow i * 7, so the content varies and a wrong offset or padding shows in
            // the comparison.
            image[i] = (byte) (i * 7);
        }
        // The size is part of the name, so files of different sizes never overwrite each other.
        File f = new File(app.getFilesDir(), "firmware" + size + ".gbl");
        Files.write(f.toPath(), image);
        return f;
    }

    private void startOTA(File f, MTConnectionHandler handler, int ms) throws InterruptedException {
        events.clear();
        SimplicityConnectOTAManager.getInstance().startOTA(app, f.getPath(), handler, listener);
        run(ms);
    }

    @Test
    public void startOTAUploadsTheFileToTheRebootedDevice() throws Exception {
        BeaconDevice beacon = new BeaconDevice("Beacon", MAC, 87, null);
        File f = file(1010);
        startOTA(f, connect(MAC), 0);
        for (int i = 0; i < 60 && !events.contains(OTAState.OTAStateCompleted); i++) {
            run(1000);
        }

        // 244-byte chunks; the last 34 bytes go padded with 0xFF to 36, a multiple of 4.
        // The device drops the link after the end; the code tries once to reconnect, which it no longer answers.
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode, OTAState.OTAStateStarting,
                OTAState.OTAStateUploading, 48, 72, 96, 100, 100, OTAState.OTAStateDisconnecting,
                OTAState.OTAStateReConnecting, OTAState.OTAStateCompleted), events);
        byte[] expected = Arrays.copyOf(Files.readAllBytes(f.toPath()), 1012);
        // 1010 rounded up to a multiple of 4 is 1012, so exactly two 0xFF bytes end the image.
        Arrays.fill(expected, 1010, 1012, (byte) 0xFF);
        assertArrayEquals(expected, beacon.updating.image.toByteArray());
        assertFalse(beacon.isConnected() || beacon.updating.isConnected());
    }

    @Test
    public void aChunkTheDeviceFailsEndsTheUploadWith65018() throws Exception {
        BeaconDevice beacon = new BeaconDevice("Beacon", MAC, 87, null);
        startOTA(file(1010), connect(MAC), 0);
        // refuseFrom can only be set once the beacon has rebooted into its update device.
        while (beacon.updating == null) {
            run(100);
        }
        // Writes from offset 244 on are refused, which is where the second 244-byte chunk starts.
        beacon.updating.refuseFrom = 244;
        for (int i = 0; i < 60 && !events.contains(65018L); i++) {
            run(1000);
        }
        // The first chunk is taken, the second refused: the upload ends there.
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode, OTAState.OTAStateStarting,
                OTAState.OTAStateUploading, 48, 65018L), events);
    }

    @Test
    public void unreadableOrEmptyFileNoOtaServiceAndNoUpdateDeviceAreReported() throws Exception {
        new BeaconDevice("Old beacon", MAC, 87, null) {
            {
                // The instance initializer removes the OTA service, so this beacon cannot take the
                // upload.
                services.removeIf(s -> s.getUuid().equals(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID));
            }
        };
        MTConnectionHandler old = connect(MAC);
        startOTA(new File(app.getFilesDir(), "missing.gbl"), old, 500);
        assertEquals(Arrays.asList(65000L), events);
        startOTA(file(0), old, 500);
        // An empty file reports 65016 even on this beacon, so file errors are raised before the
        // missing service is noticed.
        assertEquals(Arrays.asList(65016L), events);
        startOTA(file(1000), old, 500);
        assertEquals(Arrays.asList(65001L), events);

        BeaconDevice beacon = new BeaconDevice("Beacon", "AA:BB:CC:00:00:02", 87, null);
        // The rebooted device advertises under another name and is not found. No error comes
        // within about 59 s, then 65005 within the next two seconds.
        beacon.updateName = "AppLoader";
        startOTA(file(1000), connect("AA:BB:CC:00:00:02"), 59000);
        assertEquals(Arrays.asList(), events);
        run(2000);
        assertEquals(Arrays.asList(65005L), events);
    }

    @Test
    public void updateByOTARebootsTheBeaconAndTheListenerHearsTheDropAndNoTimeout() throws Exception {
        BeaconDevice beacon = new BeaconDevice("Beacon", MAC, 87, null);
        MTConnectionHandler handler = connect(MAC);
        handler.updateByOTA(app, events::add);
        run(1000);
        assertEquals(Arrays.asList(true), events);
        // The reboot renames the device as the adapter sees it, and the beacon drops the link.
        assertEquals("OTA-MBP", app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC).getName());
        assertFalse(beacon.isConnected());
        run(24000);
        // Twenty-four more seconds bring no error, so the drop is not reported as a timeout.
        assertEquals(Arrays.asList(true), events);
    }
}
