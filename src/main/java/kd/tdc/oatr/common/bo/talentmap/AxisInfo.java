/*
 * Holds one talent-map axis: how its values are read, through ValueType's type string, and where
 * it is divided, through DivideScale's cut values and maximum. All of these are kept as strings
 * and carry no checks.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 人才地图坐标轴配置
 */
public class AxisInfo {

    private ValueType valueType;
    private DivideScale divideScale;

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public DivideScale getDivideScale() {
        return divideScale;
    }

    public void setDivideScale(DivideScale divideScale) {
        this.divideScale = divideScale;
    }

    /**
     * 取值类型，见 MapAxisValueTypeEnum
     */
    public static class ValueType {

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * 划线标准
     */
    public static class DivideScale {

        /**
         * Cut points are kept in array order as strings and must be parsed by the reader. The
         * array is null until it is set.
         */
        private String[] values;
        /**
         * The upper end of the axis, also held as a string.
         */
        private String max;

        public String[] getValues() {
            return values;
        }

        public void setValues(String[] values) {
            this.values = values;
        }

        public String getMax() {
            return max;
        }

        public void setMax(String max) {
            this.max = max;
        }
    }
}
