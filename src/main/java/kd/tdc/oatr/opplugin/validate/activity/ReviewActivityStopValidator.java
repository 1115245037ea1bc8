/*
 * Allows stopping a review activity only when its status is GOING or WAIT_START, and adds a fatal
 * error to each record in any other status.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 审核-盘点活动终止验证器
 */
public class ReviewActivityStopValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The message is loaded before the status check, so it is fetched for every record,
            // including those that pass.
            String errorMsg = ResManager.loadKDString("仅可终止状态为“进行中、待启动”的盘点活动。",
                    "ReviewActivityStopValidator_0", "tdc-oatr-opplugin");
            String activityStatus = dataEntity.getString("activitystatus");
            // The allowed set is rebuilt for each record; a null or unknown status is absent from
            // it and therefore fails.
            Set<String> status = Sets.newHashSet(ActivityStatusEnum.GOING.getCode(),
                    ActivityStatusEnum.WAIT_START.getCode());
            // 判断盘点活动状态，待启动、进行中 才能正常终止。
            if (!status.contains(activityStatus)) {
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
