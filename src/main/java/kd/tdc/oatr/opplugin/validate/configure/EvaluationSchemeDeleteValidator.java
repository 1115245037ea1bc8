/*
 * Blocks deletion of evaluation schemes that a review activity or a review template still uses. It
 * gathers the keys of all records being deleted. It then runs one query against
 * oatr_reviewactivity and one against oatr_reacttpl, matching the scheme id held in their
 * dimesionentry rows, and collects the scheme ids found. Any record whose id appears in either
 * list gets a fatal error, which stops that record's delete.
 */
package kd.tdc.oatr.opplugin.validate.configure;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * <p>盘点维度评估方案删除校验器</p>
 **/
public class EvaluationSchemeDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // All keys are collected first, so each referencing entity is queried once for the whole
        // batch instead of once per record.
        List<Long> pkIds = Arrays.stream(dataEntities)
                .map(entity -> Long.valueOf(entity.getBillPkId().toString()))
                .collect(Collectors.toList());

        // One filter serves both queries. It matches any referencing record with at least one
        // dimension row pointing at one of the schemes being deleted.
        QFilter filter = new QFilter("dimesionentry.evaluationscheme.id", "in", pkIds);
        //盘点活动
        HRBaseServiceHelper actServiceHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject[] actEvalSchemeObjs = actServiceHelper.queryOriginalArray(
                "id,dimesionentry.evaluationscheme.id",
                new QFilter[]{filter});
        // Each returned object yields the scheme id from its dimension entry field, so the list
        // holds exactly the schemes that activities still reference.
        List<Long> actEvalSchemeIds = Arrays.stream(actEvalSchemeObjs)
                .map(schemeObj -> schemeObj.getLong("dimesionentry.evaluationscheme.id"))
                .collect(Collectors.toList());

        //盘点模板
        HRBaseServiceHelper tplServiceHelper = new HRBaseServiceHelper("oatr_reacttpl");
        DynamicObject[] tplEvalSchemeObjs = tplServiceHelper.queryOriginalArray(
                "id,dimesionentry.evaluationscheme.id",
                new QFilter[]{filter});
        List<Long> tplEvalSchemeIds = Arrays.stream(tplEvalSchemeObjs)
                .map(schemeObj -> schemeObj.getLong("dimesionentry.evaluationscheme.id"))
                .collect(Collectors.toList());


        for (ExtendedDataEntity dataEntity : dataEntities) {
            long pkId = dataEntity.getDataEntity().getLong("id");

            // A reference from either source is enough to reject. For example, scheme 1001 found
            // only in the template list still fails even when the activity list is empty.
            if ((HRCollUtil.isNotEmpty(actEvalSchemeIds) && actEvalSchemeIds.contains(pkId))
                    || (HRCollUtil.isNotEmpty(tplEvalSchemeIds) && tplEvalSchemeIds.contains(pkId))) {
                String errorTips = ResManager.loadKDString("“盘点维度评估方案”已被引用，无法删除。",
                        "EvaluationSchemeDeleteValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(dataEntity, errorTips);
            }
        }

    }
}
