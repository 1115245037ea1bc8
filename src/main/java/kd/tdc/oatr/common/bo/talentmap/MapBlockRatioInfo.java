/*
 * Holds one grid block's share of the distribution as a string, such as 100%.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 宫格分布比例
 */
public class MapBlockRatioInfo {

    private String ratio;

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }
}
