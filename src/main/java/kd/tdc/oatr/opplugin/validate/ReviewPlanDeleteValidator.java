/*
 * Rejects deletion of review plans, checking each plan in the operation separately. A plan
 * referenced by any oatr_reviewactivity record gets an Error-level message. A plan whose
 * planstatus is not the WAIT_START code gets a fatal error.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划删除校验器
 */
public class ReviewPlanDeleteValidator extends HRDataBaseValidator {

    /**
     * A static helper for the activity entity, shared by every instance and call of this
     * validator.
     */
    private static final HRBaseServiceHelper REVIEWACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_reviewactivity");

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // This is only an existence check; the matching activities are never loaded.
            QFilter reviewPlanQFilter = new QFilter("reviewplan.id", "=", dataEntity.getLong("id"));
            if (REVIEWACTIVITY_REPOSITORY.isExists(new QFilter[] {reviewPlanQFilter})) {
                addMessage(extendedDataEntity, ResManager.loadKDString("盘点计划已被盘点活动引用，无法删除。"
                        , "ReviewPlanDeleteValidator_0", "tdc-oatr-opplugin"), ErrorLevel.Error);
            }
            // This runs whatever the reference check found, so a referenced plan that is also not
            // waiting to start receives both messages.
            String errorMsg = ResManager.loadKDString("仅可删除状态为“待启动”的盘点计划。"
                    , "ReviewPlanDeleteValidator_1", "tdc-oatr-opplugin");
            String planStatus = dataEntity.getString("planstatus");
            if (!HRStringUtils.equals(planStatus, PlanStatusEnum.WAIT_START.getCode())) {
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });

    }

}
