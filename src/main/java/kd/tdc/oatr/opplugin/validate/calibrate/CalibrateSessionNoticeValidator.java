/*
 * Rejects the notice operation for any selected calibration session whose "participants"
 * collection is empty, adding one error per such record.
 */
package kd.tdc.oatr.opplugin.validate.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 校准会通知
 */
public class CalibrateSessionNoticeValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            DynamicObjectCollection participants = dataEntity.getDynamicObjectCollection("participants");
            // Records with at least one participant pass; the check looks only at whether entries
            // exist, not at who they are.
            if (HRCollUtil.isEmpty(participants)) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("所选校准会的参会人员不能为空，请先维护参会人员。", "CalibrateSessionNoticeValidator_0", "tdc-oatr-opplugin"));
            }
        }
    }
}
