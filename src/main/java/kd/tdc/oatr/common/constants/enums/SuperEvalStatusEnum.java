/*
 * Maps supervisor evaluation states to codes A to D. The tests expect both stop and end to set D.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 上级评估状态
 */
public enum SuperEvalStatusEnum {
    WAIT_START("A"),
    EVALUATING("B"),
    EVALUATED("C"),
    TERMINATED("D");

    private final String code;

    SuperEvalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
