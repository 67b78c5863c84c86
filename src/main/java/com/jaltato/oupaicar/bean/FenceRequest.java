/*
 * Immutable request for creating a fence: terminals, names and flags sit on the outer object,
 * FenceData holds the area, and each FenceRule holds one alarm rule. The array and list arguments
 * are stored as given, and the getters hand back those same references, so changing them after
 * construction changes the request.
 */
package com.jaltato.oupaicar.bean;

import java.util.List;

/**
 * 新建围栏的请求参数。
 */
public class FenceRequest {
    private final String[] terminals;
    private final String alarmType;
    private final String type;
    private final String name;
    private final String coordinateType;
    private final boolean isValid;
    private final int id;
    private final FenceData fenceData;
    private final List<FenceRule> ruleDatas;

    public FenceRequest(String[] terminals, String alarmType, String type, String name, String coordinateType,
                        boolean isValid, int id, FenceData fenceData, List<FenceRule> ruleDatas) {
        this.terminals = terminals;
        this.alarmType = alarmType;
        this.type = type;
        this.name = name;
        this.coordinateType = coordinateType;
        this.isValid = isValid;
        this.id = id;
        this.fenceData = fenceData;
        this.ruleDatas = ruleDatas;
    }

    public String[] getTerminals() {
        return terminals;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getCoordinateType() {
        return coordinateType;
    }

    /**
     * Named getIsValid rather than isValid, so JavaBeans-style introspection sees a property
     * called isValid, not valid.
     */
    public boolean getIsValid() {
        return isValid;
    }

    public int getId() {
        return id;
    }

    public FenceData getFenceData() {
        return fenceData;
    }

    public List<FenceRule> getRuleDatas() {
        return ruleDatas;
    }

    /** 围栏的区域：行政区编码、多边形的点、圆的半径 */
    public static class FenceData {
        private final String[] adcodes;
        private final List<GeoPoint> points;
        private final double radius;

        public FenceData(String[] adcodes, List<GeoPoint> points, double radius) {
            this.adcodes = adcodes;
            this.points = points;
            this.radius = radius;
        }

        public String[] getAdcodes() {
            return adcodes;
        }

        public List<GeoPoint> getPoints() {
            return points;
        }

        public double getRadius() {
            return radius;
        }
    }
}
