package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点活动领域服务
 */
public class ReviewActivityService {

    public DynamicObject getReviewActivity(long activityId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void saveReviewObjAdminorgTree(List<Long> activityIds) {
        throw new UnsupportedOperationException("issue 3");
    }
}
