package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点活动查询服务
 */
public class ReviewActivityQueryService {

    public DynamicObject getReviewActivity(long activityId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public String getActivityStatus(Long activityId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public boolean getReviewActivityIng(DynamicObject activity) {
        throw new UnsupportedOperationException("issue 3");
    }

    public boolean getReviewActivityEnd(long activityId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
