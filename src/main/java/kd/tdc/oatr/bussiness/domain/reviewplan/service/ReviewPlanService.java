package kd.tdc.oatr.bussiness.domain.reviewplan.service;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点计划服务
 */
public class ReviewPlanService {

    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> planActivityNumOfRef) {
        throw new UnsupportedOperationException("issue 3");
    }
}
