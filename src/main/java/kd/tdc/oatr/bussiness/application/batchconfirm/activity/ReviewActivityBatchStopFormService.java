package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.tdc.oatr.bussiness.application.batchconfirm.BatchConfirmFormService;

/**
 * 盘点活动批量终止
 */
public class ReviewActivityBatchStopFormService extends BatchConfirmFormService {
}
