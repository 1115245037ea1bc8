package kd.tdc.oatr.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 上级评估消息服务
 */
public class ReviewObjectStartSuperEvalMsgService {

    public void sendStartSuperEvalMsg(DynamicObject[] reviewObjs) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void sendUrgeEvalMsg(DynamicObject[] reviewObjs) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void sendChangeEvaluatorMsg(DynamicObject[] reviewObjs) {
        throw new UnsupportedOperationException("issue 4");
    }
}
