/*
 * Pairs each development direction's stored code, 1 to 5, with a fixed Chinese display name.
 * getName returns that literal, not a resource-loaded string.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 发展方向
 */
public enum DevDirectionEnum {
    PROMOTION("1", "晋升"),
    ROTATION("2", "轮岗"),
    PROFESSIONAL("3", "专业深耕"),
    KEEP("4", "保持现岗"),
    OTHER("5", "其他");

    private final String code;
    private final String name;

    DevDirectionEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
