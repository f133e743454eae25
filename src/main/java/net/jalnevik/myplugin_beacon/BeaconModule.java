/*
 * Exposes two JS methods to a uni-app page for working with Bluetooth beacons. scanBeacon ranges
 * iBeacon-format advertisements through AltBeacon and streams each matching beacon to the JS
 * callback as a JSON object. setCardByMac scans with the beacon SDK for one device by MAC, reports
 * its battery, connects, and writes two iBeacon slots and a button trigger whose Major and Minor
 * come from port and classId. Each step of that setup starts the next from a callback (scan
 * listener, connectDevice, save1, save2, trigger write), all reporting to the callback saved in
 * uniCallback, and any failure ends in fail. Because the target, callback and values live in
 * fields, a second setCardByMac call replaces them for any setup still running.
 */
package net.jalnevik.myplugin_beacon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconModule extends UniModule {
    /**
     * Created once by initBleManager and reused by every later setup; scanning, connecting and
     * disconnecting all go through it.
     */
    private MTCentralManager mMtCentralManager;
    private List<MTPeripheral> mlist;
    private Activity activity;
    /**
     * Callback of the latest setCardByMac call; every progress, battery and result message of the
     * setup is sent here, so it is set before startScan runs.
     */
    private UniJSCallback uniCallback;
    /**
     * The beacon being configured; null while the scan is still looking for curMac, which is what
     * lets onScanedPeripheral search, and set once a match is found so later scan lists are
     * skipped.
     */
    private MTPeripheral mtPeripheral;
    private String curMac;
    BeaconManager beaconManager;
    /**
     * kimPort and kimClassId are written as the Major and Minor of both slots; iBeacon carries
     * these as 16-bit values, so only 0..65535 fits.
     */
    private int kimPort;
    private int kimClassId;

    @UniJSMethod(uiThread = true)
    public void scanBeacon(String uuid, UniJSCallback callback) {

        // Kept alive because the same callback is invoked again from the ranging notifier for
        // every match.
        callback.invokeAndKeepAlive("scan beacon enter");
        // Setup happens only on the first call; later calls find beaconManager set and only get
        // the "enter" message, while matches keep going to the callback and uuid captured by the
        // first call.
        if (beaconManager == null) {
            try {
                beaconManager = BeaconManager.getInstanceForApplication(mUniSDKInstance.getContext());
                // The layout defines three identifiers that are read back below as id1 (the UUID),
                // id2 (Major) and id3 (Minor).
                beaconManager.getBeaconParsers().add(new BeaconParser().
                        setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                beaconManager.addRangeNotifier(new RangeNotifier() {
                    @Override
                    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                        for (Beacon beacon : beacons) {
                            // id1 is turned into its string form so it can be compared with the
                            // uuid argument and sent as "UUID".
                            String beaconUuid = String.valueOf(beacon.getId1());
                            Log.d("Beacon", beaconUuid);
                            // A null uuid reports every ranged beacon. equalsIgnoreCase(null) is
                            // false, so the null check after it is still reached and nothing throws.
                            // Case is ignored, since iBeacon UUIDs are often written in upper case.
                            if (beaconUuid.equalsIgnoreCase(uuid) || uuid == null) {

                                JSONObject obj = new JSONObject();
                                obj.put("Major", beacon.getId2().toInt());
                                obj.put("Minor", beacon.getId3().toInt());
                                obj.put("UUID", beaconUuid);
                                obj.put("Rssi", beacon.getRssi());
                                obj.put("Mac", beacon.getBluetoothAddress());
                                obj.put("Name", beacon.getBluetoothName());
                                callback.invokeAndKeepAlive(obj);
                            }
                        }
                    }
                });
                // A region with all identifiers null matches every beacon, so filtering by UUID is
                // left to the notifier above.
                Region myRegion = new Region("myRegion", null, null, null);
                beaconManager.startRangingBeacons(myRegion);
                Log.d("Beacon", "scanBeacon: 2");

            } catch (Exception e) {
                Log.e("Beacon", "scanBeacon: " + e.getMessage());
                callback.invokeAndKeepAlive("error:" + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void setCardByMac(String mac, int port, int classId, UniJSCallback callback) {
        // These fields are read later from the scan, connection and write callbacks, so they are
        // set before the scan starts; clearing mtPeripheral makes the scan listener search again
        // for the new MAC.
        curMac = mac;
        uniCallback = callback;
        mtPeripheral = null;
        kimPort = port;
        kimClassId = classId;

        callback.invokeAndKeepAlive("start scan " + mac);
        // The context is cast to Activity because MTCentralManager.getInstance, runOnUiThread and
        // the error Toast all take one.
        if (mUniSDKInstance.getContext() != null) {
            activity = (Activity) mUniSDKInstance.getContext();
            uniCallback.invokeAndKeepAlive("activity context " + activity);
        }

        try {
            startScan();

        } catch (Exception ex) {

            // Unlike the progress messages, this failure message uses invoke rather than
            // invokeAndKeepAlive.
            callback.invoke("ex: " + ex.getMessage());
        }

    }

    private void initBleManager() {
        // The manager and its listener are set up once; later setups reuse them, and the listener
        // reads curMac, mtPeripheral and uniCallback from fields, so it follows whichever setup is
        // current.
        if (mMtCentralManager == null) {
            //使用这一条代码启动蓝牙服务
            mMtCentralManager = MTCentralManager.getInstance(activity);
            mMtCentralManager.startService();
            mMtCentralManager.setMTCentralManagerListener(new MTCentralManagerListener() {
                @Override
                public void onScanedPeripheral(List<MTPeripheral> list) {
                    // Each call delivers the SDK's current list of seen devices; the MAC match is
                    // retried on each list until one contains curMac, and "not found" is sent for
                    // each list that does not.
                    mlist = list;
                    if (mlist != null && uniCallback != null) {
                        if (mtPeripheral == null) {
                            for (MTPeripheral p : mlist) {
                                String mac = p.mMTFrameHandler.getMac();
                                if (curMac.equalsIgnoreCase(mac)) {
                                    mtPeripheral = p;
                                    break;
                                }
                            }
                            if (mtPeripheral != null) {
                                //找到设备
                                int batt = mtPeripheral.mMTFrameHandler.getBattery();
                                // A battery reading of 0 is read again after 3000 ms on the main
                                // thread before it is reported; on both paths the scan is stopped
                                // and connecting starts only after the battery message.
                                if (batt==0){
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            int batt = mtPeripheral.mMTFrameHandler.getBattery();
                                            JSONObject obj = new JSONObject();
                                            // Progress codes reach JS as strings: "1" battery,
                                            // "100" password, "190"/"195" slot 0, "196" slot 1,
                                            // "200" done, "500" failed.
                                            obj.put("code", "1");
                                            obj.put("message", "电量：" + batt + "%");
                                            uniCallback.invokeAndKeepAlive(obj);
                                            stopScan();
                                            connectDevice();
                                        }
                                    }, 3000);
                                }else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("code", "1");
                                    obj.put("message", "电量：" + batt + "%");
                                    uniCallback.invokeAndKeepAlive(obj);
                                    stopScan();
                                    connectDevice();
                                }
                            } else {
                                uniCallback.invokeAndKeepAlive("not found");

                            }
                        }
                    }
                }
            });

        }
    }

    private void startScan() {
        uniCallback.invokeAndKeepAlive("init ble");
        initBleManager();
        // Stopping before clear and startScan restarts any scan left running from an earlier
        // setup.
        stopScan();
        mMtCentralManager.clear();
        mMtCentralManager.startScan();
    }

    private void stopScan() {
        // Guarded so that a call when no scan is running, as startScan makes on a fresh manager,
        // does nothing.
        if (mMtCentralManager.isScanning())
            mMtCentralManager.stopScan();
    }

    private void connectDevice() {
        try {
            // Every status is first sent to JS as plain text; the switch on it then runs on the UI
            // thread through activity.
            mMtCentralManager.connect(mtPeripheral, new ConnectionStatueListener() {
                @Override
                public void onUpdateConnectionStatus(ConnectionStatus connectionStatus, GetPasswordListener getPasswordListener) {
                    uniCallback.invokeAndKeepAlive("connect status " + connectionStatus);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (connectionStatus) {
                                // The SDK asks for the device password through
                                // getPasswordListener; a fixed password is supplied and code "100"
                                // reported.
                                case PASSWORDVALIDATING:
                                    getPasswordListener.getPassword("minew123");
                                    JSONObject obj = new JSONObject();
                                    obj.put("code", "100");
                                    obj.put("message", "验证密码...");
                                    uniCallback.invokeAndKeepAlive(obj);
                                    break;
                                // Only COMPLETED starts the writes; every other status produces
                                // just the text message above.
                                case COMPLETED:
                                    //连接成功
                                    save1();
                                    break;
                            }
                        }
                    });
                }

                @Override
                public void onError(MTException e) {
                    // An error shows a long Toast and then, through fail, disconnects and sends
                    // code "500".
                    Toast.makeText(activity, "ERROR:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    fail("ERROR:" + e.getMessage());
                }
            });
            uniCallback.invokeAndKeepAlive("connect device");
        } catch (Exception ex) {
            uniCallback.invokeAndKeepAlive("connect ex:" + ex.getMessage());
        }

    }

    /**
     * Writes slot 0 first; save2 runs only from this write's success callback, so slot 1 and the
     * trigger are never written after a slot 0 failure.
     */
    private void save1() {
        JSONObject obj = new JSONObject();
        obj.put("code", "190");
        obj.put("message", "正在写入通道1...");
        uniCallback.invokeAndKeepAlive(obj);
        IBeaconFrame iFrame1 = new IBeaconFrame();
        iFrame1.setFrameType(FrameType.FrameiBeacon);
        iFrame1.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        // With port 7 and classId 3 the slot advertises Major 7 and Minor 3 under the fixed UUID
        // above.
        iFrame1.setMajor(kimPort);
        iFrame1.setMinor(kimClassId);
        // Interval and power values go to the SDK as they are; slot 1 below uses 1000 for its
        // interval with the same two powers.
        iFrame1.setAdvInterval(900);
        iFrame1.setAdvtxPower(-59);
        iFrame1.setRadiotxPower(-4);
        // Slot index 0 is given here; unlike save2, this frame itself gets no setCurSlot.
        mtPeripheral.mMTConnectionHandler.writeSlotFrame(iFrame1, 0, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException e) {
                if (success) {
                    Log.d("BeaconSet", "通道设置成功");
                    JSONObject obj = new JSONObject();
                    obj.put("code", "195");
                    obj.put("message", "通道1设置成功");
                    uniCallback.invokeAndKeepAlive(obj);
                    //save 2
                    save2();
                } else {
                    Log.d("BeaconSet", "设置失败: " + e.getMessage());
                    fail("设置失败: " + e.getMessage());
                }
            }
        });
    }

    private void save2() {
        JSONObject obj = new JSONObject();
        obj.put("code", "196");
        obj.put("message", "正在写入通道2...");
        uniCallback.invokeAndKeepAlive(obj);
        IBeaconFrame iFrame2 = new IBeaconFrame();
        iFrame2.setFrameType(FrameType.FrameiBeacon);
        iFrame2.setUuid("10101010-1010-1010-1010-101010101010");
        iFrame2.setMajor(kimPort);
        iFrame2.setMinor(kimClassId);
        // Slot 1 is set both on the frame and as the writeSlotFrame index below, and the trigger
        // names the same slot.
        iFrame2.setCurSlot(1);
        iFrame2.setAdvInterval(1000);
        iFrame2.setAdvtxPower(-59);
        iFrame2.setRadiotxPower(-4);

        // Built here but written only after slot 1 succeeds; it ties slot 1 to the BTN_DTAP_EVT
        // trigger type with its own condition value, interval and power, and alwaysAdvertising
        // off.
        Trigger trigger = new Trigger();
        trigger.setCurSlot(1);
        trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
        trigger.setCondition(10000);
        trigger.setAdvInterval(300);
        trigger.setRadioTxpower(4);
        trigger.setAlwaysAdvertising(false);
        mtPeripheral.mMTConnectionHandler.writeSlotFrame(iFrame2, 1, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean isSuccess, MTException e) {
                if (isSuccess) {
                    Log.d("BeaconSet", "通道设置成功");
                    // The trigger is sent once slot 1 is written; the disconnect and code "200"
                    // follow its success.
                    mtPeripheral.mMTConnectionHandler.setTriggerCondition(trigger, new SetTriggerListener() {
                        @Override
                        public void onSetTrigger(boolean success, MTException e) {
                            if (success) {
                                Log.d("BeaconSet", "SOS通道设置成功");
                                // The device is disconnected before code "200" is sent, so JS gets
                                // the final result only after the disconnect call.
                                mMtCentralManager.disconnect(mtPeripheral);
                                JSONObject obj = new JSONObject();
                                obj.put("code", "200");
                                obj.put("message", "iBeacon通道设置成功");
                                uniCallback.invokeAndKeepAlive(obj);
                            } else {
                                Log.d("BeaconSet", "SOS设置失败: " + e.getMessage());
                                fail("SOS设置失败: " + e.getMessage());
                            }
                        }

                    });
                } else {
                    Log.d("BeaconSet", "设置失败: " + e.getMessage());
                    fail("设置失败: " + e.getMessage());
                }
            }
        });
    }

    /** Ends a setup that failed: the beacon is disconnected and JS gets code "500" with the reason. */
    private void fail(String message) {
        // mtPeripheral is the device matched by the scan; every caller runs after a connect
        // attempt on it, so it is set by then.
        mMtCentralManager.disconnect(mtPeripheral);
        JSONObject obj = new JSONObject();
        obj.put("code", "500");
        obj.put("message", message);
        uniCallback.invokeAndKeepAlive(obj);
    }

}
