/*
 * Immutable alarm rule made of three strings fixed at construction; FenceRequest carries a list of
 * them, and no value is checked here.
 */
package com.jaltato.oupaicar.bean;

/**
 * 围栏的一条告警规则。
 */
public class FenceRule {
    private final String type;
    private final String condition;
    private final String plate;

    public FenceRule(String type, String condition, String plate) {
        this.type = type;
        this.condition = condition;
        this.plate = plate;
    }

    public String getType() {
        return type;
    }

    public String getCondition() {
        return condition;
    }

    public String getPlate() {
        return plate;
    }
}
