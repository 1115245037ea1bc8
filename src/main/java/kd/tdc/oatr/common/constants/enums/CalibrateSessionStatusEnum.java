/*
 * Maps calibration session states to codes A to C. The tests expect end to be refused while a
 * session is at B.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 校准会状态
 */
public enum CalibrateSessionStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C");

    private final String code;

    CalibrateSessionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
