package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jaltato.oupaicar.ble.BleCTools;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the BLE devices the app talks to (the e-bike's tracker and the LED lamp), which are
 * hardware and are not rebuilt here. It runs on Robolectric's Bluetooth shadows, which play the radio:
 * it switches the adapter on, advertises named devices to the app's running scan, accepts the app's
 * GATT connection and offers it the one service and characteristic the app uses, records every byte
 * array the app writes, and can notify bytes back to the app.
 */
public final class BleDeviceStandIn {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<byte[]>> written = new HashMap<>();
    private final Map<String, BluetoothGatt> links = new HashMap<>();

    public BleDeviceStandIn(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Makes a device with this address and name seen by running and later scans. */
    public BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** The byte arrays the app wrote to this device, oldest first. */
    public List<byte[]> written(String address) {
        return written.computeIfAbsent(address, a -> new ArrayList<>());
    }

    /** Sends a notification with these bytes on the connected device's characteristic. */
    public void sendNotification(String address, byte[] value) {
        BluetoothGatt gatt = links.get(address);
        BluetoothGattCharacteristic characteristic =
                gatt.getService(BleCTools.SERVICE_UUID).getCharacteristic(BleCTools.CHARACTERISTIC_UUID);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /** A new connection from the app: offer the service, record writes, then connect a moment later. */
    private void accept(BluetoothGatt gatt) {
        String address = gatt.getDevice().getAddress();
        BluetoothGattService service = new BluetoothGattService(BleCTools.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleCTools.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new Recorder(shadow.getGattCallback(), written(address)));
        links.put(address, gatt);
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Passes the radio's callbacks on to the app's, keeping a copy of each characteristic write. */
    private static final class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final List<byte[]> log;

        Recorder(BluetoothGattCallback app, List<byte[]> log) {
            this.app = app;
            this.log = log;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log.add(characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
