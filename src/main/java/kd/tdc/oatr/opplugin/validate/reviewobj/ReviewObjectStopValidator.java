/*
 * Checks an object before its review is stopped. The activity status must be WAIT_START or GOING,
 * and the object's reviewstatus must be WAIT_START, GOING_UNCHECK or GOING_CHECK. The activity
 * check and the object check are independent, so one entity can get one message from each.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * @Description 终止操作的数据校验
 **/
public class ReviewObjectStopValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // Read through the reviewactivity reference, so that field must be loaded with the
            // entity.
            String activityStatus = dataEntity.getString("reviewactivity.activitystatus");
            // 活动状态为待启动或进行中
            if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                String errorMsg = ResManager.loadKDString("盘点活动状态为“进行中”，才能终止盘点。", "ReviewObjectStopValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            // 盘点状态为待启动或进行中
            String reviewStatus = dataEntity.getString("reviewstatus");
            // UN_IN gets its own message instead of the general status message. Because of the
            // else-if, the two never appear together. Example: reviewstatus UN_IN yields only
            // ReviewObjectStopValidator_1.
            if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.UN_IN.getCode())) {
                String errorMsg = ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewObjectStopValidator_1", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            } else if (!HRStringUtils.equals(reviewStatus, ObjectStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode())
                    && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_CHECK.getCode())) {
                // Any status outside the three allowed codes, other than UN_IN, lands here as a
                // fatal error.
                String errorMsg = ResManager.loadKDString("盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。", "ReviewObjectStopValidator_2", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }

}
