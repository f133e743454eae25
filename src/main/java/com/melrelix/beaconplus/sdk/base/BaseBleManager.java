/*
 * Serializes Bluetooth LE GATT work for any number of devices through one shared instance. connect
 * opens an LE link whose events land in gattCallback. That callback forwards each event to the
 * GattEventListener, records the gatt per address in gattListMap, and puts it in gatts once
 * services are discovered. The read and write helpers find the service, characteristic or
 * descriptor on that discovered gatt and queue a BleRequest. Only the head of the single queue is
 * in flight, and each read or write callback calls processNext to drop it and start the next.
 * disconnect closes every handle recorded for an address and empties the queue.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.GattEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BaseBleManager {

    private static BaseBleManager instance;

    /**
     * The instance is created on first use, and the private constructor forces callers through
     * here, so every connection shares one queue, one pair of maps and one listener.
     */
    public static BaseBleManager getInstance() {
        if (instance == null) instance = new BaseBleManager();
        return instance;
    }

    private BaseBleManager() {
    }

    /**
     * Maps address to a gatt whose service discovery succeeded. The read and write helpers,
     * enqueue and processNext only find a device through this map.
     */
    public HashMap<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Maps address to each gatt handle seen in a successful connection state change, discovered or
     * not, so disconnect can close all of them.
     */
    public HashMap<String, List<BluetoothGatt>> gattListMap = new HashMap<>();

    private GattEventListener listener;

    /**
     * One FIFO for all devices. The head stays in the queue while its operation is in flight and
     * is polled only when it completes or is skipped. It is guarded by this object's monitor.
     */
    private final Queue<BleRequest> requestQueue = new LinkedList<>();

    /**
     * Bound to the main looper; every gatt read or write and the delayed disconnect teardown run
     * on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Does nothing when context is null. autoConnect is false, so the stack makes one direct
     * attempt rather than waiting for the device to appear. On Android O and later, 2M PHY is
     * asked for both at connect time and through setPreferredPhy when the adapter supports it,
     * otherwise 1M. The returned gatt is not stored here; it reaches gattListMap and gatts only
     * through gattCallback events.
     */
    public void connect(final Context context, String address) {

        if (context != null) {
            BluetoothAdapter adapter = ((BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            BluetoothDevice device = adapter.getRemoteDevice(address);

            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, adapter.isLe2MPhySupported() ? BluetoothDevice.PHY_LE_2M : BluetoothDevice.PHY_LE_1M);
            } else {
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }

            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (adapter.isLe2MPhySupported()) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                } else {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
            }
        }
    }

    /**
     * Same link setup as connect, but events go to the caller's callback instead of gattCallback,
     * so the bookkeeping in gattCallback does not run for this handle.
     */
    public void connectWithCallback(final Context context, String address, BluetoothGattCallback callback) {
        if (context != null) {
            BluetoothAdapter adapter = ((BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            BluetoothDevice device = adapter.getRemoteDevice(address);

            BluetoothGatt gatt;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE, adapter.isLe2MPhySupported() ? BluetoothDevice.PHY_LE_2M : BluetoothDevice.PHY_LE_1M);
            } else {
                gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            }

            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (adapter.isLe2MPhySupported()) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                } else {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
            }
        }
    }


    /**
     * Must be set before connect: every gattCallback method calls the listener without a null
     * check.
     */
    public void setGattEventListener(GattEventListener gattEventListener) {
        this.listener = gattEventListener;
    }



    /**
     * READ_DESCRIPTOR has no helper method here; it is reached only through
     * queueDescriptorRequest.
     */
    public enum RequestType {
        READ_CHARACTERISTIC, READ_DESCRIPTOR, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR
    }

    /**
     * Adds the request and starts it at once only when the queue was empty before, otherwise it
     * waits for processNext. A head whose address has no discovered gatt goes to processNext,
     * which polls it away. So enqueuing for an unknown address on an empty queue leaves the queue
     * empty again.
     */
    private synchronized void enqueue(BleRequest request) {
        LogUtils.e(("add" + "-----" + "queue.size=" + requestQueue.size() + "--" + "gatt.size=" + gatts.size()));
        requestQueue.add(request);
        if (requestQueue.size() == 1) {
            final BleRequest bleRequest = requestQueue.peek();
            BluetoothGatt bluetoothGatt = gatts.get(bleRequest.address);
            if (bluetoothGatt == null) {
                processNext();
                return;
            }
            bleRequest.execute(bluetoothGatt);
        }
    }

    /**
     * No lookup is done here. writeValue is read only for WRITE_CHARACTERISTIC; reads pass null.
     */
    public void queueCharacteristicRequest(RequestType type, BluetoothGattCharacteristic characteristic, String address, byte[] writeValue) {
        enqueue(new BleRequest(type, characteristic, address, writeValue));
    }

    /**
     * value stays null, so a WRITE_DESCRIPTOR queued through here writes whatever the descriptor
     * object already holds.
     */
    public void queueDescriptorRequest(RequestType type, BluetoothGattDescriptor descriptor, String address) {
        enqueue(new BleRequest(type, descriptor, address));
    }

    /**
     * With no discovered gatt, the handles for the address are closed at once and the map entry is
     * removed. Otherwise teardown is posted, so this method and its log line return before
     * anything is closed.
     */
    public void disconnect(String address) {
        final BluetoothGatt bluetoothGatt = gatts.get(address);
        String text = "";
        if (bluetoothGatt == null) {
            text = "断开连接 bluetoothGatt == null ";
            // Connected but not yet discovered: the gatts recorded for the address are closed.
            List<BluetoothGatt> opened = gattListMap.remove(address);
            if (opened != null) {
                for (BluetoothGatt g : opened) {
                    g.disconnect();
                    g.close();
                }
            }
        } else {
            text = "断开连接 bluetoothGatt != null 清楚缓存";
            // Runs on the main looper 10 ms after the call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothGatt.disconnect();
                    Tools.refreshDeviceCache(bluetoothGatt);
                    bluetoothGatt.close();
                    BaseBleManager.this.gatts.remove(address);
                    // No callback follows close(), so requests queued or in flight are dropped here.
                    synchronized (BaseBleManager.this) {
                        // The queue is shared, so this also drops pending requests for every other
                        // device.
                        requestQueue.clear();
                    }
                    if (gattListMap != null) {
                        List<BluetoothGatt> bluetoothGatts = gattListMap.get(address);
                        if (bluetoothGatts != null) {
                            if(bluetoothGatt!=null){
                                // Removes one entry for the handle already closed above; the loop
                                // then disconnects and closes the remaining entries.
                                bluetoothGatts.remove(bluetoothGatt);
                            }
                            if (bluetoothGatts.size() > 0) {
                                Log.v("gatt", "disconnectDevice List ... " + bluetoothGatts.size());
                                for (int i = 0; i < bluetoothGatts.size(); i++) {
                                    BluetoothGatt g = bluetoothGatts.get(i);
                                    g.disconnect();
                                    Tools.refreshDeviceCache(g);
                                    g.close();
                                }
                            }
                            // The emptied list stays in the map under the address, and later
                            // successful state changes append to it.
                            bluetoothGatts.clear();
                        }
                    }
                }
            }, 10);
        }
        LogUtils.e(text);
    }

    /**
     * Does nothing when the address has no discovered gatt or the service or characteristic is
     * missing. Otherwise the value arrives later through listener.onCharacteristicRead.
     */
    public void readCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            BluetoothGattService gattService = gatt.getService(serviceUUID);
            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
                if (characteristic != null) {
                    queueCharacteristicRequest(RequestType.READ_CHARACTERISTIC, characteristic, address, null);
                }
            }
        }
    }


    /**
     * Follows the same lookup chain as readCharacteristic and drops the request silently at the
     * first missing link.
     */
    public void writeDescriptor(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, byte[] writeValue) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            BluetoothGattService gattService = gatt.getService(serviceUUID);
            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
                if (characteristic != null) {
                    // 从特征中获取描述
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
                    // 判断一下有没有描述
                    if (descriptor != null) {
                        // The value travels in the request and is set on the descriptor just before
                        // writing, as for characteristic writes.
                        BleRequest request = new BleRequest(RequestType.WRITE_DESCRIPTOR, descriptor, address);
                        request.value = writeValue;
                        enqueue(request);
                    }
                }
            }
        }
    }

    public void writeCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID, byte[] writeValue) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            BluetoothGattService gattService = gatt.getService(serviceUUID);
            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(characteristicUUID);
                if (characteristic != null) {
                    // WRITE_TYPE_DEFAULT is the acknowledged write. The type is stored on the
                    // characteristic object itself, so it also holds for any later write of that
                    // object.
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    queueCharacteristicRequest(RequestType.WRITE_CHARACTERISTIC, characteristic, address, writeValue);
                }
            }
        }
    }

    /**
     * Attached only by connect. It runs on a binder thread, so its queue work goes through the
     * synchronized processNext or a synchronized block.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            listener.onConnectStateChange(gatt, status, newState);
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (gattListMap == null) {
                        gattListMap = new HashMap<>();
                    } else {
                        // Every successful state change, connect or disconnect, appends this gatt
                        // to the list for its address, so one handle can be listed more than once.
                        String address = gatt.getDevice().getAddress();
                        List<BluetoothGatt> bluetoothGatts = gattListMap.get(address);
                        if (bluetoothGatts == null) {
                            bluetoothGatts = new ArrayList<>();
                        }
                        bluetoothGatts.add(gatt);
                        gattListMap.put(address, bluetoothGatts);
                    }
                    switch (newState) {
                        case BluetoothProfile.STATE_CONNECTED:
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            synchronized (BaseBleManager.this) {
                                // A clean disconnect of any device empties the shared queue. A
                                // callback arriving later finds it empty and does nothing.
                                requestQueue.clear();
                            }
                            break;
                    }
                    break;
                default:
                    // Any failure status, whatever newState is, empties the shared queue before
                    // the handle is closed.
                    synchronized (BaseBleManager.this) {
                        requestQueue.clear();
                    }
                    // A failed connection holds its client slot until it is closed.
                    gatt.close();
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            listener.onServicesDiscovered(gatt, status);
            // Only a successful discovery publishes the gatt. Until then the helpers ignore the
            // address and the queue skips its requests.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt != null) {
                gatts.put(gatt.getDevice().getAddress(), gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicRead(bluetoothGatt, characteristic, status);
            // This is the completion of the head request: the listener is told first, then
            // processNext removes the head and starts the next. status is not checked, so a failed
            // read advances the queue the same way. The three callbacks below do the same.
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicWrite(bluetoothGatt, characteristic, status);
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorWrite(bluetoothGatt, descriptor, status);
            processNext();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorRead(bluetoothGatt, descriptor, status);
            processNext();
        }

        // Notifications, RSSI and reliable-write results do not answer a queued request, so they
        // are forwarded without touching the queue.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            listener.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            listener.onReadRemoteRssi(gatt, rssi);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            listener.onReliableWriteCompleted(gatt, status);
        }
    };

    /**
     * Polls the finished head and executes the new one, recursing past any whose address has no
     * discovered gatt. Trace: with queue [A done, B unknown address, C], it polls A, finds no gatt
     * for B, recurses to poll B, then executes C. An empty queue returns at once.
     */
    private synchronized void processNext() {
        LogUtils.e(("processNext" + "-----" + "queue.size=" + requestQueue.size() + "--" + "gatt.size=" + gatts.size()));
        if (requestQueue.isEmpty()) {
            return;
        }
        requestQueue.poll();
        if (!requestQueue.isEmpty()) {
            final BleRequest bleRequest = requestQueue.peek();
            BluetoothGatt bluetoothGatt = gatts.get(bleRequest.address);
            if (bluetoothGatt == null) {
                processNext();
                return;
            }
            bleRequest.execute(bluetoothGatt);
        }
    }

    /**
     * One queued operation. Characteristic requests leave descriptor null, and descriptor requests
     * leave characteristic null (and value, when the descriptor already holds it); execute reads
     * only the fields its type needs.
     */
    public class BleRequest {
        private final RequestType type;
        private BluetoothGattCharacteristic characteristic;
        private BluetoothGattDescriptor descriptor;
        private byte[] value;
        private String address;

        public BleRequest(RequestType type, BluetoothGattCharacteristic characteristic, String address, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.address = address;
            this.value = value;
        }

        public BleRequest(RequestType type, BluetoothGattDescriptor descriptor, String address) {
            this.type = type;
            this.descriptor = descriptor;
            this.address = address;
        }

        /**
         * The gatt call is posted to the main looper. A true return means the stack will answer
         * through a gattCallback method, which calls processNext; on false no answer comes, so the
         * text is logged and the next request runs.
         */
        public void execute(final BluetoothGatt gatt) {

            // Posting moves the gatt call out of the synchronized enqueue or processNext that
            // called execute. processNext takes the lock again itself when a call is refused.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    switch (type) {
                        case READ_CHARACTERISTIC:
                            if (gatt.readCharacteristic(characteristic)) {
                                return;
                            }
                            text = "Characteristic is not valid: " + characteristic.getUuid().toString();
                            break;
                        case READ_DESCRIPTOR:
                            if (gatt.readDescriptor(descriptor)) {
                                return;
                            }
                            text = "Descriptor is not valid";
                            break;
                        case WRITE_CHARACTERISTIC:
                            // The value is applied only now because the characteristic object can
                            // be shared with later queued writes; setting it at enqueue time would
                            // let a later request overwrite it before this write runs.
                            characteristic.setValue(value);
                            if (gatt.writeCharacteristic(characteristic)) {
                                return;
                            }
                            text = "Characteristic is not valid";
                            break;
                        case WRITE_DESCRIPTOR:
                            if (value != null) {
                                descriptor.setValue(value);
                            }
                            if (gatt.writeDescriptor(descriptor)) {
                                return;
                            }
                            text = "Characteristic is not valid";
                            break;
                        default:
                            return;
                    }
                    LogUtils.e(text);
                    processNext();
                }
            });
        }
    }
}
