/*
 * Reads evaluation schemes from oatr_evalscheme by id and returns only each scheme's id and the
 * evaluation item ids of its entry rows.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估方案查询服务
 */
public class EvaluationSchemeQueryService {

    private static final HRBaseServiceHelper EVAL_SCHEME_HELPER = new HRBaseServiceHelper("oatr_evalscheme");

    /**
     * 平铺行：每个评估项目一行（id、entryentity.evaluationitem.id），无评估项目的方案一行且项目为0
     */
    public DynamicObject[] listEvaluationSchemes(List<Long> schemeIds) {
        // Callers that group items per scheme must merge rows by id, and must skip item id 0,
        // which marks a scheme without items.
        return EVAL_SCHEME_HELPER.queryOriginalArray("id,entryentity.evaluationitem.id",
                new QFilter[]{new QFilter("id", "in", schemeIds)});
    }
}
