/*
 * Holds a scanned beacon's MAC, fixed at construction, and its battery, which changes with each
 * advertisement.
 */
package com.melrelix.beaconplus.sdk;

/**
 * What a beacon's advertisement tells: its MAC ("AA:BB:CC:DD:EE:FF") and the battery percent of
 * its device-info service data (Constants.DEVICE_INFO_SERVICE_DATA_UUID), 0 until seen.
 */
public class MTFrameHandler {

    private final String mac;
    private int battery;

    MTFrameHandler(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Package-private, so only SDK classes such as the MTCentralManager scan callback set the
     * battery.
     */
    void setBattery(int battery) {
        this.battery = battery;
    }
}
