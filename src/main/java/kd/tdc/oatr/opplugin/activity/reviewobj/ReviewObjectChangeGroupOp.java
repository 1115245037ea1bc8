/*
 * Moves the selected review objects into another review group. The target group comes from the
 * "after_reviewgroup" variable and is written to every selected entity, which is then saved inside
 * the transaction. After commit, collaboration data for the activity in the "reviewactivity"
 * variable is recorded again.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectChangeGroupValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

/**
 * 变更评估对象的评估组
 */
public final class ReviewObjectChangeGroupOp extends HRDataBaseOp {

    /**
     * Only reviewgroup is loaded on top of the base fields, because it is the only field this
     * operation changes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectChangeGroupValidator());
    }

    @Override

    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");

        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The same target group is written to every selected object. The value is the raw
            // variable string, and a missing variable writes null.
            dataEntity.set("reviewgroup", afterReviewGroup);
        }
        reviewObjectService.save(Arrays.asList(dataEntities));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String activityId = this.getOption().getVariableValue("reviewactivity");
        // The activity id must be a numeric string, because Long.parseLong throws otherwise.
        new ReviewActivityApplicationService().recordCollaborationBusinessData(Long.parseLong(activityId));
    }
}
