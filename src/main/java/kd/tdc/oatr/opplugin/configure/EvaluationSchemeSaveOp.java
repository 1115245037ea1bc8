/*
 * Runs when an evaluation scheme is saved. It loads the evaluation type, evaluation method, total
 * rule, decimal places, score bounds and weights, along with both entry collections. It also adds
 * the scheme save validator. Inside the transaction it clears, for each record, every value that
 * the chosen evaluation type, dimension evaluation method and total rule leave without use, so
 * values from an earlier choice are not stored.
 */
package kd.tdc.oatr.opplugin.configure;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.configure.EvaluationSchemeConstants;
import kd.tdc.oatr.common.enums.DimEvalMethodEnum;
import kd.tdc.oatr.common.enums.EvalTypeEnum;
import kd.tdc.oatr.common.enums.TotalRuleEnum;
import kd.tdc.oatr.opplugin.validate.configure.EvaluationSchemeSaveValidator;

/**
 * 评估方案保存
 */
public final class EvaluationSchemeSaveOp extends AbstractOperationServicePlugIn implements EvaluationSchemeConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);

        args.getFieldKeys().add("evaltype");
        args.getFieldKeys().add("dimevalmethod");
        args.getFieldKeys().add("datasource");
        args.getFieldKeys().add("totalrule");
        args.getFieldKeys().add("decimalplaces");
        args.getFieldKeys().add("weight");
        args.getFieldKeys().add("scorelower");
        args.getFieldKeys().add("scoreupper");
        args.getFieldKeys().add("schemegradeentry");
        args.getFieldKeys().add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EvaluationSchemeSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 根据选择的评价模式、评价方式等字段清除无效数据
        for (DynamicObject data : e.getDataEntities()) {
            cleanInvalidData(data);
        }
    }

    private void cleanInvalidData(DynamicObject data) {
        String evalType = data.getString("evaltype");
        String dimEvalMethod = data.getString("dimevalmethod");
        String totalRule = data.getString("totalrule");

        // The flags compare enum values with the stored strings. A null or empty evaltype and
        // dimevalmethod match none of them, so only totalrule and decimalplaces get cleared in
        // that case.
        boolean isByDetail = HRStringUtils.equals(EvalTypeEnum.BY_DETAIL.getValue(), evalType);
        boolean isScore = HRStringUtils.equals(DimEvalMethodEnum.SCORE.getValue(), dimEvalMethod);
        boolean isGrade = HRStringUtils.equals(DimEvalMethodEnum.GRADE.getValue(), dimEvalMethod);

        // 评价模式不为“按详表评价”时，清除汇总规则、计算保留小数位数据
        if (!isByDetail) {
            data.set("totalrule", null);
            data.set("decimalplaces", null);
        }

        // 评价模式为“按维度评价”时，清除评估项分录
        if (EvalTypeEnum.BY_DIMENSION.getValue().equals(evalType)) {
            clearEntryEntity(data, "entryentity");
        }

        // 评价方式为分数时，清除评价等级分录
        if (isScore) {
            // Score and grade are tested separately, so a method that is neither keeps both the
            // grade rows and the score bounds.
            clearEntryEntity(data, "schemegradeentry");
        }

        // 评价方式为等级时，清除上下限分数数据
        if (isGrade) {
            data.set("scorelower", null);
            data.set("scoreupper", null);
        }

        // 评价模式为“按详表评价”，且汇总规则不为“加权平均”时，清除评估项权重数据
        if (isByDetail && !HRStringUtils.equals(TotalRuleEnum.WEIGHTED_AVG.getValue(), totalRule)) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entryentity");
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    entry.set("weight", null);
                }
            }
        }
    }

    /**
     * Empties the named collection in place on the record. A missing or already empty collection
     * is skipped.
     */
    private void clearEntryEntity(DynamicObject data, String entryKey) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection(entryKey);
        if (entries != null && !entries.isEmpty()) {
            entries.clear();
        }
    }
}
