package kd.tdc.oatr.bussiness.application.batchconfirm;

/**
 * 盘点计划批量完成
 */
public class ReviewPlanBatchEndFormService extends BatchConfirmFormService {
}
