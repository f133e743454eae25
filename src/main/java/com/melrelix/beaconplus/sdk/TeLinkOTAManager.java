/*
 * Provides a lazily created, process-wide instance whose command results are only written to the
 * error log under the tag TeLinkOTA.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;

/**
 * Results of commands on the OTA characteristic of firmware whose software string is
 * Constants.software_telink, handed on by ConnectService.
 */
public class TeLinkOTAManager {

    private static TeLinkOTAManager instance;

    public static synchronized TeLinkOTAManager getInstance() {
        // Synchronized, so concurrent first calls create one instance.
        if (instance == null) instance = new TeLinkOTAManager();
        return instance;
    }

    public void cancelCommandTimeoutTask() {
    }

    public void commandSuccess(byte[] value) {
        // A null value is logged as an empty hex string rather than throwing.
        LogUtils.e("TeLinkOTA", "command success " + (value == null ? "" : Tools.bytesToHexString(value)));
    }

    public void commandError(String msg) {
        LogUtils.e("TeLinkOTA", "command error " + msg);
    }

    public void commandCompleted() {
        LogUtils.e("TeLinkOTA", "command completed");
    }
}
