/*
 * Mutable holder for one binding. The five-argument constructor fills the device fields and leaves
 * userName null, while the no-argument constructor leaves every field null, so an instance
 * describing only a user can be filled with userName alone.
 */
package com.jaltato.oupaicar.bean;

/**
 * 用户绑定的一台设备，或绑定该设备的一个用户（只有 userName）。
 */
public class DeviceBinding {
    public String terminalId;
    public String terminalName;
    public String terminal;
    public String terminalType;
    public String bindTime;
    public String userName;

    public DeviceBinding() {
    }

    public DeviceBinding(String terminalId, String terminalName, String terminal, String terminalType, String bindTime) {
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.terminal = terminal;
        this.terminalType = terminalType;
        this.bindTime = bindTime;
    }
}
