/*
 * Checks calibration session saves with three independent tests per record: organizer membership
 * when "collaboration_flag" is "1", the stored session status for existing records, and the parent
 * review activity status. The operation name comes from the "opName" option and is substituted for
 * %s in each message. A record can therefore collect up to three errors. The activity and session
 * services are created once per call and reused across the batch.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

import org.apache.commons.lang3.StringUtils;

public class CalibrateSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ReviewActivityService activityService = new ReviewActivityService();
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            //提示消息中的操作名称
            String opName = getOption().getVariableValue("opName", null);

            //组织者人员权限校验
            String collaborationFlag = getOption().getVariableValue("collaboration_flag", null);
            // Only the exact value "1" turns on the organizer check.
            if (StringUtils.isNotEmpty(collaborationFlag) && "1".equals(collaborationFlag)) {
                DynamicObjectCollection organizers = dataEntity.getDynamicObjectCollection("organizers");
                // Ids are read from "fbasedataid_id" on each organizer entry.
                Set<Long> organizerIds = organizers.stream().map(organizer -> organizer.getLong("fbasedataid_id")).collect(Collectors.toSet());
                long currUserId = RequestContext.get().getCurrUserId();
                if (!organizerIds.contains(currUserId)) {
                    addErrorMessage(extendedData, String.format(ResManager.loadKDString("只有活动管理员及校准会组织者可操作%s。", "CalibrateSaveValidator_0", "tdc-oatr-opplugin"), opName));
                }
            }

            // 修改保存时，仅允许保存“待启动、进行中”的校准会
            // New records skip this check. For existing ones, the status is fetched through the
            // session service by id rather than read from the incoming record, so a changed status
            // on the record does not affect the result.
            if (dataEntity.getDataEntityState().getFromDatabase()) {
                long id = dataEntity.getLong("id");
                DynamicObject dbCalibrateSession = calibrateSessionService.getCalibrateSession(id);
                String calibrateStatus = dbCalibrateSession.getString("calibratestatus");
                // Only "A" and "B" pass; every other value, including null, fails.
                if (!CalibrateSessionStatusEnum.WAIT_START.getCode().equals(calibrateStatus)
                        && !CalibrateSessionStatusEnum.GOING.getCode().equals(calibrateStatus)) {
                    addErrorMessage(extendedData, String.format(ResManager.loadKDString("仅可保存状态为“待启动、进行中”的校准会。", "CalibrateSaveValidator_1", "tdc-oatr-opplugin"), opName));
                }
            }

            // Runs for new and existing sessions alike; the parent activity is fetched through the
            // activity service using "reviewactivity.id".
            long activityId = dataEntity.getLong("reviewactivity.id");
            // 校验盘点活动的状态，仅“进行中、待启动”的盘点活动才能“保存”
            DynamicObject reviewActivity = activityService
                    .getReviewActivity(activityId);
            String activityStatus = reviewActivity.getString("activitystatus");
            // e.g. an activity whose status is neither WAIT_START nor GOING fails here even when
            // the session passed both earlier checks.
            if (!ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus) && !ActivityStatusEnum.GOING.getCode().equals(activityStatus)) {
                addErrorMessage(extendedData, String.format(ResManager.loadKDString("盘点活动状态为“待启动、进行中”，才能%s。", "CalibrateSaveValidator_2", "tdc-oatr-opplugin"), opName));
            }

        }
    }
}
