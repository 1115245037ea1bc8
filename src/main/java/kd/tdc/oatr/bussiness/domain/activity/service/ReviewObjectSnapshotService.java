/*
 * Contract for snapshotting employee organization, position and job onto review objects per
 * activity.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点对象人员信息快照服务
 */
public interface ReviewObjectSnapshotService {

    void personInfoSnapshot(DynamicObject[] activities);
}
