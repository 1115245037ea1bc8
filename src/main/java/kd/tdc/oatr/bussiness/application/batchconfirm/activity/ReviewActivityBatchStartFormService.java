package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.tdc.oatr.bussiness.application.batchconfirm.BatchConfirmFormService;

/**
 * 盘点活动批量开始
 */
public class ReviewActivityBatchStartFormService extends BatchConfirmFormService {
}
