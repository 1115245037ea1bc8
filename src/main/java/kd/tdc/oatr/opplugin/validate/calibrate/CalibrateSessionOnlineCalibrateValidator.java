/*
 * Validates the online-calibration operation on calibration sessions. For each session it applies
 * the organizer check when the "collaboration_flag" option is "1". It then asks the application
 * service whether a talent map exists for the session. Each failed check adds a fatal error, and
 * the checks are independent, so a record can get both errors.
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
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;

/**
 * 校检在线校准操作
 */
public class CalibrateSessionOnlineCalibrateValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        // One service instance serves the whole batch.
        final CalibrateSessionApplicationService sessionApplicationService =
                new CalibrateSessionApplicationService();
        OperateOption option = this.getOption();
        // Read once for the batch; any value other than "1", including absence, skips the
        // organizer check.
        final String collaborationFlag = option.getVariableValue("collaboration_flag");
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection organizerColl = dataEntity.getDynamicObjectCollection("organizers");
            // Organizer ids come from "fbasedataid.id"; duplicates collapse in the set.
            Set<Long> organizers = organizerColl.stream().map(organizer ->
                    organizer.getLong("fbasedataid.id")).collect(Collectors.toSet());
            // e.g. flag "1", organizers {3, 4} and current user 4 passes, while current user 7
            // fails.
            if (HRStringUtils.equals(collaborationFlag, "1")
                    && !organizers.contains(RequestContext.get().getCurrUserId())) {
                String errorMsg = ResManager.loadKDString("只有活动管理员及校准会组织者可进行在线校准。",
                        "CalibrateSessionOnlineCalibrateValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
            // 判断对应的人才地图是否存在，不存在不让点击。
            long sessionId = dataEntity.getLong("id");
            // Called with the session's own id once per record, so a batch of n sessions makes n
            // service calls.
            boolean isTalentMapExists = sessionApplicationService
                    .validateWaitStartTalentMap(sessionId);
            // The message is loaded before the outcome is known, so it is fetched for passing
            // records too.
            String errorMsg = ResManager
                    .loadKDString("宫格地图不存在，请在校准会中重新选择数据。", "CalibrateSessionOnlineCalibrateValidator_1",
                            "tdc-oatr-opplugin");
            if (!isTalentMapExists) {
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }
}
