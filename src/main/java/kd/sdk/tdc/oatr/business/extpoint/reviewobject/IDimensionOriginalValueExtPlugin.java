/*
 * Hook that receives a DimValueConvertEventArgs; implementations can store their result through
 * setConvertedValue.
 */
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

/**
 * 扩展点：导入时将维度原始值转换为维度值
 */
public interface IDimensionOriginalValueExtPlugin {

    void onDimValueConvert(DimValueConvertEventArgs args);
}
