/*
 * Result callback for sensor operations, typed by the result model.
 */
package com.melrelix.beaconplus.sdk.interfaces;

public interface MTSensorOperateCallback<T> {
    void onResult(T result);
}
