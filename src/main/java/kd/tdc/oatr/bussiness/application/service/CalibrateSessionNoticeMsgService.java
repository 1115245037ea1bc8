package kd.tdc.oatr.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校准会通知消息服务
 */
public class CalibrateSessionNoticeMsgService {

    public void sendNotice(DynamicObject[] sessions) {
        throw new UnsupportedOperationException("issue 5");
    }
}
