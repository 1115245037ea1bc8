/*
 * Models one grid block as a custom number plus a name and a description, each wrapped in a Text
 * holding the string. GridTemplateSaveValidator requires a number and a name, and caps the name at
 * 100 and the description at 255 characters.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * 宫格信息
 */
public class GridBlockInfo {

    private String customNumber;
    /**
     * A null wrapper and a null text both count as an empty name in that validator.
     */
    private Text name;
    private Text desc;

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public Text getName() {
        return name;
    }

    public void setName(Text name) {
        this.name = name;
    }

    public Text getDesc() {
        return desc;
    }

    public void setDesc(Text desc) {
        this.desc = desc;
    }

    /**
     * 文本
     */
    public static class Text {

        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
