package kd.tdc.oatr.common.constants.configure;

/**
 * 评估方案常量
 */
public interface EvaluationSchemeConstants {
}
