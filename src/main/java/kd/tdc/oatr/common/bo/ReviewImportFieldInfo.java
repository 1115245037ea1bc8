/*
 * Carries the settings of one import field as a plain mutable bean: a key, an evaluation item id,
 * a dimension id, a free-form keyMap, a total rule, decimal places and a weight held as text, and
 * two lists of grade strings. The setters run no checks, so any field may be null.
 */
package kd.tdc.oatr.common.bo;

import java.util.List;
import java.util.Map;

/**
 * 导入字段信息
 */
public class ReviewImportFieldInfo {

    private String key;
    /**
     * Boxed Long, so the value can be null as well as a number.
     */
    private Long evalItemId;
    private String dimId;
    private Map<String, Object> keyMap;
    private String totalRule;
    /**
     * Decimal places and weight are strings, so a reader must parse them before doing arithmetic.
     */
    private String decimalPlaces;
    private String weight;
    private List<String> gradeOptions;
    /**
     * The getter and setter hand over the list reference itself, so a change made on either side
     * is seen on the other.
     */
    private List<String> gradeScores;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getEvalItemId() {
        return evalItemId;
    }

    public void setEvalItemId(Long evalItemId) {
        this.evalItemId = evalItemId;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public Map<String, Object> getKeyMap() {
        return keyMap;
    }

    public void setKeyMap(Map<String, Object> keyMap) {
        this.keyMap = keyMap;
    }

    public String getTotalRule() {
        return totalRule;
    }

    public void setTotalRule(String totalRule) {
        this.totalRule = totalRule;
    }

    public String getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(String decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public List<String> getGradeOptions() {
        return gradeOptions;
    }

    public void setGradeOptions(List<String> gradeOptions) {
        this.gradeOptions = gradeOptions;
    }

    public List<String> getGradeScores() {
        return gradeScores;
    }

    public void setGradeScores(List<String> gradeScores) {
        this.gradeScores = gradeScores;
    }
}
