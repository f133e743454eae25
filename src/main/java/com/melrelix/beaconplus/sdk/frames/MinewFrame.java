/*
 * Base of all slot frames: it holds the frame type plus interval and both transmit powers, filled
 * by updateConnectionValue from the four per-slot reads. Subclasses call super first and then
 * parse their own fields from slotData[3]. Subclasses pass their type to the package-private
 * constructor; the public no-argument one leaves frameType null until setFrameType is called.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * The frame of one slot: its kind and the parameters every slot has. A new frame broadcasts
 * (broadcast rate 1) until the device's broadcast bitmap says otherwise.
 */
public class MinewFrame {

    private FrameType frameType;
    private int curSlot;
    private int broadcastRate = 1;
    private int advInterval;
    /**
     * Signed, because the power bytes are read unmasked, so byte 0xF4 becomes -12.
     */
    private int advtxPower;
    private int radiotxPower;

    public MinewFrame() {
    }

    /**
     * Package-private so that only frames in this package fix their type at construction.
     */
    MinewFrame(FrameType frameType) {
        this.frameType = frameType;
    }

    /**
     * Reads the four values read for the slot: [0] interval (2 bytes), [1] radio power, [2]
     * advertised power, [3] slot data (FrameUtils), whose fields subclasses parse.
     */
    public void updateConnectionValue(byte[][] slotData) {
        // slotData needs non-empty entries at indices 0-2, or the indexing below throws.
        advInterval = Tools.bytesToInt2(slotData[0]);
        // Widening a byte to int sign-extends it, so byte -4 stays -4 instead of becoming 252.
        radiotxPower = slotData[1][0];
        advtxPower = slotData[2][0];
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public int getBroadcastRate() {
        return broadcastRate;
    }

    public void setBroadcastRate(int broadcastRate) {
        this.broadcastRate = broadcastRate;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public void setAdvtxPower(int advtxPower) {
        this.advtxPower = advtxPower;
    }

    public int getRadiotxPower() {
        return radiotxPower;
    }

    public void setRadiotxPower(int radiotxPower) {
        this.radiotxPower = radiotxPower;
    }
}
