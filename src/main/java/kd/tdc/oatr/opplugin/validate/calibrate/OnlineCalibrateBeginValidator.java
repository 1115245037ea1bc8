/*
 * Before online calibration begins, checks that a talent map exists for the calibration session
 * the record points to. Only the first data entity is examined. Its "calibratesession.id" is
 * passed to the application service, and a fatal error is attached to that entity when the map is
 * missing.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;

/**
 * 开启在线校准校验
 */
public class OnlineCalibrateBeginValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        final CalibrateSessionApplicationService sessionApplicationService =
                new CalibrateSessionApplicationService();

        ExtendedDataEntity[] entities = this.getDataEntities();
        // An empty batch returns early, which also keeps entities[0] from throwing.
        if (entities.length == 0) {
            return;
        }
        DynamicObject dataEntity = entities[0].getDataEntity();
        // 判断对应的人才地图是否存在，不存在不让点击。
        long sessionId = dataEntity.getLong("calibratesession.id");
        boolean isTalentMapExists = sessionApplicationService
                .validateWaitStartTalentMap(sessionId);
        String errorMsg = ResManager
                .loadKDString("宫格地图不存在，请在校准会中重新选择数据。",
                        "OnlineCalibrateBeginValidator_0",
                        "tdc-oatr-opplugin");
        if (!isTalentMapExists) {
            this.addFatalErrorMessage(entities[0], errorMsg);
        }
    }
}
