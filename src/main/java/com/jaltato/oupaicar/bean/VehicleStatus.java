/*
 * Immutable latest device status. Unlike VehiclePosition, speed is an int here, and mileage, power
 * and state stay strings exactly as passed in, with no parsing.
 */
package com.jaltato.oupaicar.bean;

/**
 * 设备的最新状态。
 */
public class VehicleStatus {
    public final String mileage;
    public final String power;
    public final String state;
    public final int speed;
    public final String locationTime;
    public final double lon;
    public final double lat;

    public VehicleStatus(String mileage, String power, String state, int speed, String locationTime, double lon,
                         double lat) {
        this.mileage = mileage;
        this.power = power;
        this.state = state;
        this.speed = speed;
        this.locationTime = locationTime;
        this.lon = lon;
        this.lat = lat;
    }
}
