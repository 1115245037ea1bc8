package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import kd.tdc.oatr.bussiness.application.batchconfirm.BatchConfirmFormService;

/**
 * 重新定位
 */
public class CalcPercentPositionFormService extends BatchConfirmFormService {
}
