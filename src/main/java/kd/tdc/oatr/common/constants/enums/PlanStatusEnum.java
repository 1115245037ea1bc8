/*
 * Maps plan states to stored codes A to D. ReviewPlanStartValidator accepts only A.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点计划状态
 */
public enum PlanStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    PlanStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
