/*
 * Receives BleCTools' live device list after each new scan result and each connection change.
 */
package com.jaltato.oupaicar.ble;

import java.util.List;

/**
 * 扫描到的设备列表或连接状态变化时由 BleCTools 回调。
 */
public abstract class BTUPDateLissenner {
    public abstract void scanndevices(List<ScanDevice> devices);
}
