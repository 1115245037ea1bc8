package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.tdc.oatr.bussiness.application.batchconfirm.BatchConfirmFormService;

/**
 * 盘点活动批量完成
 */
public class ReviewActivityBatchEndFormService extends BatchConfirmFormService {
}
