package kd.tdc.oatr.bussiness.application.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在线校准应用服务
 */
public class OnlineCalibrationApplicationService {

    public void syncOnlineCalibrationData(long activityId, long sessionId, List<Long> reviewObjIds, String talentMapId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void beginCalibrate(List<DynamicObject> calibrations) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void finishCalibrate(List<DynamicObject> calibrations) {
        throw new UnsupportedOperationException("issue 5");
    }

    public void recordCollaborationBusinessData(long activityId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
