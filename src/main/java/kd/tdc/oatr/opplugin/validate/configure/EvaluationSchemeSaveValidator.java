/*
 * Checks an evaluation scheme before save using four independent rules, all run for every record,
 * so one save can report several fatal errors at once. The evaluation type, data source, dimension
 * evaluation method and total rule are read once per record and passed to the rule methods. Each
 * rule method returns early when its preconditions do not match. The rules are: the detail entry
 * is not empty, the score upper bound is above the lower bound, the detail weights sum to 100
 * under weighted averaging, and grade names are unique.
 */
package kd.tdc.oatr.opplugin.validate.configure;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.configure.EvaluationSchemeConstants;
import kd.tdc.oatr.common.enums.DataSourceEnum;
import kd.tdc.oatr.common.enums.DimEvalMethodEnum;
import kd.tdc.oatr.common.enums.EvalTypeEnum;
import kd.tdc.oatr.common.enums.TotalRuleEnum;

/**
 * <p>盘点维度评估方案 - 保存校验器</p>
 * <p>根据评估类型和数据来源校验：</p>
 * <ul>
 *     <li>维度明细分录不能为空（评估类型=明细+数据来源=非外部系统→必须有明细）</li>
 *     <li>维度评估方式=得分时，下限/上限均已填写时上限须大于下限</li>
 *     <li>维度权重加总=100%（汇总规则=加权平均时）</li>
 *     <li>维度评估方式=等级时，维度等级明细中分等级名称不能重复</li>
 * </ul>
 *
 * @see EvalTypeEnum
 * @see DataSourceEnum
 * @see DimEvalMethodEnum
 * @see TotalRuleEnum
 */
public class EvaluationSchemeSaveValidator extends HRDataBaseValidator implements EvaluationSchemeConstants {

    /** 权重加总校验目标值 */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    @Override
    public void validate() {
        super.validate();

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            String evalType = data.getString("evaltype");
            String dataSource = data.getString("datasource");
            String dimEvalMethod = data.getString("dimevalmethod");
            String totalRule = data.getString("totalrule");

            this.validateEntryNotEmpty(dataEntity, data, evalType, dataSource);
            this.validateScoreBounds(dataEntity, data, dimEvalMethod);
            this.validateWeightSum(dataEntity, data, evalType, dataSource, totalRule);
            this.validateDimGradeUniqueness(dataEntity, data, dimEvalMethod);
        }
    }

    /**
     * 校验：评估类型=明细 且 数据来源=非外部系统 → 维度明细分录不能为空
     * <p>
     * 当评估类型为明细方式时，若数据来源为外部系统则不需要维护明细，
     * 其他情况均需至少维护一条明细行。
     * <p>
     * 注意：评估类型为"外部评估结果"时，明细分录不需要必录。
     * </p>
     */
    private void validateEntryNotEmpty(ExtendedDataEntity dataEntity, DynamicObject data,
                                        String evalType, String dataSource) {
        
        // Only the by-detail evaluation type requires detail rows; every other type returns here.
        if (!HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType)) {
            return;
        }
        
        // Schemes whose data source is the external system are exempt, even when the type is
        // by-detail.
        if (HRStringUtils.equals(DataSourceEnum.EXTERNAL_SYSTEM.getValue(), dataSource)) {
            return;
        }

        if (HRStringUtils.equals(EvalTypeEnum.EXTERNAL_RESULT.getValue(), evalType)) {
            return;
        }
        
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        // A null collection is treated the same as an empty one, so both produce the
        // missing-detail error.
        if (entries == null || entries.isEmpty()) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("请添加评估明细。",
                            "EvaluationSchemeSaveValidator_0", "tdc-oatr-opplugin"));
        }
    }

    /**
     * 校验：维度评估方式=得分 → 下限/上限均已填写时上限 > 下限
     */
    private void validateScoreBounds(ExtendedDataEntity dataEntity, DynamicObject data,
                                      String dimEvalMethod) {
        if (!HRStringUtils.equals(DimEvalMethodEnum.SCORE.getValue(), dimEvalMethod)) {
            return;
        }

        BigDecimal lower = data.getBigDecimal("scorelower");
        BigDecimal upper = data.getBigDecimal("scoreupper");
        // If either bound is blank the pair is not compared, so a scheme with only a lower bound
        // saves without error.
        if (lower == null || upper == null) {
            return;
        }
        // Equal bounds also fail. Lower 60 and upper 60 give compareTo 0, which is rejected just
        // like upper 50 against lower 60.
        if (upper.compareTo(lower) <= 0) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("维度分数上限必须大于下限。",
                            "EvaluationSchemeSaveValidator_1", "tdc-oatr-opplugin"));
        }
    }

    /**
     * 校验：维度权重加总=100%（汇总规则=加权平均）
     * <p>
     * 权重为空的明细行不计入加总。
     * </p>
     */
    private void validateWeightSum(ExtendedDataEntity dataEntity, DynamicObject data,
                                    String evalType, String dataSource, String totalRule) {
        // These conditions repeat those of validateEntryNotEmpty and add the weighted-average
        // total rule; under any other total rule, weights are never examined.
        if (HRStringUtils.equals(DataSourceEnum.EXTERNAL_SYSTEM.getValue(), dataSource)) {
            return;
        }
        // 评估类型为明细 且 数据来源不是外部系统 且 汇总规则是加权平均值时才校验权重总和
        if (!HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType)
                || !HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule)) {
            return;
        }

        DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
        // An empty detail entry is not summed here, because under the same type and source
        // validateEntryNotEmpty already reports it.
        if (entries == null || entries.isEmpty()) {
            return;
        }

        BigDecimal totalWeight = BigDecimal.ZERO;
        // Rows with a blank weight add nothing. For example, weights 40, 60 and blank sum to 100
        // and pass, while 40, 50 and blank sum to 90 and fail.
        for (DynamicObject entry : entries) {
            BigDecimal weight = entry.getBigDecimal("weight");
            if (weight != null) {
                totalWeight = totalWeight.add(weight);
            }
        }

        // compareTo ignores scale, so a sum written as 100.00 counts as equal to 100, whereas
        // equals would treat them as different.
        if (totalWeight.compareTo(HUNDRED) != 0) {
            addFatalErrorMessage(dataEntity,
                    ResManager.loadKDString("评估明细权重加总必须等于100%。",
                            "EvaluationSchemeSaveValidator_2", "tdc-oatr-opplugin"));
        }
    }

    /**
     * 校验：维度评估方式=等级 时，维度等级明细中分等级名称不能重复
     */
    private void validateDimGradeUniqueness(ExtendedDataEntity dataEntity,
                                             DynamicObject data, String dimEvalMethod) {
        if (!HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), dimEvalMethod)) {
            return;
        }

        DynamicObjectCollection gradeEntries = data.getDynamicObjectCollection("schemegradeentry");
        if (gradeEntries == null || gradeEntries.isEmpty()) {
            return;
        }

        // HashSet.add returns false for a name already present, which detects a duplicate in a
        // single pass.
        Set<String> nameSet = new HashSet<>();
        for (DynamicObject grade : gradeEntries) {
            String name = grade.getString("gradename");
            // Blank names are skipped, so several unnamed rows never count as duplicates. Names
            // are compared exactly, including case and surrounding spaces.
            if (StringUtils.isNotEmpty(name) && !nameSet.add(name)) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("维度等级名称不能重复。",
                                "EvaluationSchemeSaveValidator_3", "tdc-oatr-opplugin"));
                // Returning at the first duplicate keeps the message to one per record, however
                // many names repeat.
                return;
            }
        }
    }

}
