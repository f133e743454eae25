// Stand-in for the "Bioland-IT" thermometer (no real device here): it holds one temperature and
// answers the app's data request (ThermometerProtocol's, type 0x03 like BPMSendPacket.Packet_Type_Data)
// with a result frame: hundredths of a degree, little-endian at bytes 9-10, as BleManager reads it.
package standins;

import net.jalnevik.myplugin_ble.BPMSendPacket;

public class Thermometer extends BiolandDevice {
    public double celsius;

    public Thermometer(String mac, double celsius) {
        super("Bioland-IT", mac);
        this.celsius = celsius;
    }

    private byte[] reading() {
        int raw = (int) Math.round(celsius * 100);
        return frame(RESULT, 9, raw, raw >> 8);
    }

    @Override
    protected void answer(byte type) {
        if (type == BPMSendPacket.Packet_Type_Data) {
            send(reading());
        }
    }

    /** Sends its reading with the checksum off by one. */
    public void sendBadChecksum() {
        byte[] f = reading();
        f[f.length - 1]++;
        send(f);
    }
}
