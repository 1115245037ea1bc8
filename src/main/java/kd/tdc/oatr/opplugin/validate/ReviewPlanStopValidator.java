/*
 * Allows stopping a review plan only when its planstatus is GOING or WAIT_START and every linked
 * oatr_reviewactivity is in WAIT_START or STOP status. Plans are checked one by one, and each
 * broken rule adds a fatal error to the plan concerned.
 */
package kd.tdc.oatr.opplugin.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划终止校验器
 */
public class ReviewPlanStopValidator extends HRDataBaseValidator {

    private static final HRBaseServiceHelper REVIEWACTIVITY_REPOSITORY = new HRBaseServiceHelper
        ("oatr_reviewactivity");

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String planStatus = dataEntity.getString("planstatus");
            // The allowed-status set is rebuilt for every plan. A null planstatus, or any code
            // other than these two, is not in the set and is rejected.
            Set<String> status = Sets.newHashSet(PlanStatusEnum.GOING.getCode(), PlanStatusEnum.WAIT_START.getCode());
            if (!status.contains(planStatus)) {
                String errorMsg = ResManager.loadKDString("仅可终止状态为“进行中、待启动”的盘点计划。", "ReviewPlanStopValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            QFilter reviewPlanQFilter = new QFilter("reviewplan.id", "=", dataEntity.getLong("id"));
            // A plan with no activities passes this rule, since the loop has nothing to check.
            DynamicObject[] activities = REVIEWACTIVITY_REPOSITORY.query("activitystatus", new QFilter[] {reviewPlanQFilter});
            for (DynamicObject activity : activities) {
                // Any other activity status, such as END, blocks the stop. For example, activities
                // WAIT_START then GOING fail on the second, and the break keeps it to one message
                // per plan.
                if (!HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.STOP.getCode())) {
                    String errorMsg = ResManager.loadKDString("盘点计划下所有活动状态均为“待启动、已终止”才能终止。", "ReviewPlanStopValidator_1", "tdc-oatr-opplugin");
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                    break;
                }
            }

        });

    }
}
