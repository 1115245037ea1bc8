package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在线校准领域服务
 */
public class OnlineCalibrationDomainService {

    public DynamicObject[] getOnlineCalibrationDataByReviewObjIds(long activityId, List<Long> reviewObjIds) {
        throw new UnsupportedOperationException("issue 4");
    }
}
