/*
 * Starting the superior evaluation is allowed only when superevalstatus is WAIT_START, an
 * evaluator is set, and reviewstatus is GOING_UNCHECK or GOING_CHECK. The checks run in that
 * order.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;

/**
 * @Description 开启盘点对象上级评估操作时的数据校验
 **/
public class ReviewObjectStartSuperEvalValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 盘点对象评估状态
            String superEvalStatus = dataEntity.getString("superevalstatus");
            if (!HRStringUtils.equals(superEvalStatus, SuperEvalStatusEnum.WAIT_START.getCode())) {
                String errorMsg = ResManager.loadKDString("盘点评估状态为“待启动”，才能操作。", "ReviewObjectStartSuperEvalValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                // The return leaves only the lambda for this entity, so the loop goes on with the
                // next entity, and each entity gets at most one message.
                return;
            }
            // 是否维护了评估人
            DynamicObject superEvalCol = dataEntity.getDynamicObject("superevalemp");
            // An evaluator that is absent, or whose id is 0, both count as not set.
            if (superEvalCol == null || superEvalCol.getLong("id") == 0) {
                String errorMsg = ResManager.loadKDString("请先维护评估人，再开启盘点评估。", "ReviewObjectStartSuperEvalValidator_2", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                return;
            }

            String reviewStatus = dataEntity.getString("reviewstatus");
            // This check is reached only after the first two passed. Example: reviewstatus
            // GOING_CHECK with WAIT_START evaluation and an evaluator set adds no error.
            if (!HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode()) && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_CHECK.getCode())) {
                String errorMsg = ResManager.loadKDString("员工盘点状态为“进行中”，才能操作。", "ReviewObjectStartSuperEvalValidator_1", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }

}
