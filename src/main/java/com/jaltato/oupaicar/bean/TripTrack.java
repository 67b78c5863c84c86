/*
 * Immutable record of one trip: start and end addresses, times and coordinates, plus speed and
 * mileage. Times stay strings exactly as given. Each coordinate pair is passed longitude first
 * (startLon before startLat, endLon before endLat), and the compiler cannot catch a swap.
 */
package com.jaltato.oupaicar.bean;

/**
 * 一段行程。
 */
public class TripTrack {
    public final String startAddress;
    public final String endAddress;
    public final String startTime;
    public final String endTime;
    public final double startLon;
    public final double startLat;
    public final double endLon;
    public final double endLat;
    public final double speed;
    public final double mileage;

    public TripTrack(String startAddress, String endAddress, String startTime, String endTime, double startLon,
                     double startLat, double endLon, double endLat, double speed, double mileage) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startLon = startLon;
        this.startLat = startLat;
        this.endLon = endLon;
        this.endLat = endLat;
        this.speed = speed;
        this.mileage = mileage;
    }
}
