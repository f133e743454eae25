/*
 * Describes one selectable output data rate with the wake-up threshold and duration values allowed
 * for it, each list paired with a unit label.
 */
package com.melrelix.beaconplus.sdk.model.paramemodel;

import android.util.Pair;

/** The ranges of the accelerometer settings for one odr (tag = index). */
public class AccParamsModel {

    /**
     * An android.util.Pair, whose two fields are final, so the whole pair must be replaced to
     * change either part.
     */
    private Pair<String, Integer> ordsValues;
    /**
     * Arrays are stored as passed, not copied, so later changes to the caller's array show through
     * here.
     */
    private int[] wakeupTimeValues;
    /**
     * Unit label for wakeupTimeValues; the int array itself carries no unit.
     */
    private String wakeupTimeValuesUnit;
    private int[] wakeupDurationValues;
    /**
     * Unit label for wakeupDurationValues, which is kept separately from the time unit.
     */
    private String wakeupDurationValuesUnit;

    public Pair<String, Integer> getOrdsValues() {
        return ordsValues;
    }

    public void setOrdsValues(Pair<String, Integer> ordsValues) {
        this.ordsValues = ordsValues;
    }

    public int[] getWakeupTimeValues() {
        return wakeupTimeValues;
    }

    public void setWakeupTimeValues(int[] wakeupTimeValues) {
        this.wakeupTimeValues = wakeupTimeValues;
    }

    public void setWakeupTimeValuesUnit(String wakeupTimeValuesUnit) {
        this.wakeupTimeValuesUnit = wakeupTimeValuesUnit;
    }

    public int[] getWakeupDurationValues() {
        return wakeupDurationValues;
    }

    public void setWakeupDurationValues(int[] wakeupDurationValues) {
        this.wakeupDurationValues = wakeupDurationValues;
    }

    public void setWakeupDurationValuesUnit(String wakeupDurationValuesUnit) {
        this.wakeupDurationValuesUnit = wakeupDurationValuesUnit;
    }
}
