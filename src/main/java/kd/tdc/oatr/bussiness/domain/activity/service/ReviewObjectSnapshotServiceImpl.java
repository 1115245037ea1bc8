package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点对象人员信息快照服务实现
 */
public class ReviewObjectSnapshotServiceImpl implements ReviewObjectSnapshotService {

    @Override
    public void personInfoSnapshot(DynamicObject[] activities) {
        throw new UnsupportedOperationException("issue 3");
    }
}
