// Stand-in for the "Bioland-BPM" blood-pressure monitor (no real device here): it holds one reading;
// on the app's info packet it measures: realtime frames of the cuff pressure while it pumps up
// (bytes 5-6, little-endian), then the result frame (systolic at byte 9 with its ninth bit in
// byte 10, diastolic at 11, pulse at 12), as BleManager reads them.
package standins;

import java.util.Arrays;

import net.jalnevik.myplugin_ble.BPMSendPacket;

public class BloodPressureMonitor extends BiolandDevice {
    public int systolic, diastolic, pulse;

    public BloodPressureMonitor(String mac, int systolic, int diastolic, int pulse) {
        super("Bioland-BPM", mac);
        this.systolic = systolic;
        this.diastolic = diastolic;
        this.pulse = pulse;
    }

    private byte[] result(int type) {
        return frame(type, 9, systolic, systolic >> 8, diastolic, pulse);
    }

    @Override
    protected void answer(byte type) {
        if (type != BPMSendPacket.Packet_Type_Info) {
            return;
        }
        // All pressure frames and the result are posted at once, without the seconds a real cuff
        // takes to pump up and measure.
        for (int p = 40; p < systolic + 30; p += 40) {
            send(frame(REALTIME, 5, p, p >> 8));
        }
        send(result(RESULT));
    }

    /** Sends its result frame with another type, cut to length bytes. */
    public void sendResult(int type, int length) {
        send(Arrays.copyOf(result(type), length));
    }
}
