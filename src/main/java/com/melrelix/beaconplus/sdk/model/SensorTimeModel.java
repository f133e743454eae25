/*
 * Holds one daily alarm period: start and end as hour and minute pairs, a switch value, and which
 * of the three periods it is.
 */
package com.melrelix.beaconplus.sdk.model;

/** One of the three alarm periods (timeInterval 1, 2 or 3) with its switch. */
public class SensorTimeModel extends MTSensorModel {

    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    /**
     * Kept as an int device value rather than a boolean.
     */
    private int timeSwitch;
    /**
     * setTimeInterval accepts any int, so the caller must keep it to 1, 2 or 3.
     */
    private int timeInterval;

    /**
     * Hour and minute are set together so the pair always describes a single time.
     */
    public void setStartTime(int hour, int minute) {
        startHour = hour;
        startMinute = minute;
    }

    public void setEndTime(int hour, int minute) {
        endHour = hour;
        endMinute = minute;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public int getTimeSwitch() {
        return timeSwitch;
    }

    public void setTimeSwitch(int timeSwitch) {
        this.timeSwitch = timeSwitch;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }
}
