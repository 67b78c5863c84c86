/*
 * Plain mutable holder for the current user's logins on two servers and for the bound device's
 * details. It has no synchronization and no validation, and nothing here keeps similar fields such
 * as btMac, bleMac and macAddress in step.
 */
package com.jaltato.oupaicar.common;

/**
 * 当前用户、登录和绑定设备的运行时状态。
 */
public class AppState {
    // 默认服务器登录
    public String loginId;
    public String userId;
    public String token;
    public boolean isLogin;
    public String userName;
    public String password;
    public String userPassword;
    public long loginTime;

    // 第二服务器登录
    public String fxftToken;
    public long fxftLoginTime;

    // 绑定的设备
    public boolean isBind;
    public boolean isBound;
    public String deviceNumber;
    public int deviceType;
    public int deviceStatus;
    public String deviceNick;
    public String deviceVersion;
    public String deviceImei;
    public String deviceIccid;
    public String btImei;
    public String btMac;
    public String bleMac;
    public String macAddress;
    public String imei;
    public String terminal;
    public String bindTime;
    public int delayChargeState;
}
