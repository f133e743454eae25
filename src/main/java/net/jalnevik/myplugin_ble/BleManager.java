/*
 * Connects to one BLE device at a time when its trimmed name matches a known pattern, and that
 * stored name then picks every later path. Once services are found, devices exposing the primary
 * service get notifications enabled on the read characteristic and a device-specific request sent.
 * The oximeter and cushion are instead handed to their own handler objects. Writes are serialized:
 * sendCommand queues while a write is in flight, and the descriptor and characteristic write
 * callbacks release the next one. Notifications that start with 0x55 are parsed by device type and
 * reported through BleCallback, and the glucose meter's request is sent on a delay from the main
 * looper.
 */
package net.jalnevik.myplugin_ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BleManager {
    private LCPress lcPress;
    /**
     * Together with connecting, this makes connect ignore new devices until the current link has
     * disconnected.
     */
    private boolean connected = false;
    private boolean connecting = false;
    /**
     * Empty until a device matches; getDeviceType and the dispatch in the GATT callbacks read it.
     */
    private String scanDeviceName = "";
    private String scanDeviceAddress = "";
    private BluetoothGatt bluetoothGatt;
    public final BleCallback bleCallback;
    private final Context context;
    private final static UUID SERVICE_UUID = UUID.fromString(Constant.GATT_SERVICE_PRIMARY);
    private final static UUID CHAR_UUID_WRITE = UUID.fromString(Constant.GATT_CHAR_WRITE);
    /**
     * Posts on the main looper, so the glucose meter's delayed and repeated sends run on the main
     * thread.
     */
    private final Handler repeatHandler = new Handler(Looper.getMainLooper());
    private boolean isRepeating = false;
    private Runnable repeatRunnable;
    private ChoiceXueYang choiceXueYang;
    /** The stack runs one write at a time: commands wait here while a write is in flight. */
    private final Queue<byte[]> pendingCommands = new LinkedList<>();
    /**
     * True from a started write until its completion callback arrives. While it is true,
     * sendCommand queues instead of writing.
     */
    private boolean writing = false;

    public BleManager(Context context, BleCallback bleCallback) {
        this.bleCallback = bleCallback;
        this.context = context;
    }

    // 连接设备
    @SuppressLint("MissingPermission")
    public void connect(BluetoothDevice device) {
        // 检查是否正在连接或已连接
        if (connecting || connected) {
            return;
        }

        String deviceName = device.getName();
        String deviceAddress = device.getAddress();
        // 去除设备名两端的空白字符
        if (null != deviceName) {
            // The trimmed name is the one matched, stored and passed to onDeviceFound. Devices
            // with a null or unmatched name are ignored without any callback.
            String processedName = deviceName.trim();
            // 检查设备名是否匹配预设的设备名称
            if (processedName.equals("Bioland-IT") ||
                    processedName.equals("Bioland-BPM") ||
                    processedName.equals("Bioland-BGM") ||
                    processedName.equals("ChoiceMMed_C208S") ||
                    processedName.startsWith("LC_") ){
                // Set before connectGatt, so a second connect call made meanwhile returns early.
                connecting = true;
                // 保存连接参数
                scanDeviceName = processedName;
                scanDeviceAddress = deviceAddress;
                // 回调设备发现信息
                bleCallback.onDeviceFound(getDeviceType(),processedName,scanDeviceAddress);

                // 如果已经存在连接，先断开
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
                // 执行连接
                bluetoothGatt = device.connectGatt(context, false, gattCallback,BluetoothDevice.TRANSPORT_LE);


                bleCallback.onStatusChanged(getDeviceType() + "连接中...");
            }
        }
    }
    /**
     * Maps the stored scan name to a display label. Before any match the name is empty, which
     * gives the unknown-device label.
     */
    public String getDeviceType() {
        if (scanDeviceName.equals("Bioland-IT")) {
            return "体温计";
        } else if (scanDeviceName.equals("Bioland-BPM")) {
            return "血压计";
        } else if (scanDeviceName.equals("Bioland-BGM")) {
            return "血糖仪";
        }else if (scanDeviceName.equals("ChoiceMMed_C208S")) {
            return "血氧仪";
        }else if (scanDeviceName.startsWith("LC_")) {
            return "力感坐垫";
        } else {
            return "未知设备";
        }
    }
    /**
     * Formats bytes as uppercase hex pairs joined by spaces, e.g. {0x5A, 0x0A} gives "5A 0A". The
     * trim drops the trailing space.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery is requested on connect. Service-dependent work waits for
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                connected = true;
                connecting = false;
                bleCallback.onStatusChanged(getDeviceType() + "已连接");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                bleCallback.onStatusChanged(getDeviceType() + "已断开");
                bleCallback.onDisconnect(scanDeviceName, scanDeviceAddress);
                // The queue is dropped because no write completion will arrive for it after the
                // link is gone. Without resetting writing, later sendCommand calls would only
                // queue.
                connecting = false;
                connected = false;
                writing = false;
                pendingCommands.clear();
                // 断开连接调用关闭
                gatt.disconnect();
                gatt.close();

                if (scanDeviceName.equals("Bioland-BGM")) {
                    // The glucose meter is the only device whose repeating send is stopped here.
                    stopRepeatingSend();
                }
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery leaves the link up with nothing enabled or sent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    BluetoothGattCharacteristic readChar = service.getCharacteristic(UUID.fromString(Constant.GATT_CHAR_READ));
                    if (readChar != null) {
                        BluetoothGattDescriptor descriptor = readChar.getDescriptor(UUID.fromString(Constant.CLIENT_CHARACTERISTIC_CONFIG));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // writing takes the descriptor write's result, so the commands sent just
                        // below are queued until onDescriptorWrite.
                        writing = gatt.writeDescriptor(descriptor);
                        gatt.setCharacteristicNotification(readChar, true);
                        bleCallback.onStatusChanged(getDeviceType() + "服务已发现");

                        // Order on the link: the notification descriptor write, then each queued
                        // command in the order it was sent.
                        switch (scanDeviceName) {
                            case "Bioland-BGM":
                                // 血糖仪延迟发送信息包
                                sendXTPackageData();
                                break;
                            case "Bioland-IT":
                                // 温度计发送握手
                                byte[] handshakePacket = ThermometerProtocol.buildHandshakePacket();
                                bleCallback.onStatusChanged(getDeviceType() + "发送握手包：" + bytesToHex(handshakePacket));
                                sendCommand(handshakePacket);
                                byte[] dataRequestPacket = ThermometerProtocol.buildDataRequestPacket();
                                bleCallback.onStatusChanged(getDeviceType() + "发送读取命令" + bytesToHex(dataRequestPacket));
                                sendCommand(dataRequestPacket);
                                break;
                            case "Bioland-BPM":
                                // Send measurement request
                                BPMSendPacket ptk = new BPMSendPacket(BPMSendPacket.Packet_Type_Info);
                                bleCallback.onStatusChanged(getDeviceType() + "发送读取请求包：" + bytesToHex(ptk.getData()));
                                sendCommand(ptk.getData());
                                break;
                        }
                    }
                } else {
                    // Without the primary service, only the oximeter and cushion names get a
                    // handler; any other name does nothing further.
                    if (scanDeviceName.equals("ChoiceMMed_C208S")) {
                        // 创建血氧仪处理器
                        choiceXueYang = new ChoiceXueYang(bluetoothGatt,bleCallback,scanDeviceAddress);
                        // 启用通知
                        choiceXueYang.enableNotifications();
                        // 继续原有功能
                        choiceXueYang.startRepeatingSend();
                    } else  if (scanDeviceName.startsWith("LC_")) {
                        // 创建力感坐垫处理器
                        lcPress = new LCPress(bluetoothGatt,bleCallback,scanDeviceAddress);
                        // 启用通知
                        lcPress.enableNotifications();
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Releases the next queued command whatever the status, so a failed write does not
            // stall the queue.
            sendNextCommand();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            sendNextCommand();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            bleCallback.onStatusChanged("接收到" + getDeviceType() + "数据：" + bytesToHex(data));
            // A 0x55 first byte selects the parsers for the three devices that use the primary
            // service. Other frames go to the oximeter or cushion handler by name only.
            if (data.length > 0 && data[0] == 0x55) {
                switch (scanDeviceName) {
                    case "Bioland-IT":
                        parseTemperatureData(data);
                        break;
                    case "Bioland-BPM":
                        parseBloodPressureData(data);
                        break;
                    case "Bioland-BGM":
                        parseGlucoseData(data);
                        // Any 0x55 frame from the glucose meter stops repeated requests, even one
                        // that is not a result.
                        stopRepeatingSend(); // 停止重复发送命令
                        break;
                }
            } else if (scanDeviceName.equals("ChoiceMMed_C208S")) {
                // Only notifications from the oximeter's notify characteristic are forwarded;
                // others are only logged through the status callback.
                if (ChoiceXueYang.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                    // 血氧仪
                    choiceXueYang.processMeasurementData(data);
                }
            } else if (scanDeviceName.startsWith("LC_")) {
                // 力感坐垫
                lcPress.processMeasurementData(data);
            }
        }
    };

    public void sendXTPackageData() {
        // 延迟2秒后发送一次信息包
        repeatHandler.postDelayed(this::sendXueTangInfoPacket, 2000);

    }

    public void startRepeatingSend() {
        // The guard keeps a second runnable from starting and doubling the send rate.
        if (isRepeating) {
            return; // 如果已经在重复发送了就不重复启动
        }

        isRepeating = true;
        repeatRunnable = new Runnable() {
            @Override
            public void run() {
                sendXueTangInfoPacket();
                // Checked after each send, so stopRepeatingSend called in between ends the loop;
                // otherwise the send repeats every 1000 ms.
                if (isRepeating) {
                    repeatHandler.postDelayed(this, 1000);
                }
            }
        };

        repeatHandler.post(repeatRunnable);
    }

    public void stopRepeatingSend() {
        isRepeating = false;
        if (repeatRunnable != null) {
            // Removes any pending post. The runnable stays stored and is not reused, since start
            // builds a new one.
            repeatHandler.removeCallbacks(repeatRunnable);
        }
    }

    @SuppressLint("MissingPermission")
    void sendXueTangInfoPacket() {
        // The glucose meter is sent the same 10-byte info frame as the blood pressure device.
        BPMSendPacket packet = new BPMSendPacket(BPMSendPacket.Packet_Type_Info);
        byte[] data = packet.getData();
        bleCallback.onStatusChanged(getDeviceType() + "发送00包：" + bytesToHex(data));
        sendCommand(data);
    }

    private void parseTemperatureData(byte[] data) {
        // Only result frames with type 0x03 at index 2 and at least 12 bytes are decoded.
        if (data.length < 12 || data[2] != 0x03) return;

        // Little-endian bytes 9 and 10, e.g. 0x5B, 0x0E gives 3675. Integer division by 10 gives
        // 367, then float division gives 36.7, so hundredths are truncated.
        int temperatureRaw = ((data[9] & 0xFF) | ((data[10] & 0xFF) << 8));
        float temperature = (float) (temperatureRaw / 10) / 10;

        // 简化校验
        if (calculateChecksum(data, data.length - 1) == data[data.length - 1]) {
            bleCallback.onTemperatureReceived(temperature, scanDeviceAddress);
        } else {
            bleCallback.onStatusChanged("数据校验失败");
        }

    }

    private void parseBloodPressureData(byte[] data) {
        // Seven bytes cover the live-pressure frame. A shorter result frame makes the reads below
        // throw, and the catch reports that as a status message.
        if (data.length < 7) return;

        try {
            int responseType = data[2] & 0xFF;
            if (responseType == 0x02) {
                // Live cuff pressure is little-endian in bytes 5 and 6.
                int pressure = ((data[5] & 0xFF) | ((data[6] & 0xFF) << 8));
                bleCallback.onRealtimePressReceived(pressure, scanDeviceAddress);
            } else if (responseType == 0x03) {
                // Systolic is 9 bits: byte 9 plus the low bit of byte 10 as 256, e.g. 0x2C, 0x01
                // gives 44 + 256 = 300.
                int systolic = (data[9] & 0xFF) + ((data[10] & 0x01) << 8);
                int diastolic = (data[11] & 0xFF);
                int pulseRate = (data[12] & 0xFF);
                bleCallback.onBloodPressureDataReceived(systolic, diastolic, pulseRate, scanDeviceAddress);
            }
        } catch (Exception e) {
            bleCallback.onStatusChanged("测量压力出错：" + e.getMessage());
        }
    }

    private void parseGlucoseData(byte[] data) {
        if (data == null || data.length < 11) return;

        try {
            // 解析数据包第10、11字节
            int responseType = data[2] & 0xFF;
            if (responseType == 0x03) {     // 接收测量结果
                // Little-endian raw value, divided by 18 and rounded to one decimal. For example,
                // 100 / 18 = 5.555…, times 10 rounds to 56, giving 5.6.
                int sugarLevel = (data[9]& 0xFF)|((data[10]&0xFF)<<8);
                double sugarLevel1 = (double)sugarLevel/18;
                sugarLevel1 = (double)Math.round(sugarLevel1*10)/10;

                // 回调血糖值
                bleCallback.onSugarReceived(sugarLevel1, scanDeviceAddress);
            }
        } catch (Exception e) {
            bleCallback.onStatusChanged("测量血糖出错：" + e.getMessage());
        }
    }

    private byte calculateChecksum(byte[] data, int length) {
        // Adds unsigned bytes starting from 2 and keeps the low byte. This is the same rule as the
        // checksum in BPMSendPacket.
        int sum = 2; // 累计值从2开始
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) (sum & 0xFF);
    }

    private void sendNextCommand() {
        // Cleared first so the sendCommand call below writes instead of re-queueing. Exactly one
        // queued command is sent per completion.
        writing = false;
        if (!pendingCommands.isEmpty()) {
            sendCommand(pendingCommands.poll());
        }
    }

    @SuppressLint("MissingPermission")
    public void sendCommand(byte[] command) {
        if (writing) {
            // Queued commands go out in FIFO order.
            pendingCommands.add(command);
            return;
        }
        if (bluetoothGatt != null) {
            BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHAR_UUID_WRITE);
                characteristic.setValue(command);
                // If the stack refuses the write, writing stays false, so the next command is
                // written directly. When the GATT or service is missing, the command is dropped
                // and nothing is queued.
                writing = bluetoothGatt.writeCharacteristic(characteristic);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void disconnect() {
        // Does nothing if connect never created a GATT handle.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            // No state callback follows close(), so the flags and pending commands are cleared here.
            connecting = false;
            connected = false;
            writing = false;
            pendingCommands.clear();
        }
    }
}
