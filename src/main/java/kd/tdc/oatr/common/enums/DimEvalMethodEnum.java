/*
 * Maps the two dimension evaluation methods, score and grade, to stored codes 1 and 2.
 */
package kd.tdc.oatr.common.enums;

/**
 * 维度评价方式
 */
public enum DimEvalMethodEnum {
    SCORE("1"),
    GRADE("2");

    private final String value;

    DimEvalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
