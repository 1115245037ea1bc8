/*
 * Maps the three evaluation modes, by detail, by dimension and external result, to stored codes 1
 * to 3.
 */
package kd.tdc.oatr.common.enums;

/**
 * 评价模式
 */
public enum EvalTypeEnum {
    BY_DETAIL("1"),
    BY_DIMENSION("2"),
    EXTERNAL_RESULT("3");

    private final String value;

    EvalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
