/*
 * Checks a calibration session delete. When the "collaboration_flag" option is "1", the current
 * user must be one of the session's organizers, and in every case the session status must be
 * WAIT_START. The two checks run independently, so one record can receive two fatal errors.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class CalibrateDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        OperateOption option = this.getOption();
        // The flag is read once for the whole batch; any value other than "1", including absence,
        // skips the organizer check.
        final String collaborationFlag = option.getVariableValue("collaboration_flag");
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity =extendedDataEntity.getDataEntity();
            DynamicObjectCollection organizerColl = dataEntity.getDynamicObjectCollection("organizers");
            // Organizer ids come from each entry's "fbasedataid.id"; the set removes duplicates
            // and makes the membership test a hash lookup.
            Set<Long> organizers = organizerColl.stream().map(organizer ->
                 organizer.getLong("fbasedataid.id"))     .collect(Collectors.toSet());

            // e.g. flag "1", organizers {5, 8} and current user 9 gives an error; with the flag
            // absent, the same user passes this check.
            if (HRStringUtils.equals(collaborationFlag, "1")
                    && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理员及校准会组织者可操作删除。","CalibrateDeleteValidator_0","tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            String calibrateStatus = dataEntity.getString("calibratestatus");
            // Compared against the status on the record being deleted; any other status, including
            // null, fails.
            if (!HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
                String errorMsg = ResManager.loadKDString("仅可删除状态为“待启动”的校准会。","CalibrateDeleteValidator_1","tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
