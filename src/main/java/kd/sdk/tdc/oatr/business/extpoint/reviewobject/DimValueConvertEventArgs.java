/*
 * Carries one dimension and its raw imported text to an IDimensionOriginalValueExtPlugin handler.
 * The dimension and original value are fixed at construction; only the converted value can change
 * afterwards.
 */
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度值转换事件参数
 */
public class DimValueConvertEventArgs {

    private final DynamicObject dimension;
    private final String originalValue;
    /**
     * Stays null until a handler calls setConvertedValue.
     */
    private String convertedValue;

    public DimValueConvertEventArgs(DynamicObject dimension, String originalValue) {
        this.dimension = dimension;
        this.originalValue = originalValue;
    }

    public DynamicObject getDimension() {
        return dimension;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getConvertedValue() {
        return convertedValue;
    }

    public void setConvertedValue(String convertedValue) {
        this.convertedValue = convertedValue;
    }
}
