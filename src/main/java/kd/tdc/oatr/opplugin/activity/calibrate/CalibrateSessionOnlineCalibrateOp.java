/*
 * Starts online calibration from a session: it loads organizers and calibratestatus and adds
 * CalibrateSessionOnlineCalibrateValidator after the inherited validators, with no transaction
 * step of its own.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSessionOnlineCalibrateValidator;

public final class CalibrateSessionOnlineCalibrateOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The inherited field preparation is not called here; only these two keys are added to the
        // list, which is then set back.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("organizers","calibratestatus"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSessionOnlineCalibrateValidator());
    }

}
