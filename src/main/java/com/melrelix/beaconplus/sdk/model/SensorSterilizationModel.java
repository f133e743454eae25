/*
 * Holds one high-temperature sterilization result: start and end temperatures, duration,
 * sterilization temperature and cycle count, plus a tag that marks failed results.
 */
package com.melrelix.beaconplus.sdk.model;

/** High-temperature sterilization values; tag -1 device failure, -2 timeout. */
public class SensorSterilizationModel extends MTSensorModel {

    /**
     * Check this before reading the other fields, which may still be 0 when the tag is -1 or -2.
     */
    private int tag;
    private int startTemp;
    private int endTemp;
    /**
     * A long, unlike the int fields around it.
     */
    private long time;
    private int sterilizationTemp;
    private int sterilizationCount;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getStartTemp() {
        return startTemp;
    }

    public void setStartTemp(int startTemp) {
        this.startTemp = startTemp;
    }

    public int getEndTemp() {
        return endTemp;
    }

    public void setEndTemp(int endTemp) {
        this.endTemp = endTemp;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSterilizationTemp() {
        return sterilizationTemp;
    }

    public void setSterilizationTemp(int sterilizationTemp) {
        this.sterilizationTemp = sterilizationTemp;
    }

    public int getSterilizationCount() {
        return sterilizationCount;
    }

    public void setSterilizationCount(int sterilizationCount) {
        this.sterilizationCount = sterilizationCount;
    }
}
