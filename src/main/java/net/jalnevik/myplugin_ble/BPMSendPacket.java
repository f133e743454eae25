/*
 * Builds the fixed 10-byte command frame sent to the blood pressure and glucose devices: flag
 * byte, length, packet type, the current local time as two-digit year, month, day, hour, minute
 * and second, then a checksum. The frame is filled once in the constructor. A task outside the
 * five known types leaves the packet invalid with no data.
 */
package net.jalnevik.myplugin_ble;

import android.util.Log;

import java.util.Calendar;

public class BPMSendPacket {
    public final static byte Packet_Type_Info = 0;    // Get bp info
    public final static byte Packet_Type_Start = 1;  // Start bp
    public final static byte Packet_Type_Stop = 2;   // Stop bp
    public final static byte Packet_Type_Data = 3;   // Get bp data
    public final static byte Packet_Type_Confirm = 5; // Post confirm for bp data
    public final static byte Packet_Type_Err = (byte)0xEE;    // Packet error

    public final static byte Packet_Flag = 0x5A;

    /**
     * True only when the constructor's task was one of the five request types; getType reports the
     * error type otherwise.
     */
    private boolean isValid;
    /**
     * Stays null for an invalid task, so getData then returns null.
     */
    private byte[] data;

    public BPMSendPacket(byte task) {
        isValid = false;
        initData(task);
    }

    public byte getType() {
        if (isValid)
            return data[2];
        else
            return Packet_Type_Err;
    }

    public byte[] getData() {
        return data;
    }
    /**
     * Encodes each byte as two uppercase hex digits with no separator, padding single digits with
     * a leading zero, e.g. {0x5A, 0x0A} gives "5A0A".
     */
    public String getHexData()
    {
        String data_str = "";
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (1 == hex.length()) {
                data_str += "0";
            }
            data_str += hex.toUpperCase();
        }

        return data_str;
    }
//---------------------------------------------------------------------------------------------------
    private void initData(byte task) {
        if (Packet_Type_Info == task
                || Packet_Type_Start == task
                || Packet_Type_Stop == task
                || Packet_Type_Data == task
                || Packet_Type_Confirm == task) {
            isValid = true;
        }
        else
            return;

        // Layout: [0] flag, [1] length 10, [2] type, [3..8] time, [9] checksum.
        data = new byte[10];
        data[0] = Packet_Flag; // Fixed value.

        data[1] = 0x0A; // Len,  10; String len.

        data[2] = task; // Packet type.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Keeps only the last two digits of the year, e.g. 2024 - 2000 = 24.
        data[3] = (byte)(year-year/100*100);   // year

        // Calendar months start at 0, so 1 is added to send 1 to 12.
        data[4] = (byte)(cal.get(Calendar.MONTH)+1); // month
        data[5] = (byte)cal.get(Calendar.DAY_OF_MONTH); // day
        data[6] = (byte)cal.get(Calendar.HOUR_OF_DAY);  // hour
        data[7] = (byte)cal.get(Calendar.MINUTE);       // min
        data[8] = (byte)cal.get(Calendar.SECOND);       // sec

        data[9] = getCheckSum(data, data.length - 1);

        Log.e("BGMSendPacket", "in initData,  data[3] = " + data[3]);
    }

    /**
     * Adds the first len bytes as signed values, adds 2, and keeps the low 8 bits. Signed and
     * unsigned addition give the same low byte, so this matches BleManager.calculateChecksum.
     */
    private byte getCheckSum(byte[] data, int len) {
        int checkSum = 0;
        for (int i = 0; i < len; i++) {
            checkSum += data[i];
        }

        checkSum += 0x02;
        return (byte)checkSum;
    }
}
