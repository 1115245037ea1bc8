/*
 * Holds the one listed data source, external system, with its stored value 2.
 */
package kd.tdc.oatr.common.enums;

/**
 * 数据来源
 */
public enum DataSourceEnum {
    EXTERNAL_SYSTEM("2");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
