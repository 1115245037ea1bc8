package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校准会服务
 */
public class CalibrateSessionService {

    public DynamicObject getCalibrateSession(long sessionId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
