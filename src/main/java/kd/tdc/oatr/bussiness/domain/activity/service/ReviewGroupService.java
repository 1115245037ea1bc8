package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点组服务
 */
public class ReviewGroupService {

    public DynamicObject[] listReviewGroupByCollId(long activityId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Map<Long, List<Long>> listReviewGroupCollaboratorMap(List<Long> groupIds) {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isExists(long groupId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
