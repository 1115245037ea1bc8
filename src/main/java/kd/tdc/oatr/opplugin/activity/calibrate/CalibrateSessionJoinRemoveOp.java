/*
 * Removes participants from a calibration session, loading the reviewactivity field and running
 * the same CalibrateSaveValidator as the session save; it adds no transaction step of its own.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSaveValidator;

/**
 * desc: 校准会话--参与人员删除
 */
public final class CalibrateSessionJoinRemoveOp extends HRDataBaseOp {
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewactivity");
    }
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSaveValidator());
    }
}
