/*
 * Lists the talent-map axis value types as the lowercase strings that AxisInfo.ValueType's type
 * field refers to.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图坐标轴取值类型
 */
public enum MapAxisValueTypeEnum {
    SCORE("score"),
    PERCENT("percent"),
    GRADE("grade");

    private final String value;

    MapAxisValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
