/*
 * Allows completing a review plan only when its planstatus is the GOING code and every
 * oatr_reviewactivity record linked to it is in END or STOP status. Each plan is checked on its
 * own, and each broken rule adds a fatal error to that plan.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划完成校验器
 */
public class ReviewPlanEndValidator extends HRDataBaseValidator {

    private static final HRBaseServiceHelper REVIEWACTIVITY_REPOSITORY = new HRBaseServiceHelper
        ("oatr_reviewactivity");

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String planStatus = dataEntity.getString("planstatus");
            // A failed status check does not skip the activity check, so one plan can get two
            // messages.
            if (!HRStringUtils.equals(planStatus, PlanStatusEnum.GOING.getCode())) {
                String errorMsg = ResManager.loadKDString("仅可完成状态为“进行中”的盘点计划。", "ReviewPlanEndValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            QFilter reviewPlanQFilter = new QFilter("reviewplan.id", "=", dataEntity.getLong("id"));
            // Only activitystatus is fetched. A plan with no activities passes, because the loop
            // below has nothing to check.
            DynamicObject[] activities = REVIEWACTIVITY_REPOSITORY.query("activitystatus", new QFilter[] {reviewPlanQFilter});
            for (DynamicObject activity : activities) {
                if (!HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.END.getCode())
                    && !HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.STOP.getCode())) {
                    String errorMsg = ResManager.loadKDString("盘点计划下所有活动状态均为“已完成、已终止”才能完成。", "ReviewPlanEndValidator_1", "tdc-oatr-opplugin");
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                    // Stops at the first open activity so this message is added once per plan. For
                    // example, activities END, STOP, GOING fail on the third.
                    break;
                }
            }

        });

    }
}
