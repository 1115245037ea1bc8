/*
 * Completes review plans. planstatus is first added to the loaded fields, then
 * ReviewPlanEndValidator rejects plans that are not in progress or still have open activities.
 * ReviewPlanBatchEndFormService then gets a hook before the transaction runs. Inside the
 * transaction, every plan still in the batch has planstatus set to the END code and is saved.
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
import kd.tdc.oatr.bussiness.application.batchconfirm.ReviewPlanBatchEndFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.oatr.opplugin.validate.ReviewPlanEndValidator;

/**
 * 盘点计划完成操作
 */
public final class ReviewPlanEndOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // If planstatus were not loaded, the validator's status check and the write below would
        // act on a property the entity does not carry.
        fieldKeys.addAll(Lists.newArrayList("planstatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewPlanEndValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        ReviewPlanBatchEndFormService endFormService = new ReviewPlanBatchEndFormService();
        endFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();

        // Every entity in the transaction gets the same END code, and the whole array is saved in
        // one call after the loop.
        Arrays.stream(dataEntities).forEach(dynamicObject ->
                dynamicObject.set("planstatus", PlanStatusEnum.END.getCode()));
        SaveServiceHelper.save(dataEntities);
    }

}
