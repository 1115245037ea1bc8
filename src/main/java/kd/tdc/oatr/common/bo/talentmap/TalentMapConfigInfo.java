/*
 * Groups a whole talent map configuration. It holds one AxisInfo for each axis, a
 * DistributionRatio that wraps an array of per-block ratios, and a GridData that wraps the list of
 * GridBlockInfo, the same block type the grid template validator reads.
 */
package kd.tdc.oatr.common.bo.talentmap;

import java.util.List;

import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;

/**
 * 人才地图配置（talentmapconfig_tag）
 */
public class TalentMapConfigInfo {

    private AxisInfo xAxisInfo;
    private AxisInfo yAxisInfo;
    private DistributionRatio distributionRatio;
    private GridData gridData;

    /**
     * Under Jackson's default bean naming, getxAxisInfo maps to the property xAxisInfo, while
     * getXAxisInfo would map to xaxisInfo. Renaming these accessors would therefore change the
     * property name seen in JSON.
     */
    public AxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    public void setxAxisInfo(AxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    public AxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    public void setyAxisInfo(AxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public DistributionRatio getDistributionRatio() {
        return distributionRatio;
    }

    public void setDistributionRatio(DistributionRatio distributionRatio) {
        this.distributionRatio = distributionRatio;
    }

    public GridData getGridData() {
        return gridData;
    }

    public void setGridData(GridData gridData) {
        this.gridData = gridData;
    }

    /**
     * 宫格分布比例
     */
    public static class DistributionRatio {

        /**
         * A plain array, replaced as a whole by the setter. It is null until set.
         */
        private MapBlockRatioInfo[] values;

        public MapBlockRatioInfo[] getValues() {
            return values;
        }

        public void setValues(MapBlockRatioInfo[] values) {
            this.values = values;
        }
    }

    /**
     * 宫格数据
     */
    public static class GridData {

        /**
         * The list of blocks. The getter returns the reference itself, so edits through it change
         * this object.
         */
        private List<GridBlockInfo> gridBlocks;

        public List<GridBlockInfo> getGridBlocks() {
            return gridBlocks;
        }

        public void setGridBlocks(List<GridBlockInfo> gridBlocks) {
            this.gridBlocks = gridBlocks;
        }
    }
}
