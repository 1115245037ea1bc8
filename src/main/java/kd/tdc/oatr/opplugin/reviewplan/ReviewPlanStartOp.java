/*
 * Starts review plans. planstatus is added to the loaded fields so ReviewPlanStartValidator can
 * check it. ReviewPlanBatchStartFormService then gets a hook before the transaction. Inside the
 * transaction, every plan still in the batch has planstatus set to the GOING code and is saved.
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
import kd.tdc.oatr.bussiness.application.batchconfirm.ReviewPlanBatchStartFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanStartValidator;

/**
 * 盘点计划启动操作
 */
public final class ReviewPlanStartOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // If planstatus were not loaded, the validator and the status write in
        // beginOperationTransaction would work on a property the entity does not carry.
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanStartValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ReviewPlanBatchStartFormService startFormService = new ReviewPlanBatchStartFormService();
        startFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        // All entities receive the GOING code, and the array is persisted with a single save call
        // once the loop has finished.
        Arrays.stream(dataEntities).forEach(dynamicObject ->
                dynamicObject.set("planstatus", PlanStatusEnum.GOING.getCode()));
        SaveServiceHelper.save(dataEntities);
    }

}
