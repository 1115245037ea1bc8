/*
 * Allows the delete of a review activity only when its activitystatus is WAIT_START; any other
 * activity gets a fatal error.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 审核-盘点活动删除验证器
 */
public class ReviewActivityDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            String activityStatus = extendedDataEntity.getDataEntity().getString("activitystatus");
            if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("仅可删除状态为“待启动”的盘点活动。",
                        "ReviewActivityDeleteValidator_0", "tdc-oatr-opplugin"));
            }
        });
    }
}
