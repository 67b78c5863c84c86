/*
 * Keeps one process-wide BLE link. Scan results are collected without duplicate addresses, and
 * connect opens a GATT client. Once services are discovered, the fixed characteristic is looked up
 * and its notifications are switched on. Each notification is copied into miscData and raises
 * dataReady; writes go out through the same characteristic as frames made of a command byte, a
 * length byte and data. Listeners hear of each new scanned device and of each connect or close,
 * and they receive the shared device list itself.
 */
package com.jaltato.oupaicar.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.jaltato.oupaicar.log.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用的 BLE 连接：扫描设备、按地址连接、接收设备通知、写命令。
 * 每次写入一帧：命令字节、数据长度、数据。
 */
@SuppressLint("MissingPermission")
public class BleCTools {
    private static final String TAG = "BleCTools";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it makes the peripheral
     * send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int CMD_BIND_INFO = 0xA1;
    public static final int CMD_UNBIND_INFO = 0xA2;

    private static BleCTools instance;

    private final Context context;
    private final List<ScanDevice> devices = new CopyOnWriteArrayList<>();
    private final List<BTUPDateLissenner> listeners = new CopyOnWriteArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    /** 设备最近一次通知的数据 */
    public byte[] miscData = new byte[16];
    /** 连接后收到过通知数据 */
    public volatile boolean dataReady;
    public volatile BluetoothDevice connectedDevice;
    /** 已连接设备的地址，未连接时为空串 */
    public String macAddress = "";
    public int batteryType;
    public int armSwitch;

    private BleCTools(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The Context from the first call creates the instance; later calls get that same instance
     * whatever they pass.
     */
    public static synchronized BleCTools getInstance(Context context) {
        if (instance == null) {
            instance = new BleCTools(context);
        }
        return instance;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // An address already in the list is ignored, so repeated advertisements from one
            // device neither grow the list nor notify listeners again.
            for (ScanDevice known : devices) {
                if (known.device.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            devices.add(new ScanDevice(device));
            notifyListeners();
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // On connect, the device is recorded and listeners are told before service discovery
            // starts, so writes keep failing until onServicesDiscovered sets the characteristic.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                connectedDevice = g.getDevice();
                macAddress = connectedDevice.getAddress();
                notifyListeners();
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                closeGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // Without this service the characteristic stays null, so writeCommand returns false
            // for the whole connection.
            if (service == null) {
                LogUtils.i(TAG, "service not found on " + g.getDevice().getAddress());
                return;
            }
            characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            // Both steps are needed: the local call routes notifications to this callback, and the
            // descriptor write makes the peripheral actually send them.
            g.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            miscData = Arrays.copyOf(value, miscData.length);
            // dataReady is volatile and is written after miscData, so a reader that sees it true
            // also sees the new array.
            dataReady = true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Older callback form without the value argument; it reads the value from the
            // characteristic and reuses the handler above.
            onCharacteristicChanged(g, c, c.getValue());
        }
    };

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Returns the live list, not a copy; being copy-on-write, it can be iterated while scan
     * results are added.
     */
    public List<ScanDevice> getDevices() {
        return devices;
    }

    public void registerListener(BTUPDateLissenner listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(BTUPDateLissenner listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Iterates a snapshot, so a listener may register or unregister from inside its own
        // callback.
        for (BTUPDateLissenner listener : listeners) {
            listener.scanndevices(devices);
        }
    }

    public void startScan() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            LogUtils.i(TAG, "Bluetooth is off or missing, no scan");
            return;
        }
        scanner.startScan(scanCallback);
    }

    public void connect(String address) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // The previous link is closed first so only one GATT client exists; autoConnect false
        // makes a direct attempt.
        disconnect();
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            // closeGatt runs at once instead of waiting for the disconnect callback, so state
            // clears immediately and that later callback is ignored.
            gatt.disconnect();
            closeGatt();
        }
    }

    /**
     * Reached from caller threads and from GATT callbacks; the null check makes a second call do
     * nothing.
     */
    private synchronized void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
        characteristic = null;
        connectedDevice = null;
        macAddress = "";
        dataReady = false;
        notifyListeners();
    }

    public boolean isConnected() {
        // True from STATE_CONNECTED until closeGatt, even before the characteristic is ready for
        // writes.
        return connectedDevice != null;
    }

    public boolean isOfflineBindAllowed() {
        return isConnected() && dataReady;
    }

    /** 发送 cmd 命令，数据为 data 的前 len 个字节 */
    public boolean writeCommand(int cmd, byte[] data, int len) {
        // Copied to locals so a concurrent closeGatt cannot null them between the check and the
        // write.
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = characteristic;
        if (g == null || c == null) {
            LogUtils.i(TAG, "not connected, command " + cmd + " dropped");
            return false;
        }
        // For example, cmd 0xA1 with data {0x61,0x62,0x01} and len 3 gives
        // {0xA1,0x03,0x61,0x62,0x01}. data must hold at least len bytes or arraycopy throws, and
        // frame[1] keeps only the low 8 bits of len.
        byte[] frame = new byte[len + 2];
        frame[0] = (byte) cmd;
        frame[1] = (byte) len;
        System.arraycopy(data, 0, frame, 2, len);
        c.setValue(frame);
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return g.writeCharacteristic(c);
    }

    public boolean sendBindInfo(String userName, int flag) {
        byte[] data = userInfo(userName, flag);
        return writeCommand(CMD_BIND_INFO, data, data.length);
    }

    public boolean sendUnbindInfo(String userName, int flag) {
        byte[] data = userInfo(userName, flag);
        return writeCommand(CMD_UNBIND_INFO, data, data.length);
    }

    /** 用户名的 UTF-8 字节，后跟 flag 一个字节 */
    private static byte[] userInfo(String userName, int flag) {
        // A null name sends only the flag byte; "ab" with flag 1 gives {0x61,0x62,0x01}, and the
        // flag keeps its low 8 bits.
        byte[] name = (userName == null ? "" : userName).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[name.length + 1];
        System.arraycopy(name, 0, data, 0, name.length);
        data[name.length] = (byte) flag;
        return data;
    }
}
