/*
 * Describes one questionnaire config entry as a mutable bean: a key, a dimension id, an evaluation
 * scheme id with its chosen item ids, and a required flag. The JSON property dimensionId that the
 * activity tests search for in questionnaireconfig_tag matches this bean's field name.
 */
package kd.tdc.oatr.common.bo.questionnaire;

import java.util.List;

/**
 * 问卷配置项：一个盘点维度，或综合评价
 */
public class QuestionnaireConfigItem {

    private String key;
    private Long dimensionId;
    private Long evaluationSchemeId;
    private List<Long> evaluationItemIds;
    /**
     * A boxed Boolean can be null as well as true or false, so callers must test it before
     * unboxing.
     */
    private Boolean required;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getEvaluationSchemeId() {
        return evaluationSchemeId;
    }

    public void setEvaluationSchemeId(Long evaluationSchemeId) {
        this.evaluationSchemeId = evaluationSchemeId;
    }

    public List<Long> getEvaluationItemIds() {
        return evaluationItemIds;
    }

    public void setEvaluationItemIds(List<Long> evaluationItemIds) {
        this.evaluationItemIds = evaluationItemIds;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
}
