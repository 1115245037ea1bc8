package kd.tdc.oatr.bussiness.domain.activity.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewCollaboratorService;

/**
 * 盘点协作人服务实现
 */
public class ReviewCollaboratorServiceImpl implements ReviewCollaboratorService {

    @Override
    public void personInfoSnapshot(DynamicObject[] activities) {
        throw new UnsupportedOperationException("issue 3");
    }

    @Override
    public void updateActivityCollaboratorNum(long activityId) {
        throw new UnsupportedOperationException("issue 3");
    }
}
