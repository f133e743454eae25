/*
 * Builds the thermometer's command frames and parses its temperature frame. All methods are static
 * and keep no state, and each outgoing frame ends with a checksum over the bytes before it.
 */
package net.jalnevik.myplugin_ble;

import java.util.Calendar;

public class ThermometerProtocol {

    public static byte[] buildHandshakePacket() {
        byte[] packet = new byte[4];
        packet[0] = 0x5A;
        packet[1] = 0x04;
        packet[2] = 0x09;
        // Example: 0x02 + 0x5A + 0x04 + 0x09 = 0x69, which becomes the last byte.
        packet[3] = calculateChecksum(packet, 3);
        return packet;
    }

    public static byte[] buildDataRequestPacket() {
        Calendar calendar = Calendar.getInstance();
        byte[] packet = new byte[10];
        packet[0] = 0x5A;
        packet[1] = 0x0A;
        packet[2] = 0x03;
        // The year is stored as an offset from 2000 in one byte. The month gets +1 because
        // Calendar months start at zero. All fields use the device's default time zone.
        packet[3] = (byte) (calendar.get(Calendar.YEAR) - 2000);
        packet[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
        packet[5] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        packet[6] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        packet[7] = (byte) calendar.get(Calendar.MINUTE);
        packet[8] = (byte) calendar.get(Calendar.SECOND);
        packet[9] = calculateChecksum(packet, 9);
        return packet;
    }

    public static float parseTemperaturePacket(byte[] packet) {
        // Throws instead of returning a sentinel, so callers must catch bad frames.
        if (packet.length < 12 || packet[0] != 0x55 || packet[2] != 0x03) {
            throw new IllegalArgumentException("Invalid packet");
        }
        // Little-endian tenths of a degree. For example, byte 9 = 0x6D and byte 10 = 0x01 give
        // 0x016D = 365, which returns 36.5.
        int value = ((packet[10] & 0xFF) << 8) | (packet[9] & 0xFF);
        return value / 10.0f;
    }

    private static byte calculateChecksum(byte[] packet, int length) {
        // Starts at 0x02 before adding the bytes, and covers only the bytes ahead of the checksum
        // slot.
        int checksum = 0x02;
        for (int i = 0; i < length; i++) {
            checksum += (packet[i] & 0xFF);
        }
        return (byte) (checksum & 0xFF);
    }
}
