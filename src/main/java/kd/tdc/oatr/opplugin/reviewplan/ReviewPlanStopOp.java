/*
 * Stops review plans. planstatus is added to the loaded fields, and ReviewPlanStopValidator then
 * rejects plans outside the allowed statuses or with started activities.
 * ReviewPlanBatchStopFormService gets a hook before the transaction. Inside the transaction, each
 * plan still in the batch is set to the STOP code and saved.
 */
package kd.tdc.oatr.opplugin.reviewplan;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.ReviewPlanBatchStopFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanStopValidator;

/**
 * 盘点计划终止操作
 */
public final class ReviewPlanStopOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Both the validator's status check and the STOP write below depend on planstatus being
        // among the loaded fields.
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanStopValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ReviewPlanBatchStopFormService stopFormService = new ReviewPlanBatchStopFormService();
        stopFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        // Every entity gets the same STOP code, and the array is saved in one call after the loop.
        Arrays.stream(dataEntities).forEach(dynamicObject ->
                dynamicObject.set("planstatus", PlanStatusEnum.STOP.getCode()));
        SaveServiceHelper.save(dataEntities);
    }
}
