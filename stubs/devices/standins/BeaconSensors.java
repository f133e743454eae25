// Stand-in for the sensor settings of the beacon (no real device here), the part of BeaconDevice that
// answers MTConnectionHandler's sensor commands: vibration sensitivity and status (0x36-0x39),
// accelerometer wake-up (0x43/0x44), the three alarm periods (0x3B-0x40) and high-temperature
// sterilization (0x46-0x4B). It holds the values given to it or written by the app and answers each
// command from them, in the layouts MTConnectionHandler reads.
package standins;

import com.melrelix.beaconplus.sdk.Utils.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class BeaconSensors {
    public int vibrationSensitivity, vibrationStatus;
    public int accOdr, accThreshold, accDuration;
    /** Alarm periods 1..3 at 0..2: [switch, start second of day (4), end second of day (4)]. */
    public final byte[][] alarms = new byte[3][9];
    /** Sterilization settings written by the app (0x46). */
    public int sterilizationTemp, sterilizationTime;
    /** The temperatures the query (0x47) reports. */
    public int startTemp, endTemp;
    /** Sterilization records {time (epoch seconds), temperature, count}. */
    public final List<int[]> records = new ArrayList<>();

    /** Answers a sensor command with plaintext reply frames; false if cmd is none of these. */
    boolean answer(byte cmd, byte[] p, Consumer<byte[]> reply) {
        byte[] out = {0};
        switch (cmd) {
            case 0x36:
                vibrationSensitivity = p[0];
                break;
            case 0x37:
                out[0] = (byte) vibrationSensitivity;
                break;
            case 0x38:
                vibrationStatus = p[0];
                break;
            case 0x39:
                out[0] = (byte) vibrationStatus;
                break;
            case 0x43:
                accOdr = p[0];
                accThreshold = Tools.bytesToInt2(Arrays.copyOfRange(p, 1, 3));
                accDuration = Tools.bytesToInt(Arrays.copyOfRange(p, 3, 7));
                break;
            case 0x44:
                out = Tools.byteMerger(Tools.byteMerger(new byte[]{(byte) accOdr}, Tools.intToBytes2(accThreshold)),
                        Tools.intToBytes(accDuration));
                break;
            case 0x3B:
            case 0x3D:
            case 0x3F:
                alarms[(cmd - 0x3B) / 2] = Arrays.copyOf(p, 9);
                break;
            case 0x3C:
            case 0x3E:
            case 0x40:
                out = alarms[(cmd - 0x3C) / 2];
                break;
            case 0x46:
                sterilizationTemp = Tools.bytesToInt2(Arrays.copyOfRange(p, 0, 2));
                sterilizationTime = Tools.bytesToInt(Arrays.copyOfRange(p, 2, 6));
                break;
            case 0x47:
                out = Tools.byteMerger(littleEndian(startTemp), littleEndian(endTemp));
                break;
            case 0x4A:
                break;
            case 0x4B:
                records.clear();
                break;
            case 0x48:
                // p asks for that many records; the count (0x49) goes first, then one reply per record.
                int n = Math.min(Tools.toInt(p) & 0xffff, records.size());
                if (n == 0) {
                    out[0] = 1;
                    break;
                }
                reply.accept(Tools.getWriteData((byte) 0x49, Tools.intToBytes2(n)));
                for (int[] r : records.subList(0, n)) {
                    reply.accept(Tools.getWriteData(cmd, Tools.byteMerger(Tools.intToBytes(r[0]),
                            Tools.byteMerger(littleEndian(r[1]), littleEndian(r[2])))));
                }
                return true;
            default:
                return false;
        }
        reply.accept(Tools.getWriteData(cmd, out));
        return true;
    }

    private static byte[] littleEndian(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }
}
