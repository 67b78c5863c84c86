/*
 * Hosts the lamp screen. On a fresh start it adds a device-list fragment and a lamp-control
 * fragment, then starts a BLE scan through the application's shared BleCTools, asking for
 * permissions first when they are missing. The fragments reach Bluetooth only through the public
 * methods here, and these pass straight through to that shared BleCTools. So the connection state,
 * the scanned device list and the connected address are the same ones every other user of
 * BleCTools sees.
 */
package com.jaltato.oupaicar.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.jaltato.oupaicar.PhoneApplication;
import com.jaltato.oupaicar.R;
import com.jaltato.oupaicar.ble.BTUPDateLissenner;
import com.jaltato.oupaicar.ble.BleCTools;
import com.jaltato.oupaicar.ble.ScanDevice;
import com.jaltato.oupaicar.fragments.LampConnectFragment;
import com.jaltato.oupaicar.fragments.LampFragment;

import java.util.List;

/**
 * 灯带界面：上方是 BLE 设备列表，下方是颜色与动画控制。
 */
@SuppressLint("MissingPermission")
public class LampActivity extends FragmentActivity {
    private PhoneApplication app;
    private BleCTools bleTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lamp_activity);
        app = (PhoneApplication) getApplication();
        bleTools = app.getBleTools();
        // Fragments are added only on a fresh start; after recreation the FragmentManager restores
        // the ones already added, and adding them again would put a second copy in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.connect_container, LampConnectFragment.Companion.newInstance())
                    .add(R.id.lamp_container, LampFragment.Companion.newInstance())
                    .commit();
        }
        if (app.hasRequiredPermissions(this)) {
            bleTools.startScan();
        } else {
            // API 31 and later use the Bluetooth runtime permissions, while older releases need
            // location permission for BLE scans.
            String[] permissions = Build.VERSION.SDK_INT >= 31
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(this, permissions, PhoneApplication.REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are not read; the check is repeated through hasRequiredPermissions, so a
        // denial or partial grant just leaves the scan unstarted, and this class does not ask
        // again.
        if (requestCode == PhoneApplication.REQUEST_CODE_PERMISSION && app.hasRequiredPermissions(this)) {
            bleTools.startScan();
        }
    }

    public List<ScanDevice> getDeviceList() {
        return bleTools.getDevices();
    }

    /**
     * true adds the listener (BleCTools skips one that is already registered); false removes it.
     */
    public void registerListener(boolean register, BTUPDateLissenner listener) {
        if (register) {
            bleTools.registerListener(listener);
        } else {
            bleTools.unregisterListener(listener);
        }
    }

    public void connect(String address) {
        bleTools.connect(address);
    }

    public void disconnect() {
        bleTools.disconnect();
    }

    public boolean isConnected() {
        return bleTools.isConnected();
    }

    public String getConnectedAddress() {
        return bleTools.macAddress;
    }

    public void setConnectedAddress(String address) {
        bleTools.macAddress = address;
    }

    public String getCurrentDeviceName() {
        BluetoothDevice device = bleTools.connectedDevice;
        // Returns an empty string both when nothing is connected and when the device reports no
        // name.
        return device == null || device.getName() == null ? "" : device.getName();
    }

    /** 通过 BleCTools 发送 cmd 命令，数据为 bytes 的前 len 个字节 */
    public void sendCommand(int cmd, byte[] bytes, int len) {
        bleTools.writeCommand(cmd, bytes, len);
    }
}
