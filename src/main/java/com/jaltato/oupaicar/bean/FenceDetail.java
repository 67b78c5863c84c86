/*
 * Immutable fence description whose values are all fixed in the constructor. center is the map
 * library's LatLonPoint and radius is a plain double, and no range or null check is done here on
 * any argument.
 */
package com.jaltato.oupaicar.bean;

import com.amap.api.services.core.LatLonPoint;

/**
 * 围栏详情（圆心为围栏的一个点）。
 */
public class FenceDetail {
    public final String name;
    public final String alarmType;
    public final double radius;
    public final boolean isValid;
    public final LatLonPoint center;
    public final int id;
    public final String type;
    public final int userId;
    public final String userName;

    public FenceDetail(String name, String alarmType, double radius, boolean isValid, LatLonPoint center, int id,
                       String type, int userId, String userName) {
        this.name = name;
        this.alarmType = alarmType;
        this.radius = radius;
        this.isValid = isValid;
        this.center = center;
        this.id = id;
        this.type = type;
        this.userId = userId;
        this.userName = userName;
    }
}
