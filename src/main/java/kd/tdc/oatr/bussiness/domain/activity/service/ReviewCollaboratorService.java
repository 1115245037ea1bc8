/*
 * Contract for snapshotting collaborator details per activity and recounting an activity's
 * distinct collaborators.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点协作人服务
 */
public interface ReviewCollaboratorService {

    void personInfoSnapshot(DynamicObject[] activities);

    void updateActivityCollaboratorNum(long activityId);
}
