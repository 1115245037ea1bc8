/*
 * Maps review object states to stored codes A to G. The tests expect stop to set F, end to set D,
 * and G to stay untouched.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点对象状态
 */
public enum ObjectStatusEnum {
    WAIT_START("A"),
    GOING_UNCHECK("B"),
    GOING_CHECK("C"),
    END("D"),
    STOP_REVIEW("E"),
    ACTIVITY_STOP("F"),
    UN_IN("G");

    private final String code;

    ObjectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
