/*
 * Turns an established GATT connection to a beacon into device operations: plain
 * config-characteristic writes, encrypted command/reply exchanges and sensor queries. Commands go
 * out through sendEncrypted, which AES-encrypts them with aesKey and writes them to the
 * communication characteristic; MTSensorHandler and MTSlotHandler send through the same path via
 * writeCallback. Device notifications enter connectionListener.onReceiveData, which dispatches on
 * byte 2 and completes the matching waiting callback. Ordinary operations share the FIFO
 * callbackQueue and the one timeoutTask, the three-part alarm write uses alarmCallbackQueue, and
 * queries answer through sensorCallback or sterilizationCallback, each guarded by its own timeout
 * Runnable posted on the main-thread handler.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.AccModel;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorSterilizationModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;
import com.melrelix.beaconplus.sdk.model.paramemodel.AccParamsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 建立设备GATT连接后的设备操作对象。
 */
public class MTConnectionHandler {

    /**
     * 设备系统信息
     */
    public Map<String, String> systeminfos = new HashMap<>();
    //每个slot的广播帧
    public List<MinewFrame> allFrames = new ArrayList<>();
    public List<Integer> allBroadcastRates = new ArrayList<>();
    public Map<String, MinewFrame> connFrames = new HashMap<>();
    /**
     * 触发器
     */
    public LinkedList<Trigger> triggers = new LinkedList<>();
    /**
     * 密码状态
     */
    private PasswordState passwordState;
    /**
     * The 16-byte AES key used by sendEncrypted. setAesKey fills it from the start, setAesKeyHalf
     * fills bytes 8 to 15, and getAesKey hands out this same array.
     */
    private byte[] aesKey = new byte[16];
    /**
     * Set through setGatt. Every characteristic write reads the device address from it, so the
     * write methods need it set before they run, and sendEncrypted drops data while it is null.
     */
    private BluetoothGatt gatt;
    /**
     * When this or resettingFactory is set, takeCallback cancels timeoutTask and clears both flags
     * before handing out the head callback; timeoutTask also clears them when it fires.
     */
    private boolean modifyingPassword;
    private boolean resettingFactory;
    private boolean writePending;
    /**
     * FIFO of callbacks for commands that await a single reply. Each sending method appends before
     * writing, and a matching reply or a timeoutTask run removes the head, so replies are matched
     * only by arrival order.
     */
    private LinkedList<MTCOperationCallback> callbackQueue = new LinkedList<>();

