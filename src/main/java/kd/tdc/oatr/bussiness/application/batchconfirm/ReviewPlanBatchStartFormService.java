package kd.tdc.oatr.bussiness.application.batchconfirm;

/**
 * 盘点计划批量启动
 */
public class ReviewPlanBatchStartFormService extends BatchConfirmFormService {
}
