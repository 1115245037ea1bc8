/*
 * Stops review objects from being deleted unless their review activity is waiting to start or in
 * progress. It also stops the delete when an object already has an online calibration record whose
 * calibration session has ended. Those calibration records are loaded for the whole batch in one
 * query before the loop. Each entity is then checked against the activity status and the set of
 * calibrated object ids.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class ReviewObjectDeleteValidator extends HRDataBaseValidator {

    /**
     * Query helper for the oatr_onlinecalibration entity. It is created per validator instance and
     * is only used for the single batch query below.
     */
    private HRBaseServiceHelper onlineCalibrationHelper = new HRBaseServiceHelper("oatr_onlinecalibration");

    @Override
    public void validate() {
        super.validate();

        // 盘点对象ids
        List<Long> ids = Arrays.stream(this.getDataEntities()).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());

        // The query combines the two filters, so a calibration row counts only if it points at one
        // of this batch's objects and its session status equals the END code.
        QFilter reviewObjectQF = new QFilter("reviewobject.id", "in", ids);
        QFilter calibrateStatusQF = new QFilter("calibratesession.calibratestatus", "=", CalibrateSessionStatusEnum.END.getCode());
        DynamicObject[] onlineCalibrations = onlineCalibrationHelper.query("id,reviewobject.id", new QFilter[]{reviewObjectQF, calibrateStatusQF});

        // 存在校准数据的盘点对象
        Set<Long> calibratedReviewObjIds = Arrays.stream(onlineCalibrations).map(onlineCalibration -> onlineCalibration.getLong("reviewobject.id")).collect(Collectors.toSet());

        // Both checks are independent and neither returns early, so one entity can receive both
        // fatal messages.
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            // The activity status is read through the entity's reviewactivity reference, so that
            // field must be loaded on the data entity.
            String activityStatus = dataEntity.getString("reviewactivity.activitystatus");
            // 活动状态为进行中-待启动
            if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                String errorMsg = ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能删除盘点对象。", "ReviewObjectDeleteValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }

            // 存在校准数据的人员不允许删除
            if (calibratedReviewObjIds.contains(dataEntity.getLong("id"))) {
                String errorMsg = ResManager.loadKDString("人员已存在校准数据，不支持删除，可操作终止盘点。", "ReviewObjectDeleteValidator_1", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
