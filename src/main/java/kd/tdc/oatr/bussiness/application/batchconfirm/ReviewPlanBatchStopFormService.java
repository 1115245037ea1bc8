package kd.tdc.oatr.bussiness.application.batchconfirm;

/**
 * 盘点计划批量终止
 */
public class ReviewPlanBatchStopFormService extends BatchConfirmFormService {
}
