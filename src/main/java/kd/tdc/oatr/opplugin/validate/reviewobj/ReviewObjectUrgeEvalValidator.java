/*
 * Blocks the urge-evaluation operation for review objects whose superior evaluation status is not
 * evaluating, and gives terminated records their own message. Each entity gets at most one fatal
 * error, because the terminated branch returns before the general status check.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;

/**
 * 盘点对象催促评估校验器
 */
public class ReviewObjectUrgeEvalValidator extends HRDataBaseValidator {
    
    @Override
    public void validate() {
        super.validate();
        // Each entity is checked on its own, so a `return` inside this lambda skips only the
        // current entity, not the rest of the batch.
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String superEvalStatus = dataEntity.getString("superevalstatus");
            // 依次判断是否已终止和评估中
            if (HRStringUtils.equals(superEvalStatus, SuperEvalStatusEnum.TERMINATED.getCode())) {
                // 盘点评估状态为“已终止”，无法操作。
                String errorMsg = ResManager.loadKDString("盘点评估状态为“已终止”，无法操作。",
                        "ReviewObjectUrgeEvalValidator_1", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                // 返回即可，因为已经知道了是已终止，无法操作，所以无需继续判断
                return;
            }
            // Any remaining status other than evaluating gets the generic message here.
            if (!HRStringUtils.equals(superEvalStatus, SuperEvalStatusEnum.EVALUATING.getCode())) {
                // 盘点评估状态“评估中”，才能操作。
                String errorMsg = ResManager.loadKDString("盘点评估状态“评估中”，才能操作。",
                        "ReviewObjectUrgeEvalValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
