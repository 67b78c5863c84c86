/*
 * Wraps one scanned BluetoothDevice; BleCTools tells entries apart by device address, since no
 * equals is defined here.
 */
package com.jaltato.oupaicar.ble;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的一台 BLE 设备。
 */
public class ScanDevice {
    public final BluetoothDevice device;

    public ScanDevice(BluetoothDevice device) {
        this.device = device;
    }
}
