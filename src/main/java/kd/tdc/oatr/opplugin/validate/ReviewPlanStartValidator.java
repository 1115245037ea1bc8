/*
 * Allows starting a review plan only when its planstatus is WAIT_START; any other plan gets a
 * fatal error.
 */
package kd.tdc.oatr.opplugin.validate;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划启动校验器
 */
public class ReviewPlanStartValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            String planStatus = extendedDataEntity.getDataEntity().getString("planstatus");
            if (!HRStringUtils.equals(planStatus, PlanStatusEnum.WAIT_START.getCode())) {
                String errorMsg = ResManager.loadKDString("仅可启动状态为“待启动”的盘点计划。", "ReviewPlanStartValidator_0", "tdc-oatr-opplugin");
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
