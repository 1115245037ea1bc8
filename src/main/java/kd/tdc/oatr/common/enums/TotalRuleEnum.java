/*
 * Holds the single listed summary rule, weighted average, with stored code 1.
 */
package kd.tdc.oatr.common.enums;

/**
 * 评估明细汇总规则
 */
public enum TotalRuleEnum {
    WEIGHTED_AVG("1");

    private final String value;

    TotalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
