/*
 * Vehicle position whose time, speed and coordinates are final, while mileage, power and the three
 * status flags stay public and mutable. The four-argument constructor leaves mileage and power
 * null and every flag false; the full constructor calls it first and then fills those extra
 * fields.
 */
package com.jaltato.oupaicar.bean;

/**
 * 车辆的一个位置：轨迹点（时间、速度、经纬度）或最新位置（另有里程、电量与状态）。
 */
public class VehiclePosition {
    public String mileage;
    public String power;
    public final double speed;
    public final String locationTime;
    public final double lon;
    public final double lat;
    public boolean acc;
    public boolean doorLock;
    public boolean isOnline;

    public VehiclePosition(String locationTime, double speed, double lon, double lat) {
        this.locationTime = locationTime;
        this.speed = speed;
        this.lon = lon;
        this.lat = lat;
    }

    public VehiclePosition(String mileage, String power, double speed, String locationTime, double lon, double lat,
                           boolean acc, boolean doorLock, boolean isOnline) {
        this(locationTime, speed, lon, lat);
        this.mileage = mileage;
        this.power = power;
        this.acc = acc;
        this.doorLock = doorLock;
        this.isOnline = isOnline;
    }
}