    /**
     * Supplies version, supported slots, slot count, trigger support and the connectable and
     * password flags. Several methods dereference it without a check, so it has to be assigned
     * before they are called.
     */
    public MTConnectionFeature mTConnectionFeature;
    /**
     * 主线程和定时器
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * sendEncrypted sends only when this equals ConnectionStateConnected; any other value,
     * including the initial null, makes it drop the data.
     */
    private ConnectState connectState;
    /**
     * The single timeout shared by all callbackQueue operations. Each postDelayed adds one more
     * pending run, and each run fails at most one head callback with code 62008.
     * handler.removeCallbacks(timeoutTask) cancels every pending run at once, including runs
     * posted for other queued operations. It runs on the main looper.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            modifyingPassword = false;
            resettingFactory = false;
            writePending = false;
            // pollFirst gives null on an empty queue, so a task left over from an answered operation
            // reports nothing. Clearing the flags first stops takeCallback from cancelling a later
            // operation's timeout.
            MTCOperationCallback mtcOperationCallback = callbackQueue.pollFirst();
            MTException mtException = new MTException(62008, "Timeout");
            if (mtcOperationCallback != null) {
                mtcOperationCallback.onOperation(false, mtException);
            }
        }
    };
    /**
     * Receiver of the latest sensor query (vibration, alarm times, ACC). Each query method
     * overwrites it, so a second query sent before the first is answered sends the first query's
     * reply to the second caller.
     */
    private MTSensorOperateCallback sensorCallback;
    /**
     * Reports an MTSensorModel with success false to sensorCallback after the vibration or
     * alarm-time query delay. Replies 0x37, 0x39 and 0x40 cancel it. It leaves sensorCallback set,
     * so a late reply still reaches the same callback.
     */
    private final Runnable sensorTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (sensorCallback != null) {
                MTSensorModel sensorModel = new MTSensorModel();
                sensorModel.setSuccess(false);
                sensorCallback.onResult(sensorModel);
            }
        }
    };
    public int broadCastRate;
    public boolean haveAccSet;
    public AccModel accModel;
    /**
     * Fails the three-ack alarm write. It takes the head copy of the callback and clears the other
     * copies, so later acks find an empty queue and the caller hears 62008 once. setAlarmTime
     * posts it for 8 s; a failing first or second ack, or the third ack, cancels it.
     */
    private Runnable alarmTimeoutTask = new Runnable() {
        @Override
        public void run() {
            MTCOperationCallback mtcOperationCallback = alarmCallbackQueue.pollFirst();
            alarmCallbackQueue.clear();
            MTException mtException = new MTException(62008, "Timeout");
            if (mtcOperationCallback != null) {
                mtcOperationCallback.onOperation(false, mtException);
            }
        }
    };
    /**
     * Timeout of inquireAccValue: after 4 s it reports an AccModel with success false to
     * sensorCallback, unless a 0x44 value reply has cancelled it.
     */
    private Runnable accTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (sensorCallback != null) {
                AccModel accModel = new AccModel();
                accModel.setSuccess(false);
                sensorCallback.onResult(accModel);
            }
        }
    };
    public SensorSterilizationModel sensorSterilizationModel;
    /**
     * Receiver for the sterilization query, history and clear commands. Each of those methods
     * replaces it, and replies 0x47, 0x48 and 0x4b pass their result to it without clearing it, so
     * a history read can report several records to the same callback.
     */
    private MTSensorOperateCallback sterilizationCallback;
    /**
     * After the 4 or 5 s delay it reports a failed model with tag -2, then nulls
     * sterilizationCallback. Replies that arrive after that are dropped by their null checks.
     */
    private Runnable sterilizationTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (sterilizationCallback != null) {
                SensorSterilizationModel sensorSterilizationModel = new SensorSterilizationModel();
                sensorSterilizationModel.setSuccess(false);
                sensorSterilizationModel.setTag(-2);
                sterilizationCallback.onResult(sensorSterilizationModel);
                sterilizationCallback = null;

            }
        }
    };
    /**
     * Posted by queryDeviceName and cancelled by a 0x4d reply. Its body is empty, so when no reply
     * comes systeminfos keeps its old name and nothing is reported.
     */
    private Runnable deviceNameTimeoutTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Holds setAlarmTime's callback three times, one copy for each acknowledgement (0x3b, 0x3d,
     * 0x3f). Alarm acks and alarmTimeoutTask only touch this queue, not callbackQueue.
     */
    private LinkedList<MTCOperationCallback> alarmCallbackQueue = new LinkedList<>();
    /**
     * Handed to MTSensorHandler and MTSlotHandler. Bytes they build are written through
     * sendEncrypted, so their commands use this connection's key and connection check.
     */
    MTWriteOperateCallback writeCallback = new MTWriteOperateCallback() {
        @Override
        public void onWrite(byte[] out) {
            sendEncrypted(out);
        }
    };
    /**
     * Set true when updateByOTA starts; here only the 25 s OTA timeout sets it back to false.
     */
    public boolean isOTA;
    /**
     * Handles notification bytes passed in through getConnectionListener. onReceiveData dispatches
     * on byte 2 of each packet; byte 1 sometimes chooses a sub-case and byte 3 usually carries the
     * status, where 0x00 means success.
     */
    private MtConnectionHandlerListener connectionListener = new MtConnectionHandlerListener() {
        /**
         * 读取数据的入口。
         * @param mValue 读取到的数据
         */
        @Override
        public void onReceiveData(byte[] mValue) {

            // Packets shorter than 16 bytes are dropped whole. The highest fixed index any branch
            // reads is 14, so this check keeps every branch within bounds.
            if (mValue.length < 16) {
                return;
            }
            LogUtils.e("onReceiveData ", "bytes " + Arrays.toString(mValue));
            // 01 02 01 不做处理
            if (mValue[0] == 0x01 && mValue[1] == 0x02 && mValue[2] == 0x01) {
                return;
            }
            // Every reply that completes a queued operation pops the head of callbackQueue. This
            // assumes the device answers in the order the commands were sent. A reply that finds
            // nothing queued (its operation already timed out) is dropped.
            if ((mValue[0] == 0x01 && (mValue[1] == 0x02) && (mValue[2] == 0x15))) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                MTCOperationCallback mtcOperationCallback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                // Byte 3 is the status. A status other than 0x00 or 0x01 still removes the
                // callback and cancels the timeout, but reports nothing.
                switch (mValue[3]) {
                    case 0x00:
                        if (mtcOperationCallback != null) {
                            mtcOperationCallback.onOperation(true, null);
                        }
                        break;
                    case 0x01:
                        if (mtcOperationCallback != null) {
                            MTException mtException = new MTException(62009, "Failed");
                            mtcOperationCallback.onOperation(false, mtException);
                        }
                        break;

                }

            } else if ((mValue[1] == 0x02) && (mValue[2] == 0x14)) {
                // Byte 0 is not checked here: any packet with 02 14 in bytes 1 and 2 completes the
                // head callback, and any nonzero status counts as a failure.
                if (callbackQueue.size() == 0) {
                    return;
                }
                MTCOperationCallback mtcOperationCallback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                if (mValue[3] == 0x00) {
                    mtcOperationCallback.onOperation(true, null);
                } else {
                    MTException mtException = new MTException(62009, "Failed");
                    mtcOperationCallback.onOperation(false, mtException);
                }
            } else if (mValue[2] == 0x0c) {
                switch (mValue[1]) {
                    case 0x09:
                        // Bytes 3 to 6 hold the record time. Each reading is a signed whole byte
                        // plus an unsigned fraction over 256: bytes 19 and 0x80 give 19.5, and
                        // bytes -3 and 0x40 give -2.75.
                        int dateTime = Tools.bytesToInt(Arrays.copyOfRange(mValue, 3, 7));
                        float temperature = (float) mValue[7] + (float) ((mValue[8]) & 0xff) / 256;
                        float humidity = (float) mValue[9] + (float) ((mValue[10]) & 0xff) / 256;
                        // Readings are cut to two decimals by formatting with "%.2f" and parsing
                        // back, so 19 + 129/256 = 19.50390625 is reported as 19.5.
                        String temp = String.format("%.2f", temperature);
                        String humi = String.format("%.2f", humidity);
                        // A record is skipped when the time and both readings are zero, or when
                        // either reading's byte pair is exactly -128 followed by 0.
                        if ((dateTime == 0 && temperature == 0 && humidity == 0) || (mValue[7] == -128 && mValue[8] == 0) || (mValue[9] == -128 && mValue[10] == 0)) {
                            return;
                        }
                        boolean isHTSensor = false;
                        boolean isTempSensor = false;

                        boolean isSupportHT = false;
                        boolean isSupportTemp = false;
                        // The first supported slot that is an HT or a temperature frame decides
                        // the model. With supported slots [FrameTempSensor, FrameHTSensor] the
                        // loop stops at the temperature entry and emits SensorTempModel without
                        // humidity. If neither type is listed, the record is not reported.
                        List<FrameType> supportedSlots = mTConnectionFeature.getSupportedSlots();
                        for (FrameType frameType : supportedSlots) {
                            if (frameType == FrameType.FrameHTSensor) {
                                isSupportHT = true;
                                break;
                            } else if (frameType == FrameType.FrameTempSensor) {
                                isSupportTemp = true;
                                break;
                            }
                        }
                        if (isSupportHT) {
                            isHTSensor = true;
                        } else if (isSupportTemp) {
                            isTempSensor = true;
                        }

                        if (isHTSensor) {
                            SensorHTModel sensorHTModel = new SensorHTModel();
                            sensorHTModel.setDate(dateTime);
                            sensorHTModel.setTemperature(Float.parseFloat(temp));
                            sensorHTModel.setHumidity(Float.parseFloat(humi));
                            // History results go to sensorHandler.getOnSensorOperateCallback(),
                            // which has to be set before these packets arrive.
                            sensorHandler.getOnSensorOperateCallback().onResult(sensorHTModel);
                        } else if (isTempSensor) {
                            SensorTempModel sensorTempModel = new SensorTempModel();
                            sensorTempModel.setDate(dateTime);
                            sensorTempModel.setTemperature(Float.parseFloat(temp));
                            sensorHandler.getOnSensorOperateCallback().onResult(sensorTempModel);
                        }

                        break;
                    case 0x02:
                        // Sub-type 0x02 ends the history stream: the callback receives null and
                        // sensorHandler's operate flag is cleared. Each history branch below ends
                        // its stream the same way.
                        sensorHandler.getOnSensorOperateCallback().onResult(null);
                        sensorHandler.setOperate(false);
                        break;
                }
            } else if (mValue[2] == 0x33) {
                switch (mValue[1]) {
                    case 0x07:
                        // Temperature-only history uses the same time and whole-plus-fraction
                        // layout as the HT case, with no sentinel check, so every record is
                        // forwarded.
                        int dateTime = Tools.bytesToInt(Arrays.copyOfRange(mValue, 3, 7));
                        float temperature = (float) mValue[7] + (float) (mValue[8] & 0xff) / 256;
                        String temp = String.format("%.2f", temperature);
                        SensorTempModel sensorTempModel = new SensorTempModel();
                        sensorTempModel.setDate(dateTime);
                        sensorTempModel.setTemperature(Float.parseFloat(temp));
                        sensorHandler.getOnSensorOperateCallback().onResult(sensorTempModel);
                        break;
                    case 0x02:
                        sensorHandler.getOnSensorOperateCallback().onResult(null);
                        sensorHandler.setOperate(false);
                        break;
                }
            } else if (mValue[2] == 0x2a) {
                LogUtils.e("onReceiveData ", "SIX_AXIS " + Arrays.toString(mValue));
                switch (mValue[1]) {
                    case 0x0c:
                        SensorSixAxisModel sixAxisModel = new SensorSixAxisModel();
                        // Byte 3 selects the axis set and bytes 4 to 7 hold the time. 0xAC fills
                        // the A axes; 0xDE and 0xD2 fill the D axes after dividing by 57.3; any
                        // other byte leaves the axes unset but still reports the model with its
                        // date.
                        int dateTime = Tools.bytesToInt(Arrays.copyOfRange(mValue, 4, 8));
                        byte axisType = mValue[3];
                        if (axisType == (byte) 0xAC) {
                            // Same whole-plus-fraction decoding as the HT readings. When the
                            // integer parts of all three axes are -128, the triple is replaced by
                            // Double.MIN_VALUE.
                            double x = mValue[8] + (mValue[9] & 0xff) / 256.0F;
                            double y = mValue[10] + (mValue[11] & 0xff) / 256.0F;
                            double z = mValue[12] + (mValue[13] & 0xff) / 256.0F;
                            if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                                x = y = z = Double.MIN_VALUE;
                            }
                            sixAxisModel.setA_XAxis(x);
                            sixAxisModel.setA_YAxis(y);
                            sixAxisModel.setA_ZAxis(z);
                        } else if (axisType == (byte) 0xDE || axisType == (byte) 0xD2) {
                            double x;
                            double y;
                            double z;
                            if (axisType == (byte) 0xDE) {
                                x = mValue[8] + (mValue[9] & 0xff) / 256.0F;
                                y = mValue[10] + (mValue[11] & 0xff) / 256.0F;
                                z = mValue[12] + (mValue[13] & 0xff) / 256.0F;
                            } else {
                                // With 0xD2 each axis is a two-byte value from
                                // Tools.twoBytesToInt2ForSixAxis scaled by 1/100, so 1234 becomes
                                // 12.34, and 12.34 / 57.3 is about 0.2154.
                                x = Tools.twoBytesToInt2ForSixAxis(new byte[]{mValue[8], mValue[9]}) / 100.0;
                                y = Tools.twoBytesToInt2ForSixAxis(new byte[]{mValue[10], mValue[11]}) / 100.0;
                                z = Tools.twoBytesToInt2ForSixAxis(new byte[]{mValue[12], mValue[13]}) / 100.0;
                            }
                            if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                                x = y = z = Double.MIN_VALUE;
                            }
                            sixAxisModel.setD_XAxis(x / 57.3);
                            sixAxisModel.setD_YAxis(y / 57.3);
                            sixAxisModel.setD_ZAxis(z / 57.3);
                        }
                        sixAxisModel.setDate(dateTime);
                        sensorHandler.getOnSensorOperateCallback().onResult(sixAxisModel);
                        break;
                    case 0x02:
                        sensorHandler.getOnSensorOperateCallback().onResult(null);
                        sensorHandler.setOperate(false);
                        break;
                }
            } else if (mValue[2] == 0x2d) {
                switch (mValue[1]) {
                    case 0x0b:
                        int dateTime = Tools.bytesToInt(Arrays.copyOfRange(mValue, 3, 7));
                        SensorMAGModel sensorMAGModel = new SensorMAGModel();
                        // Magnetometer readings use the same fixed-point layout at bytes 7 to 12,
                        // and each axis is multiplied by 10 before it is reported: bytes 2 and
                        // 0x80 give 25.0.
                        double x = (double) mValue[7] + (double) ((mValue[8]) & 0xff) / 256;
                        double y = (double) mValue[9] + (double) ((mValue[10]) & 0xff) / 256;
                        double z = (double) mValue[11] + (double) ((mValue[12]) & 0xff) / 256;
                        if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                            x = y = z = Double.MIN_VALUE;
                        }

                        sensorMAGModel.setDate(dateTime);
                        sensorMAGModel.setXAxis(x * 10);
                        sensorMAGModel.setYAxis(y * 10);
                        sensorMAGModel.setZAxis(z * 10);
                        sensorHandler.getOnSensorOperateCallback().onResult(sensorMAGModel);
                        break;
                    case 0x02:
                        sensorHandler.getOnSensorOperateCallback().onResult(null);
                        sensorHandler.setOperate(false);
                        break;
                }
            } else if (mValue[2] == 0x30) {
                switch (mValue[1]) {
                    case 0x09:
                        SensorAPModel sensorAPModel = new SensorAPModel();
                        int dateTime = Tools.bytesToInt(Arrays.copyOfRange(mValue, 3, 7));
                        // Pressure: bytes 7 and 8 form an unsigned whole part and bytes 9 and 10 a
                        // fraction over 65536, both read through a hex-string round trip. Bytes 03
                        // F1 80 00 give 1009 + 32768/65536 = 1009.5.
                        byte b[] = Arrays.copyOfRange(mValue, 7, 9);
                        String pressureHigh = Tools.bytesToHexString(b);
                        b = Arrays.copyOfRange(mValue, 9, 11);
                        String pressureLowHex = Tools.bytesToHexString(b);
                        int pressureLow = Integer.parseInt(pressureLowHex, 16);
                        double pressure = (double) Integer.parseInt(pressureHigh, 16) + (double) pressureLow / 65536;
                        sensorAPModel.setPressure(pressure);
                        sensorAPModel.setDate(dateTime);
                        sensorHandler.getOnSensorOperateCallback().onResult(sensorAPModel);
                        break;
                    case 0x02:
                        sensorHandler.getOnSensorOperateCallback().onResult(null);
                        sensorHandler.setOperate(false);
                        break;
                }
            } else if (mValue[2] == 0x19 || mValue[2] == 0x49 || mValue[2] == 0x2b || mValue[2] == 0x2e || mValue[2] == 0x31) {
                // These history opcodes only log a big-endian count from bytes 3 and 4 (01 2C
                // gives 300); no callback is invoked.
                int count = ((mValue[3] & 0xFF) << 8) | (mValue[4] & 0xFF);
                LogUtils.e("count", Tools.bytesToHexString(mValue));
                LogUtils.e("count", count + "");
            } else if (mValue[2] == 0x1b) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                // Power-off reply. On success the GATT cache is refreshed before the caller is
                // told. powerOff posts no timeout, so its callback stays in callbackQueue until a
                // reply or another operation's timeout removes it.
                MTCOperationCallback mtcOperationCallback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                switch (mValue[3]) {
                    case 0x00:
                        LogUtils.e("关机成功");
                        Tools.refreshDeviceCache(gatt);
                        mtcOperationCallback.onOperation(true, null);
                        break;
                    case 0x01:
                        LogUtils.e("关机失败");
                        MTException mtException = new MTException(62009, "Failed");
                        mtcOperationCallback.onOperation(false, mtException);
                        break;
                }
            } else if (mValue[2] == 0x17) {
                // The trigger reply goes to setTriggerListener from the latest setTriggerCondition
                // call. Status 0x00 succeeds and any other status fails with 62009. It uses no
                // queue and no timeout.
                switch (mValue[3]) {
                    case 0x00:
                        setTriggerListener.onSetTrigger(true, null);
                        break;
                    default:
                        MTException mtException = new MTException(62009, "Failed");
                        setTriggerListener.onSetTrigger(false, mtException);
                        break;
                }
            } else if (mValue[2] == 0x29) {
                // Byte 3 chooses which callback in slotHandler's map is answered (0x00
                // HWIDAndVendorKey, 0x02 LotKey), and byte 4 is the result. Failures carry a null
                // exception, and other byte values report nothing.
                if (mValue[1] == 0x03) {
                    switch (mValue[3]) {
                        case 0x00:
                            MTCOperationCallback callback = slotHandler.getCallbacks().get(LineBeaconEnum.HWIDAndVendorKey);
                            switch (mValue[4]) {
                                case 0x00:
                                    callback.onOperation(true, null);
                                    break;
                                case 0x01:
                                    callback.onOperation(false, null);
                                    break;
                            }
                            break;
                        case 0x02:
                            MTCOperationCallback callback1 = slotHandler.getCallbacks().get(LineBeaconEnum.LotKey);
                            switch (mValue[4]) {
                                case 0x00:
                                    callback1.onOperation(true, null);
                                    break;
                                case 0x01:
                                    callback1.onOperation(false, null);
                                    break;
                            }
                            break;
                    }
                }
                //振动传感器读取
            } else if (mValue[2] == 0x37) {
                // Reply to inquireVibrationSensitivity: byte 3 is passed on as the state and the
                // shared sensor timeout is cancelled. sensorCallback must be set before it
                // arrives.
                VibrationSensorModel vibrationSensorModel = new VibrationSensorModel();
                vibrationSensorModel.setVibrationState(mValue[3]);
                vibrationSensorModel.setSuccess(true);
                sensorCallback.onResult(vibrationSensorModel);
                handler.removeCallbacks(sensorTimeoutTask);
                return;
            } else if (mValue[2] == 0x39) {

                // Reply to inquireVibrationsensorStatus: byte 3 is passed on as the status, with
                // the same callback and timeout handling as the sensitivity reply.
                VibrationStatusModel vibrationStatusModel = new VibrationStatusModel();
                vibrationStatusModel.setVibrationStatus(mValue[3]);
                vibrationStatusModel.setSuccess(true);
                sensorCallback.onResult(vibrationStatusModel);
                handler.removeCallbacks(sensorTimeoutTask);
                return;
            } else if (mValue[2] == 0x22) {
                // PIR reply: bytes 4 and 5 give the time through Tools.bytesToInt2, and byte 3
                // equal to 0x01 means repeat triggering; any other value means false.
                int time = Tools.bytesToInt2(Arrays.copyOfRange(mValue, 4, 6));
                byte triggerTag = mValue[3];
                boolean trigger = triggerTag == 0x01 ? true : false;
                SensorPIRModel pirModel = new SensorPIRModel();
                pirModel.setTime(time);
                pirModel.setRepeatTrigger(trigger);
                sensorHandler.getOnSensorOperateCallback().onResult(pirModel);
                sensorHandler.setOperate(false);
                return;
            } else if (mValue[2] == 0x21) {
                // Generic sensor acknowledgement: reports success to sensorHandler's callback and
                // clears its operate flag.
                MTSensorModel sensorModel = new MTSensorModel();
                sensorModel.setSuccess(true);
                sensorHandler.getOnSensorOperateCallback().onResult(sensorModel);
                sensorHandler.setOperate(false);
                return;
            } else if (mValue[2] == 0x3c) {
                SensorTimeModel sensorTimeModel = new SensorTimeModel();
                sensorTimeModel.setSuccess(true);
                byte type = mValue[3];
                // Alarm period 1, the reply to the 0x3c query. Bytes 4 to 7 and 8 to 11 are the
                // start and end in seconds, converted to hours and minutes with leftover seconds
                // dropped: 30600 s gives 8:30 and 63045 s gives 17:30. The sensor timeout keeps
                // running until the 0x40 reply.
                int startSec = Tools.bytesToInt(Arrays.copyOfRange(mValue, 4, 8));
                int endSec = Tools.bytesToInt(Arrays.copyOfRange(mValue, 8, 12));
                int startH = startSec / 3600;
                int startM = (startSec % 3600) / 60;
                int endH = endSec / 3600;
                int endM = (endSec % 3600) / 60;
                sensorTimeModel.setStartTime(startH, startM);
                sensorTimeModel.setEndTime(endH, endM);
                sensorTimeModel.setTimeSwitch(type);
                sensorTimeModel.setTimeInterval(1);

                LogUtils.e("liuliu", "查询的时间1 " + Arrays.toString(mValue));
                if (sensorCallback != null) {
                    sensorCallback.onResult(sensorTimeModel);

                } else {
                    return;
                }
            } else if (mValue[2] == 0x3e) {
                // Same decoding for alarm period 2 (reply to 0x3e), tagged with interval 2. This
                // reply does not cancel the sensor timeout either.
                SensorTimeModel sensorTimeModel = new SensorTimeModel();
                sensorTimeModel.setSuccess(true);
                byte type = mValue[3];
                int startSec = Tools.bytesToInt(Arrays.copyOfRange(mValue, 4, 8));
                int endSec = Tools.bytesToInt(Arrays.copyOfRange(mValue, 8, 12));
                int startH = startSec / 3600;
                int startM = (startSec % 3600) / 60;
                int endH = endSec / 3600;
                int endM = (endSec % 3600) / 60;
                sensorTimeModel.setStartTime(startH, startM);
                sensorTimeModel.setEndTime(endH, endM);
                sensorTimeModel.setTimeSwitch(type);
                sensorTimeModel.setTimeInterval(2);

                LogUtils.e("liuliu", "查询的时间2 " + Arrays.toString(mValue));

                if (sensorCallback != null) {
                    sensorCallback.onResult(sensorTimeModel);
                } else {
                    return;
                }
            } else if (mValue[2] == 0x40) {
                // Period 3 is the last of inquireAlarmTime's three queries, so only this reply
                // cancels sensorTimeoutTask. If it never arrives, the timeout still reports a
                // failure after periods 1 and 2 have been delivered.
                handler.removeCallbacks(sensorTimeoutTask);
                SensorTimeModel sensorTimeModel = new SensorTimeModel();
                sensorTimeModel.setSuccess(true);
                byte type = mValue[3];
                int startSec = Tools.bytesToInt(Arrays.copyOfRange(mValue, 4, 8));
                int endSec = Tools.bytesToInt(Arrays.copyOfRange(mValue, 8, 12));
                int startH = startSec / 3600;
                int startM = (startSec % 3600) / 60;
                int endH = endSec / 3600;
                int endM = (endSec % 3600) / 60;
                sensorTimeModel.setStartTime(startH, startM);
                sensorTimeModel.setEndTime(endH, endM);
                sensorTimeModel.setTimeSwitch(type);
                sensorTimeModel.setTimeInterval(3);
                LogUtils.e("liuliu", "查询的时间3 " + Arrays.toString(mValue));
                if (sensorCallback != null) {
                    sensorCallback.onResult(sensorTimeModel);
                } else {
                    return;
                }
            } else if (mValue[2] == 0x38) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                // Reply to setVibrationsensorStatus (opcode 0x38). On success the GATT cache is
                // refreshed before the callback runs; other status values consume the callback
                // silently.
                MTCOperationCallback callback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        callback.onOperation(true, null);
                        break;
                    case (byte) 0x01:
                        MTException mtException = new MTException(62009, "Failed");
                        callback.onOperation(false, mtException);
                        break;

                }
            } else if (mValue[2] == 0x36) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                // Reply to setVibrationSensitivity (opcode 0x36). Status values other than 0x00
                // and 0x01 still remove the callback and cancel every pending timeoutTask run.
                MTCOperationCallback callback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        callback.onOperation(true, null);
                        break;
                    case (byte) 0x01:
                        MTException mtException = new MTException(62009, "Failed");
                        callback.onOperation(false, mtException);
                        break;
                    default:
                        break;
                }
            } else if (mValue[2] == 0x3a) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                // Reply to opcode 0x3a. The head callback is popped whatever the status; success
                // refreshes the GATT cache first.
                MTCOperationCallback callback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                LogUtils.e("liuliu", "SET_SENSOR_TIME " + Arrays.toString(mValue));
                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        callback.onOperation(true, null);
                        break;
                    case (byte) 0x01:
                        MTException mtException = new MTException(62009, "Failed");
                        callback.onOperation(false, mtException);
                        break;
                    default:
                        break;
                }
            } else if (mValue[2] == 0x3b) {

                // A success only discards one queued copy of the setAlarmTime callback, and the
                // alarm timeout keeps running until the third ack. A failure ends the operation
                // and is reported; the later acks then find the queue empty.
                if (alarmCallbackQueue.size() == 0) {
                    return;
                }
                // A status other than 0x00 or 0x01 returns after the copy has been taken, so the
                // remaining acks can still finish the operation.
                MTCOperationCallback callback = alarmCallbackQueue.removeFirst();
                LogUtils.e("liuliu", "SET_ALARM_TIME 1 " + Arrays.toString(mValue));
                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        break;
                    case (byte) 0x01:
                        handler.removeCallbacks(alarmTimeoutTask);
                        alarmCallbackQueue.clear();
                        callback.onOperation(false, new MTException(62009, "Failed"));
                        break;
                    default:
                        return;
                }
            } else if (mValue[2] == 0x3d) {

                if (alarmCallbackQueue.size() == 0) {
                    return;
                }
                // The second alarm ack follows the same rules as the first.
                MTCOperationCallback callback = alarmCallbackQueue.removeFirst();
                LogUtils.e("liuliu", "SET_ALARM_TIME 2 " + Arrays.toString(mValue));
                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        break;
                    case (byte) 0x01:
                        handler.removeCallbacks(alarmTimeoutTask);
                        alarmCallbackQueue.clear();
                        callback.onOperation(false, new MTException(62009, "Failed"));
                        break;
                    default:
                        return;

                }
            } else if (mValue[2] == 0x3f) {

                // The third alarm ack cancels alarmTimeoutTask and reports to the caller, unless an
                // earlier failure has done so.
                if (alarmCallbackQueue.size() == 0) {
                    return;
                }
                MTCOperationCallback callback = alarmCallbackQueue.removeFirst();

                handler.removeCallbacks(alarmTimeoutTask);
                LogUtils.e("liuliu", "SET_ALARM_TIME 3 " + Arrays.toString(mValue));
                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        callback.onOperation(true, null);
                        break;
                    case (byte) 0x01:
                        MTException mtException = new MTException(62009, "Failed");
                        callback.onOperation(false, mtException);
                        break;
                    default:
                        return;
                }
            } else if (mValue[2] == 0x41) {

                // Reply to setBroadcastRate (opcode 0x41). It pops the callback but leaves any
                // timeoutTask run posted, and an unknown status returns after the callback has
                // been taken.
                if (callbackQueue.size() == 0) {
                    return;
                }
                MTCOperationCallback callback = callbackQueue.removeFirst();

                byte tag = mValue[3];
                switch (tag) {
                    case (byte) 0x00:
                        Tools.refreshDeviceCache(gatt);
                        callback.onOperation(true, null);
                        break;
                    case (byte) 0x01:
                        MTException mtException = new MTException(62009, "Failed");
                        callback.onOperation(false, mtException);
                        break;
                    default:
                        return;
                }

            } else if (mValue[2] == 0x43) {

                if (callbackQueue.size() == 0) {
                    return;
                }
                // Reply to setAccValue (opcode 0x43). Any status other than 0x00 is a failure; a
                // null callback is skipped.
                MTCOperationCallback callback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                if (callback != null) {
                    if (mValue[3] == 0x00) {
                        callback.onOperation(true, null);
                    } else {
                        MTException mtException = new MTException(62009, "Failed");
                        callback.onOperation(false, mtException);
                    }
                }
            } else if (mValue[2] == 0x44) {

                // Only replies whose byte 1 is not 0x02 carry values: byte 3 is the ODR tag, bytes
                // 4 and 5 the threshold, bytes 6 to 9 the duration. A reply with 0x02 is ignored
                // and leaves accTimeoutTask to report the failure.
                if (mValue[1] != 0x02) {
                    handler.removeCallbacks(accTimeoutTask);
                    int threshold = Tools.bytesToInt2(Arrays.copyOfRange(mValue, 4, 6));
                    int duration = Tools.bytesToInt(Arrays.copyOfRange(mValue, 6, 10));
                    LogUtils.e("liuliu", "查询Acc的值 1 odr " + Arrays.toString(mValue) + " 阈值 " + threshold + " duration " + duration);
                    if (sensorCallback != null) {
                        AccModel accModel = new AccModel();
                        accModel.setSuccess(true);
                        accModel.setOdr(mValue[3]);
                        accModel.setWakeupThreshold(threshold);
                        accModel.setWakeupDuration(duration);
                        sensorCallback.onResult(accModel);
                    }
                }
            } else if (mValue[2] == 0x46) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                // Reply to setHighTemperatureSterilization. The result reaches the caller 500 ms
                // later on the main thread, so the callback and status are copied into final
                // locals for the delayed Runnable.
                final MTCOperationCallback callback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                final byte tag = mValue[3];
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (tag == (byte) 0x00) {
                                callback.onOperation(true, null);
                            } else {
                                MTException mtException = new MTException(62009, "Failed");
                                callback.onOperation(false, mtException);
                            }
                        }
                    }
                }, 500);
            } else if (mValue[2] == 0x47) {
                // Reply to the sterilization query: the start and end temperatures are the byte
                // pairs 3–4 and 5–6, each reversed before Tools.byteArrayToShort reads it.
                handler.removeCallbacks(sterilizationTimeoutTask);
                byte[] startTempByte = Arrays.copyOfRange(mValue, 3, 5);
                byte[] endTempByte = Arrays.copyOfRange(mValue, 5, 7);
                Tools.reverse(startTempByte);
                short startTemp = Tools.byteArrayToShort(startTempByte);
                Tools.reverse(endTempByte);
                short endTemp = Tools.byteArrayToShort(endTempByte);
                if (sterilizationCallback != null) {
                    SensorSterilizationModel sensorSterilizationModel = new SensorSterilizationModel();
                    sensorSterilizationModel.setSuccess(true);
                    sensorSterilizationModel.setStartTemp(startTemp);
                    sensorSterilizationModel.setEndTemp(endTemp);
                    sterilizationCallback.onResult(sensorSterilizationModel);
                    return;
                } else {
                    return;
                }
            } else if (mValue[2] == 0x4d && mValue[14] == 0x00) {
                // Device-name reply, accepted only when byte 14 is 0x00. Bytes 3 to 13 (11 bytes)
                // are turned into a string through a hex round trip, trimmed and stored in
                // systeminfos under Constants.deviceName; no callback is invoked.
                handler.removeCallbacks(deviceNameTimeoutTask);
                byte[] deviceNameBytes = Arrays.copyOfRange(mValue, 3, 14);
                String deviceName = new String(Tools.hexStrToStr(Tools.bytesToHexString(deviceNameBytes)));
                deviceName = deviceName.trim();
                systeminfos.put(Constants.deviceName, deviceName);
            } else if (mValue[2] == 0x4c) {
                if (callbackQueue.size() == 0) {
                    return;
                }
                // Reply to modifyDeviceName (opcode 0x4c), delivered with the same 500 ms delay as
                // the 0x46 reply.
                final MTCOperationCallback callback = callbackQueue.removeFirst();
                handler.removeCallbacks(timeoutTask);
                final byte tag = mValue[3];
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (tag == (byte) 0x00) {
                                callback.onOperation(true, null);
                            } else {
                                MTException mtException = new MTException(62009, "Failed");
                                callback.onOperation(false, mtException);
                            }
                        }
                    }
                }, 500);
            } else if (mValue[2] == 0x48) {
                // Sterilization history record. Byte 1 of 0x02 with status 0x01 means failure (tag
                // -1); otherwise bytes 3 to 6 are the time, 7 and 8 the temperature and 9 and 10
                // the count, with both two-byte fields reversed before conversion. The first
                // record cancels the timeout, so later records run without one.
                handler.removeCallbacks(sterilizationTimeoutTask);
                SensorSterilizationModel sensorSterilizationModel = new SensorSterilizationModel();
                if ((mValue[1] == 0x02) && (mValue[3] == 0x01)) {
                    sensorSterilizationModel.setSuccess(false);
                    sensorSterilizationModel.setTag(-1);

                } else {
                    sensorSterilizationModel.setSuccess(true);
                    sensorSterilizationModel.setTime(Tools.bytesToLong(Arrays.copyOfRange(mValue, 3, 7)));
                    byte[] rotateTemp = Arrays.copyOfRange(mValue, 7, 9);
                    Tools.reverse(rotateTemp);
                    sensorSterilizationModel.setSterilizationTemp(Tools.bytesToInt2(rotateTemp));
                    byte[] rotateCount = Arrays.copyOfRange(mValue, 9, 11);
                    Tools.reverse(rotateCount);
                    sensorSterilizationModel.setSterilizationCount(Tools.bytesToInt2(rotateCount));
                }
                if (sterilizationCallback != null) {
                    sterilizationCallback.onResult(sensorSterilizationModel);
                } else {
                    return;
                }
            } else if (mValue[2] == 0x4b) {
                // Reply to cleanHighTempSterilizationHistory: status 0x00 succeeds, and anything
                // else fails with tag -1.
                handler.removeCallbacks(sterilizationTimeoutTask);
                SensorSterilizationModel sensorSterilizationModel = new SensorSterilizationModel();
                if ((mValue[3] == 0x00)) {
                    sensorSterilizationModel.setSuccess(true);
                } else {
                    sensorSterilizationModel.setTag(-1);
                    sensorSterilizationModel.setSuccess(false);
                }

                if (sterilizationCallback != null) {
                    sterilizationCallback.onResult(sensorSterilizationModel);
                } else {
                    return;
                }

            }

        }

        // sendEncrypted calls this with false when it cannot send. The body is empty, so a caller
        // learns of that only through its operation's timeout.
        @Override
        public void onWriteData(boolean status) {
        }
    };

    /**
     * sensorHandler's result callback and operate flag are the ones the history branches of
     * onReceiveData use.
     */
    private final MTSensorHandler sensorHandler = new MTSensorHandler(writeCallback);
    private MTSlotHandler slotHandler = new MTSlotHandler(writeCallback);
    private SetTriggerListener setTriggerListener;
    private WriteOTAListener otaListener;
    /**
     * A new Runnable is created by each updateByOTA call. Until then it is null, and
     * getOtaListener's removeCallbacks has nothing to remove.
     */
    private Runnable otaTimeoutTask;

    /**
     * When a password change or factory reset is pending, its timeout is cancelled and its flags
     * are cleared before the head callback is popped. It is null if the queue is empty.
     */
    protected MTCOperationCallback takeCallback() {
        if (modifyingPassword || resettingFactory) {
            modifyingPassword = false;
            resettingFactory = false;
            handler.removeCallbacks(timeoutTask);
        }
        return callbackQueue.pollFirst();
    }

    /**
     * Writes radio TX power and advertised TX power as one byte each (truncated by the cast), then
     * the advertising interval as two bytes from Tools.toTwoByteArray, all to the config service.
     * writeSlotFrame calls it after writing the active slot.
     */
    private void writeFrameParams(MinewFrame minewFrame) {

        int radiotxPower = minewFrame.getRadiotxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.RADIO_TX_POWER_UUID, new byte[]{(byte) radiotxPower});
        int advtxPower = minewFrame.getAdvtxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_TX_POWER_UUID, new byte[]{(byte) advtxPower});
        int advInterval = minewFrame.getAdvInterval();//广播间隔
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_INTERVAL_UUID, Tools.toTwoByteArray(advInterval));
    }

    /**
     * 向此设备发送消息并期望得到返回。
     *
     * @param data     下行消息。
     * @param callback 设备响应。
     */
    private void sendWithCallback(byte[] data, MTCOperationCallback callback) {
        // The callback is queued before the write, so it is in place before any reply can pop it.
        // No timeout is posted here; resetFactorySetting posts its own.
        callbackQueue.add(callback);
        sendEncrypted(Tools.getWriteData((byte) 0x13, data));
    }

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    protected void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    protected void setAesKeyHalf(byte[] bytes) {
        // Bytes 0 to 7 of the argument fill key bytes 8 to 15, so the argument needs at least 8
        // bytes.
        for (int i = 8; i < aesKey.length; i++) {
            aesKey[i] = bytes[i - 8];
        }
    }

    protected MtConnectionHandlerListener getConnectionListener() {
        return connectionListener;
    }

    protected void setAesKey(byte[] aesKey) {
        // Copies aesKey.length bytes to the start of the key. A 16-byte array replaces the whole
        // key, an 8-byte one only the first half, and more than 16 bytes throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < aesKey.length; i++) {
            this.aesKey[i] = aesKey[i];
        }
    }

    /**
     * Returns the live key array, so changes the caller makes alter what sendEncrypted encrypts
     * with.
     */
    protected byte[] getAesKey() {
        return aesKey;
    }

    /**
     * 计算各slot广播状态的位图
     *
     * @param curSlot       正在编辑的slot
     * @param broadCastType 0 不广播，非0 广播
     */
    public int calculateBroadCastRate(int curSlot, int broadCastType) {
        // Sets bit n for each frame on slot n that broadcasts; the slot being edited uses
        // broadCastType instead of its stored rate. Slots 0, 1 and 2 with rates 1, 0 and 1 and
        // curSlot 1 give 1+2+4 = 7 for type 1 and 1+4 = 5 for type 0. Bits are summed, so two
        // frames with the same slot number would add that bit twice.
        int value = 0;
        for (MinewFrame frame :
                allFrames) {
            int slot = frame.getCurSlot();
            int broadCastRate = frame.getBroadcastRate();
            double v = 0;
            if (slot == curSlot) {
                if (broadCastType != 0) {
                    v = Math.pow(2, slot);
                }
            } else {
                if (broadCastRate != 0) {
                    v = Math.pow(2, slot);
                }
            }
            value = value + (int) v;
        }

        return value;
    }

    /**
     * 清除高温灭菌历史数据
     */
    public void cleanHighTempSterilizationHistory(MTSensorOperateCallback<SensorSterilizationModel> callback) {
        // Registers the receiver, sends opcode 0x4b, then arms the 5 s sterilization timeout,
        // which the 0x4b reply cancels.
        sterilizationCallback = callback;
        sendEncrypted(Tools.getWriteData((byte) 0x4b, new byte[]{(byte) 0x00}));
        handler.postDelayed(sterilizationTimeoutTask, 5000);

    }

    /**
     * ConnectService takes the listener when the beacon drops the link to update, so the 25 s
     * failure of updateByOTA is cancelled here.
     */
    protected WriteOTAListener getOtaListener() {
        handler.removeCallbacks(otaTimeoutTask);
        return otaListener;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    private void sendEncrypted(byte[] data) {
        // With no GATT, or a state other than connected, the data is dropped and
        // onWriteData(false) is called. A callback queued for that command stays queued until a
        // timeout removes it.
        if (gatt == null || connectState != ConnectState.ConnectionStateConnected) {
            if (connectionListener == null) {
                return;
            }
            connectionListener.onWriteData(false);
            return;
        }
        try {
            // AESTools.encrypt uses the current key. Any exception is printed and reported the
            // same way as a disconnected send.
            data = AESTools.encrypt(aesKey, data);
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, data);
        } catch (Exception e) {
            e.printStackTrace();
            if (connectionListener == null) {
                return;
            }
            connectionListener.onWriteData(false);
        }
    }

    public MTSensorHandler getMtSensorHandler() {
        return sensorHandler;
    }

    public MTSlotHandler getMtSlotHandler() {
        return slotHandler;

    }

    /**
     * @return 需要密码还是无密码
     */
    public PasswordState getPasswordState() {
        // Derived from mTConnectionFeature on each call, not from the passwordState field that
        // setPasswordState stores.
        if (mTConnectionFeature.isPasswordRequired()) {//需要密码
            return PasswordState.PASSWORD_REQUIRE;
        } else {//不需要
            return PasswordState.PASSWORD_NO;
        }
    }

    /**
     * 设置密码状态
     *
     * @param passwordState 需要密码或无密码
     */
    public void setPasswordState(PasswordState passwordState) {
        switch (passwordState) {
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setPasswordRequired(true);
                break;
            case PASSWORD_NO:
                mTConnectionFeature.setPasswordRequired(false);
                break;
            default:
                break;
        }
        // The stored field is not what getPasswordState reads; the feature flag set above is.
        this.passwordState = passwordState;
    }

    /**
     * 修改各slot的可连接状态
     *
     * @param connectable 是否可连接
     * @param callback    发送结果会在此回调
     */
    public void updateConnectable(Connectable connectable, MTCOperationCallback callback) {
        // Queues the callback and posts a 3 s timeout before the packet is built; the write
        // happens at the end of each case.
        callbackQueue.add(callback);
        handler.postDelayed(timeoutTask, 3000);

        // The SET_CONNECTABLE header is followed by 13 random bytes. Positions 3 to 14 are then
        // overwritten with six slot/flag pairs, so only bytes outside that range keep their random
        // values.
        byte[] randomBytes = Tools.ranDomBytes(13);
        byte[] bytes = Tools.byteMerger(Constants.SET_CONNECTABLE, randomBytes);
        Version version = mTConnectionFeature.getVersion();
        switch (connectable) {
            case CONNECTABLE_YES:
                //修改设备标志位可连接
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
                // Picks the one slot that becomes connectable: the frame with the smallest nonzero
                // advertising interval below 50000, ties going to the earlier frame. Intervals 0,
                // 900 and 300 choose the third frame. If none qualifies the slot stays -1 and
                // every flag is 0x00.
                int mMinadvIntervalSlot = -1;//最小广播间隔的slot
                int mMinadvInterval = 5000 * 10;
                // From version 4 on, and with trigger support, only the first getSlotAtitude slots
                // are scanned, and a slot counts only if its trigger is none or always
                // advertising. Both triggers and allFrames must hold at least that many entries.
                if (version.getValue() >= 4 && mTConnectionFeature.supportTriggers.size() > 0) {
                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        //如果帧类型为none就不筛选
                        if (allFrames.get(i).getFrameType() != FrameType.FrameNone) {
                            //获取触发条件
                            Trigger trigger = triggers.get(i);
                            //无触发或始终广播
                            if (trigger.getTriggerType() == TriggerType.TRIGGER_SRC_NONE || trigger.isAlwaysAdvertising()) {
                                int advInterval = allFrames.get(i).getAdvInterval();
                                if (advInterval != 0 && advInterval < mMinadvInterval) {
                                    mMinadvInterval = advInterval;
                                    mMinadvIntervalSlot = allFrames.get(i).getCurSlot();
                                }
                            }
                        }
                    }
                } else {//找出广播间隔最小且不为0的slot
                    for (MinewFrame minewFrame : allFrames) {
                        int advInterval = minewFrame.getAdvInterval();
                        if (advInterval != 0 && advInterval < mMinadvInterval && minewFrame.getFrameType() != FrameType.FrameNone) {
                            mMinadvInterval = advInterval;
                            mMinadvIntervalSlot = minewFrame.getCurSlot();
                        }
                    }
                }
                // i runs 4, 6, …, 14 while slot runs 0 to 5, so exactly six slots are encoded and
                // allFrames needs at least six entries. Only a broadcastRate of exactly 1 counts
                // as broadcasting here.
                for (int i = 4, slot = 0; i < 15; i += 2, slot++) {
                    //设置Slot
                    bytes[i - 1] = (byte) slot;
                    if (mMinadvIntervalSlot == -1) {
                        bytes[i] = (byte) 0x00;
                    } else {
                        int broadCastRate = allFrames.get(slot).getBroadcastRate();
                        // The chosen slot gets 0x06 only if it broadcasts; if it does not, it gets
                        // 0x00, as in the no-candidate case.
                        if (slot == mMinadvIntervalSlot) {
                            if (broadCastRate == 1) {
                                //可连接 广播
                                bytes[i] = (byte) 0x06;
                            } else {
                                //不广播
                                bytes[i] = (byte) 0x00;
                            }
                        } else {
                            if (broadCastRate == 1) {
                                //不可连接 广播
                                bytes[i] = (byte) 0x0A;
                            } else {
                                //不可连接 不广播
                                bytes[i] = (byte) 0x03;
                            }
                        }
                    }
                }
                sendEncrypted(bytes);
                break;
            case CONNECTABLE_NO:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
                // When the device is set not connectable, there is no interval search: each slot
                // gets 0x0A or 0x03 according to its rate.
                for (int i = 4, slot = 0; i < 15; i += 2, slot++) {
                    //设置Slot
                    bytes[i - 1] = (byte) slot;

                    int broadCastRate = allFrames.get(slot).getBroadcastRate();
                    if (broadCastRate == 1) {
                        //不可连接 广播
                        bytes[i] = (byte) 0x0A;
                    } else {
                        //不可连接 不广播
                        bytes[i] = (byte) 0x03;
                    }
                }
                sendEncrypted(bytes);
                break;
        }
    }

    /**
     * 设置高温灭菌参数
     */
    public void setHighTemperatureSterilization(MTCOperationCallback callback, int temperature, int time) {
        // Sends the temperature as two bytes from Tools.intToBytes2, followed by the time from
        // Tools.intToBytes, as opcode 0x46. A 0x46 reply or the 5 s timeout ends the operation.
        byte[] temBytes = Tools.intToBytes2(temperature);
        byte[] timeBytes = Tools.intToBytes(time);
        byte[] sumByte = Tools.byteMerger(temBytes, timeBytes);
        callbackQueue.add(callback);
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x46, sumByte));
    }

    /**
     * 查询高温灭菌参数
     */
    public void inquireSterilizationValue(MTSensorOperateCallback callback) {
        // The timeout is armed before the write. Either a 0x47 reply cancels it, or after 4 s it
        // reports tag -2 and drops the callback.
        sterilizationCallback = callback;
        handler.postDelayed(sterilizationTimeoutTask, 4000);
        sendEncrypted(Tools.getWriteData((byte) 0x47, new byte[]{(byte) 0x00}));
    }

    /**
     * 查询高温灭菌记录
     */
    public void readHighTempSterilizationHistory(byte[] count, MTSensorOperateCallback<SensorSterilizationModel> callback) {
        // Sends 0x4a, sleeps 100 ms on the calling thread (blocking it, the main thread included),
        // then sends 0x48 with the caller's count bytes. Each 0x48 record goes to the callback,
        // and the 5 s timeout is cancelled by the first record.
        sterilizationCallback = callback;
        sendEncrypted(Tools.getWriteData((byte) 0x4a, new byte[]{(byte) 0x00}));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtils.e(e.getMessage());
        }
        sendEncrypted(Tools.getWriteData((byte) 0x48, count));

        handler.postDelayed(sterilizationTimeoutTask, 5000);

    }

    /**
     * 设置振动传感器的敏感度
     */
    public void setVibrationSensitivity(byte[] sensitivity, MTCOperationCallback callback) {
        // Opcode 0x36; the 0x36 reply or the 5 s timeout completes the callback.
        callbackQueue.add(callback);
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x36, sensitivity));

    }

    /**
     * 查询振动传感器的状态
     */
    public void inquireVibrationsensorStatus(MTSensorOperateCallback callback) {
        // Both vibration queries share sensorCallback and sensorTimeoutTask. The reply (0x39 here,
        // 0x37 for sensitivity) cancels the timeout.
        sensorCallback = callback;
        handler.postDelayed(sensorTimeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x39, new byte[]{(byte) 0x00}));
    }

    /**
     * 查询振动传感器的灵敏度
     */
    public void inquireVibrationSensitivity(MTSensorOperateCallback callback) {
        sensorCallback = callback;
        handler.postDelayed(sensorTimeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x37, new byte[]{(byte) 0x00}));
    }

    /**
     * 设置振动传感器状态
     */
    public void setVibrationsensorStatus(byte[] state, MTCOperationCallback callback) {
        // Opcode 0x38; the 0x38 reply refreshes the GATT cache on success before the callback
        // runs.
        callbackQueue.add(callback);
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x38, state));
    }

    /**
     * 获取ACC参数的可选范围
     */
    public List<AccParamsModel> getSetAccParamsValue() {
        // Builds the nine selectable ODRs. Each pair holds a label such as "25Hz" and the list
        // index, so 25 Hz has index 2. The largest wake-up duration is 127000 divided by the ODR,
        // truncated: 400 Hz gives 317 and 5376 Hz gives 23. Every entry gets the same 0–2000 mg
        // threshold range.
        List<AccParamsModel> list = new ArrayList<>();
        int[] odrValues = new int[]{1, 10, 25, 50, 100, 200, 400, 1600, 5376};
        for (int i = 0; i < odrValues.length; i++) {
            AccParamsModel paramsModel = new AccParamsModel();
            paramsModel.setOrdsValues(Pair.create(odrValues[i] + "Hz", i));
            paramsModel.setWakeupTimeValues(new int[]{0, 2000});
            paramsModel.setWakeupTimeValuesUnit("mg");
            switch (odrValues[i]) {
                case 1:
                    paramsModel.setWakeupDurationValues(new int[]{0, 127000});
                    break;
                case 10:
                    paramsModel.setWakeupDurationValues(new int[]{0, 12700});
                    break;
                case 25:
                    paramsModel.setWakeupDurationValues(new int[]{0, 5080});
                    break;
                case 50:
                    paramsModel.setWakeupDurationValues(new int[]{0, 2540});
                    break;
                case 100:
                    paramsModel.setWakeupDurationValues(new int[]{0, 1270});
                    break;
                case 200:
                    paramsModel.setWakeupDurationValues(new int[]{0, 635});
                    break;
                case 400:
                    paramsModel.setWakeupDurationValues(new int[]{0, 317});
                    break;
                case 1600:
                    paramsModel.setWakeupDurationValues(new int[]{0, 79});
                    break;
                case 5376:
                    paramsModel.setWakeupDurationValues(new int[]{0, 23});
                    break;
            }
            paramsModel.setWakeupDurationValuesUnit("ms");
            list.add(paramsModel);
        }
        return list;
    }

    /**
     * 设置ACC参数
     *
     * @param callback      回调
     * @param odrTag        频率
     * @param threshold     阈值
     * @param durationValue 持续时间
     */
    public void setAccValue(MTCOperationCallback callback, int odrTag, int threshold, int durationValue) {

        // Packet layout: one ODR byte, two threshold bytes from Tools.intToBytes2, then the
        // duration from Tools.intToBytes, sent as opcode 0x43.
        byte[] odrBytes = new byte[]{(byte) odrTag};
        byte[] thresholdBytes = Tools.intToBytes2(threshold);
        byte[] durationValueBytes = Tools.intToBytes(durationValue);
        byte[] send = Tools.byteMerger(Tools.byteMerger(odrBytes, thresholdBytes), durationValueBytes);
        callbackQueue.add(callback);
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x43, send));
    }

    /**
     * 查询acc
     */
    public void inquireAccValue(MTSensorOperateCallback callback) {
        // The 0x44 reply cancels accTimeoutTask and reports through sensorCallback, which the
        // other sensor queries also overwrite.
        sensorCallback = callback;
        handler.postDelayed(accTimeoutTask, 4000);
        sendEncrypted(Tools.getWriteData((byte) 0x44, new byte[]{(byte) 0x00}));
    }

    /**
     * 设置设备的三个闹钟时间
     *
     * @param callback 第三个闹钟设置完成后回调
     */
    public void setAlarmTime(String startTime1, String endTime1, int time1Type, String startTime2, String endTime2, int time2Type, String startTime3, String endTime3, int time3Type, MTCOperationCallback callback) {
        // One queued copy for each of the three acknowledgements. FrameUtils returns complete
        // packets, so they are sent without Tools.getWriteData, in period order 1, 2, 3.
        alarmCallbackQueue.add(callback);
        alarmCallbackQueue.add(callback);
        alarmCallbackQueue.add(callback);
        handler.postDelayed(alarmTimeoutTask, 8000);

        byte[] bytes3Time1 = FrameUtils.setVibrationTime1(startTime1, endTime1, time1Type);
        byte[] bytes3Time2 = FrameUtils.setVibrationTime2(startTime2, endTime2, time2Type);
        byte[] bytes3Time3 = FrameUtils.setVibrationTime3(startTime3, endTime3, time3Type);

        sendEncrypted(bytes3Time1);
        sendEncrypted(bytes3Time2);
        sendEncrypted(bytes3Time3);

    }

    /**
     * 查询当前已经设置的闹钟时间
     */
    public void inquireAlarmTime(MTSensorOperateCallback callback) {
        // Three queries are sent back to back. Replies 0x3c, 0x3e and 0x40 each deliver one
        // SensorTimeModel, so the callback runs up to three times, and the 6 s timeout reports a
        // failure if 0x40 has not arrived.
        sensorCallback = callback;
        handler.postDelayed(sensorTimeoutTask, 6000);
        byte[] inquireAlarm1 = Tools.getWriteData((byte) 0x3c, new byte[]{(byte) 0x00});
        byte[] inquireAlarm2 = Tools.getWriteData((byte) 0x3e, new byte[]{(byte) 0x00});
        byte[] inquireAlarm3 = Tools.getWriteData((byte) 0x40, new byte[]{(byte) 0x00});
        sendEncrypted(inquireAlarm1);
        sendEncrypted(inquireAlarm2);
        sendEncrypted(inquireAlarm3);

    }

    /**
     * 设置设备名称
     *
     * @param deviceName 设备名称
     * @param callback   设置回调
     */

    public void modifyDeviceName(byte[] deviceName, MTCOperationCallback callback) {
        // Opcode 0x4c carries the caller's name bytes unchanged. The reply reaches the callback
        // 500 ms after it arrives.
        callbackQueue.add(callback);
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x4c, deviceName));
    }

    /**
     * 查询设备名称，结果存入 systeminfos
     */
    public void queryDeviceName() {
        // Sleeps 100 ms on the calling thread before arming the empty name timeout and sending
        // 0x4d. The name appears in systeminfos only when the reply arrives, so reading it right
        // after this call can still return the old value.
        try {
            Thread.sleep(100);
            handler.postDelayed(deviceNameTimeoutTask, 4000);
            sendEncrypted(Tools.getWriteData((byte) 0x4d, new byte[]{(byte) 0x00}));
            LogUtils.e("查询设备名称 ");
        } catch (InterruptedException e) {
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * 关机
     */
    public void powerOff(MTCOperationCallback callback) {

        // Throws before queuing when systeminfos holds the model number "Beacon Plus-BL"; an
        // absent or empty model number lets the command through. No timeout is posted for this
        // command.
        String modelNumber = systeminfos.get(Constants.modlenumber);
        if (!TextUtils.isEmpty(modelNumber)) {
            if ("Beacon Plus-BL".equals(modelNumber)) {
                throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
            }
        }
        callbackQueue.add(callback);
        sendEncrypted(Tools.getWriteData((byte) 0x1b, new byte[]{(byte) 0x00}));
    }

    /**
     * 设置设备的广播位图
     */
    public void setBroadcastRate(int value, MTCOperationCallback callback) {
        callbackQueue.add(callback);
        // Sends the bitmap from calculateBroadCastRate as a single byte with opcode 0x41. The
        // value goes through its hex string and back, so 7 becomes "7" and then byte 7. No timeout
        // is posted.
        sendEncrypted(Tools.getWriteData((byte) 0x41, new byte[]{(byte) Byte.valueOf(Integer.toHexString(value), 16)}));
    }

    /**
     * 修改密码
     */
    public void modifyPassword(String password, MTCOperationCallback callback) {
        callbackQueue.add(callback);
        // The flag makes takeCallback cancel the timeout when it hands out this callback. The
        // password bytes come from String.getBytes with the platform default charset.
        modifyingPassword = true;
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x13, password.getBytes()));
    }

    /**
     * 移除密码
     */
    public void removePassword(MTCOperationCallback callback) {
        callbackQueue.add(callback);
        // Opcode 0x14. A reply with 0x02 in byte 1 and 0x14 in byte 2 completes it.
        handler.postDelayed(timeoutTask, 5000);
        sendEncrypted(Tools.getWriteData((byte) 0x14, new byte[]{(byte) 0x00}));
    }

    /**
     * 恢复出厂设置
     */
    public void resetFactorySetting(MTCOperationCallback callback) {
        // Two callbacks are queued: an internal one for the RESETPASSWORD exchange, which
        // sendWithCallback sends as opcode 0x13, then the caller's. On success the internal one
        // writes 0x0b to the factory-reset characteristic and leaves the caller's callback queued
        // for takeCallback or the 5 s timeout. On failure it clears the flag, cancels the timeout
        // and fails the caller's callback.
        resettingFactory = true;
        sendWithCallback(Constants.RESETPASSWORD, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean success, MTException exception) {
                if (success) {
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.FACTORY_RESET_UUID, new byte[]{0x0b});
                } else {
                    resettingFactory = false;
                    handler.removeCallbacks(timeoutTask);
                    // The internal callback has already been taken from the queue when it runs, so
                    // the head here is the caller's callback, queued right after it.
                    MTCOperationCallback mtcOperationCallback = callbackQueue.removeFirst();
                    MTException mtException = new MTException(62009, "Failed");
                    mtcOperationCallback.onOperation(false, mtException);
                }
            }
        });
        callbackQueue.add(callback);
        // Posted after both callbacks are queued. If it fires, it fails the internal callback,
        // whose failure path then fails the caller's callback as well.
        handler.postDelayed(timeoutTask, 5000);
    }

    /**
     * 设置触发条件
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener callback) {
        // The stored trigger at its slot is replaced before sending, so triggers holds the new
        // trigger even if the device rejects it. The slot index must already exist in the list, or
        // set throws.
        setTriggerListener = callback;
        this.triggers.set(trigger.getCurSlot(), trigger);
        byte[] data = buildTriggerData(trigger);
        sendEncrypted(Tools.getWriteData((byte) 0x17, data));
    }

    public void setWriteOTAListener(WriteOTAListener listener) {
        otaListener = listener;
    }

    /**
     * 进入OTA，25秒后视为失败
     */
    public void updateByOTA(Context context, WriteOTAListener listener) {
        otaListener = listener;
        isOTA = true;
        // It reports failure after 25 s unless the beacon drops the link to update first.
        otaTimeoutTask = new Runnable() {
            @Override
            public void run() {
                isOTA = false;
                otaListener.onWriteOTA(false);
            }
        };
        handler.postDelayed(otaTimeoutTask, 25000);
        // The OTA command is the OTA header followed by 12 random bytes, encrypted like any other
        // command.
        byte[] randomBytes = Tools.ranDomBytes(12);
        sendEncrypted(Tools.byteMerger(Constants.OTA, randomBytes));
    }

    /**
     * 根据frame信息写入广播到指定slot
     *
     * @param baseFrame    待写入的frame
     * @param mCurSlot     待写入的slot
     * @param mtcOperateCallback 结果回调
     */
    public void writeSlotFrame(MinewFrame baseFrame, int mCurSlot, MTCOperationCallback mtcOperateCallback) {

        // The frame is stored at mCurSlot before validation, so a frame that fails checkWriteData
        // still replaces that slot's entry locally.
        baseFrame.setCurSlot(mCurSlot);
        allFrames.set(mCurSlot, baseFrame);
        switch (baseFrame.getFrameType()) {
            case FrameiBeacon:
                IBeaconFrame beaconFrame = (IBeaconFrame) baseFrame;
                //校验完数据才允许写入
                if (beaconFrame.checkWriteData()) {
                    // Two data packets are written in order after the active slot and the frame
                    // parameters.
                    byte[][] multipackBytes = FrameUtils.buildNewiBeaconSlotData(beaconFrame.getUuid(), beaconFrame.getMajor(), beaconFrame.getMinor(), beaconFrame.getAdvtxPower());
                    LogUtils.e("tag", Tools.bytesToHexString(multipackBytes[0]));
                    LogUtils.e("tag", Tools.bytesToHexString(multipackBytes[1]));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                    writeFrameParams(beaconFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, multipackBytes[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, multipackBytes[1]);
                    //写入可连接位置
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException exception) {
                            // The wrapper cancels timeoutTask itself and turns any failure into
                            // 62009, dropping the original exception.
                            handler.removeCallbacks(timeoutTask);
                            if (mtcOperateCallback != null) {
                                if (success) {
                                    mtcOperateCallback.onOperation(true, null);
                                } else {
                                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutTask, 5000 * 30000);
                } else {
                    // A frame that fails checkWriteData is rejected with no write at all; here
                    // mtcOperateCallback must be non-null.
                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameAltBeacon:
                AltBeaconFrame altBeaconFrame = (AltBeaconFrame) baseFrame;
                if (altBeaconFrame.checkWriteData()) {
                    byte[][] multipackBytes1 = FrameUtils.buildNewAltBeaconSlotData(altBeaconFrame.getUuid(), altBeaconFrame.getMajor(), altBeaconFrame.getMinor(), altBeaconFrame.getAdvtxPower());
                    LogUtils.e("tag", Tools.bytesToHexString(multipackBytes1[0]));
                    LogUtils.e("tag", Tools.bytesToHexString(multipackBytes1[1]));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                    writeFrameParams(altBeaconFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, multipackBytes1[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, multipackBytes1[1]);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException exception) {
                            handler.removeCallbacks(timeoutTask);
                            if (mtcOperateCallback != null) {
                                if (success) {
                                    mtcOperateCallback.onOperation(true, null);
                                } else {
                                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutTask, 5000 * 30000);
                } else {
                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameLineBeacon:
                // LINE beacon frames are not validated and get the generic dynamic slot data for
                // their frame type.
                MinewFrame lineBeaconFrame = (LineBeaconFrame) baseFrame;
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                writeFrameParams(lineBeaconFrame);
                byte[] lineBeaconData = FrameUtils.buildNewDynamicSlotData(lineBeaconFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, lineBeaconData);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException exception) {
                        handler.removeCallbacks(timeoutTask);
                        if (mtcOperateCallback != null) {
                            if (success) {
                                mtcOperateCallback.onOperation(true, null);
                            } else {
                                mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                            }
                        }
                    }
                });
                handler.postDelayed(timeoutTask, 5000);
                break;
            case FrameUID:
                UidFrame uidFrame = (UidFrame) baseFrame;
                if (uidFrame.checkWriteData()) {
                    byte[] uidData = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                    LogUtils.e("tag", Tools.bytesToHexString(uidData));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                    writeFrameParams(uidFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, uidData);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException exception) {
                            handler.removeCallbacks(timeoutTask);
                            if (mtcOperateCallback != null) {
                                if (success) {
                                    mtcOperateCallback.onOperation(true, null);
                                } else {
                                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutTask, 5000);
                } else {
                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                }
                break;
            case FrameURL:
                allFrames.set(mCurSlot, baseFrame);
                UrlFrame urlFrame = (UrlFrame) baseFrame;
                if (urlFrame.checkWriteData()) {
                    byte[] urlData = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    // FrameUtils.buildMultiPackageSlotData splits the URL data, and each package
                    // is written in order after the parameters.
                    byte[][] multipackBytes2 = FrameUtils.buildMultiPackageSlotData(urlData, (byte) 0x10, (byte) 0xFF);
                    //写入slot
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                    writeFrameParams(urlFrame);
                    for (int i = 0; i < multipackBytes2.length; i++) {
                        LogUtils.e("tag", Tools.bytesToHexString(multipackBytes2[i]));
                        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, multipackBytes2[i]);
                    }
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean success, MTException exception) {
                            handler.removeCallbacks(timeoutTask);
                            if (mtcOperateCallback != null) {
                                if (success) {
                                    mtcOperateCallback.onOperation(true, null);
                                } else {
                                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutTask, 5000);
                } else {
                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                }

                break;
            case FramePhotoresistance:
            case FrameTLM:
            case FrameAccSensor:
            case FrameHTSensor:
            case FrameForceSensor:
            case FrameLightSensor:
            case FramePIRSensor:
            case FrameTempSensor:
            case FrameTVOCSensor:
            case FrameSixAxis:
            case FrameMAG:
            case FrameAP:
            case FrameTamperProof:
            case FrameVibration:
            case FrameLeakage:
            case FrameGInfo:
            case FrameAutoclaveCycles:

                // A sensor frame type may sit on only one slot. The new frame is already at
                // mCurSlot with that slot number, so only another slot holding the same type sets
                // the flag: FrameHTSensor already on slot 2 rejects writing it to slot 4 with
                // 62009, before anything is written.
                boolean isAlreadyUsed = false;
                for (MinewFrame frame : allFrames) {
                    if (frame.getFrameType() == baseFrame.getFrameType() && frame.getCurSlot() != mCurSlot) {
                        isAlreadyUsed = true;
                    }
                }
                if (isAlreadyUsed) {
                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));
                    return;
                }
                byte[] dynamicSlotData = FrameUtils.buildNewDynamicSlotData(baseFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                writeFrameParams(baseFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, dynamicSlotData);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException exception) {
                        handler.removeCallbacks(timeoutTask);
                        if (mtcOperateCallback != null) {
                            if (success) {
                                mtcOperateCallback.onOperation(true, null);
                            } else {
                                mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                            }
                        }
                    }
                });
                handler.postDelayed(timeoutTask, 5000);
                break;
            case FrameDeviceInfo:
                // Same single-slot rule for device-info frames; a duplicate is reported to the
                // callback as 62009.
                boolean isAlreadyUsed1 = false;
                for (MinewFrame frame : allFrames) {
                    if (frame.getFrameType() == FrameType.FrameDeviceInfo && frame.getCurSlot() != mCurSlot) {
                        isAlreadyUsed1 = true;
                    }
                }
                if (isAlreadyUsed1) {
                    new MTException(60018, "can not config two DeviceInfo Slot");
                    mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));
                    return;
                }
                DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) baseFrame;
                byte[] deviceInfoData = FrameUtils.buildNewDeviceInfoSlotData();
                LogUtils.e("tag", Tools.bytesToHexString(deviceInfoData));
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                writeFrameParams(deviceInfoFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, deviceInfoData);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException exception) {
                        handler.removeCallbacks(timeoutTask);
                        if (mtcOperateCallback != null) {
                            if (success) {
                                mtcOperateCallback.onOperation(true, null);
                            } else {
                                mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));

                            }
                        }
                    }
                });
                handler.postDelayed(timeoutTask, 5000);
                break;

            case FrameNone:
                // Clearing a slot writes four fixed data bytes and a zero two-byte interval, while
                // the frame object in allFrames keeps an interval of 100. updateConnectable's
                // interval search skips this slot because its type is FrameNone.
                baseFrame.setAdvInterval(100);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ACTIVE_SLOT_UUID, new byte[]{(byte) mCurSlot});
                byte[] advData = new byte[]{0x00, 0x00, (byte) 0xFF, (byte) 0xFF};
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_SLOT_DATA_UUID, advData);
                byte[] advIntervalData = new byte[]{(byte) 0x00, (byte) 0x00};
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.CONFIG_SERVICE_UUID, BleUuids.ADV_INTERVAL_UUID, advIntervalData);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean success, MTException exception) {
                        handler.removeCallbacks(timeoutTask);
                        if (mtcOperateCallback != null) {
                            if (success) {
                                mtcOperateCallback.onOperation(true, null);
                            } else {
                                mtcOperateCallback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    }
                });
                handler.postDelayed(timeoutTask, 5000 * 30000);
                break;

        }
    }

    /**
     * 生成触发条件数据
     *
     * @param trigger 触发条件
     * @return 发送数据
     */

    private byte[] buildTriggerData(Trigger trigger) {
        byte[] data;
        // Layout: slot byte, trigger code byte, the condition from Tools.intToBytes, and for
        // versions above 4 four more bytes. A trigger type outside the cases leaves the code at 0,
        // the same as MOTION_DETECT.
        int slot = trigger.getCurSlot();
        TriggerType triggerType = trigger.getTriggerType();
        int condition = trigger.getCondition();

        byte[] head = new byte[2];
        head[0] = (byte) slot;
        switch (triggerType) {
            case MOTION_DETECT: {
                head[1] = (byte) 0;
                break;
            }
            case TEMPERATURE_ABOVE_ALARM: {
                head[1] = (byte) 1;
                break;
            }
            case TEMPERATURE_BELOW_ALARM: {
                head[1] = (byte) 2;
                break;
            }
            case HUMIDITY_ABOVE_ALRM: {
                head[1] = (byte) 3;
                break;
            }
            case HUMIDITY_BELOW_ALRM: {
                head[1] = (byte) 4;
                break;
            }
            case LIGHT_ABOVE_ALRM: {
                head[1] = (byte) 5;
                break;
            }
            case LIGHT_BELOW_ALARM: {
                head[1] = (byte) 11;
                break;
            }
            case BTN_PUSH_EVT: {
                head[1] = (byte) 6;
                break;
            }
            case BTN_RELEASE_EVT: {
                head[1] = (byte) 7;
                break;
            }
            case BTN_STAP_EVT: {
                head[1] = (byte) 8;
                break;
            }
            case BTN_DTAP_EVT: {
                head[1] = (byte) 9;
                break;
            }
            case BTN_TTAP_EVT: {
                head[1] = (byte) 10;
                break;
            }
            case FORCE_ABOVE_ALRM: {
                head[1] = (byte) 12;
                break;
            }
            case FORCE_BELOW_ALRM: {
                head[1] = (byte) 13;
                break;
            }
            case PIR_DETECT: {
                head[1] = (byte) 14;
                break;
            }
            case TVOC_ABOVE_ALARM: {
                head[1] = (byte) 15;
                break;
            }
            case TVOC_BELOW_ALARM: {
                head[1] = (byte) 16;
                break;
            }
            case VIBRATION_DETECT: {
                head[1] = (byte) 17;
                break;
            }
            case LEAKAGE_ALARM: {
                head[1] = (byte) 18;
                break;
            }
            case TRIGGER_SRC_NONE: {
                head[1] = (byte) 255;
                break;
            }
            default:
                break;
        }
        byte[] conditionByte = Tools.intToBytes(condition);
        byte[] bytes = new byte[]{};
        //版本大于4时添加广播间隔、功率和是否始终广播字段

        if (mTConnectionFeature.getVersion().getValue() > 4) {
            // The advertising interval is written low byte first, so 1000 (0x03E8) becomes E8 03.
            // Byte 2 is the radio TX power, and byte 3 is 0 for always-advertising and 1
            // otherwise.
            bytes = new byte[4];
            int advInterval = trigger.getAdvInterval();
            bytes[0] = (byte) (advInterval & 0xff);
            bytes[1] = (byte) ((advInterval >> 8) & 0xff);
            bytes[2] = (byte) trigger.getRadioTxpower();
            bytes[3] = (byte) (trigger.isAlwaysAdvertising() ? 0 : 1);
        }
        // For version 4 and below the data is only head plus condition, so a PIR trigger on slot 1
        // starts 01 0E.
        if (mTConnectionFeature.getVersion().getValue() > 4) {
            data = Tools.byteMerger(Tools.byteMerger(head, conditionByte), bytes);
        } else {
            data = Tools.byteMerger(head, conditionByte);
        }
        return data;
    }
}
