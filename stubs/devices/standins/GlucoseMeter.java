// Stand-in for the "Bioland-BGM" glucose meter (no real device here): it holds one reading in mmol/L
// and answers the app's info packet with its result frame: mg/dL (18 per mmol/L), little-endian at
// bytes 9-10, as BleManager reads it.
package standins;

import net.jalnevik.myplugin_ble.BPMSendPacket;

public class GlucoseMeter extends BiolandDevice {
    public double mmol;

    public GlucoseMeter(String mac, double mmol) {
        super("Bioland-BGM", mac);
        this.mmol = mmol;
    }

    @Override
    protected void answer(byte type) {
        if (type == BPMSendPacket.Packet_Type_Info) {
            int mg = (int) Math.round(mmol * 18);
            send(frame(RESULT, 9, mg, mg >> 8));
        }
    }
}
