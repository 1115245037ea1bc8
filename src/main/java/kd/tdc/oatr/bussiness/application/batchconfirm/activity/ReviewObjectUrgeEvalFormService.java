package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.tdc.oatr.bussiness.application.batchconfirm.BatchConfirmFormService;

/**
 * 批量催办上级评估
 */
public class ReviewObjectUrgeEvalFormService extends BatchConfirmFormService {
}
