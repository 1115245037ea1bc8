package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评估方案查询服务
 */
public class EvaluationSchemeQueryService {

    public DynamicObject[] listEvaluationSchemes(List<Long> schemeIds) {
        throw new UnsupportedOperationException("issue 3");
    }
}
