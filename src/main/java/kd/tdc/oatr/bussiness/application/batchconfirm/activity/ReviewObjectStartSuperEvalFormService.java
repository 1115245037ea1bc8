package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.tdc.oatr.bussiness.application.batchconfirm.BatchConfirmFormService;

/**
 * 批量开启上级评估
 */
public class ReviewObjectStartSuperEvalFormService extends BatchConfirmFormService {
}
