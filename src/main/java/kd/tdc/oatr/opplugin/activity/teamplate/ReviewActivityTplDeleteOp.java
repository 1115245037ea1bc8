/*
 * Hooks the delete operation of review activity templates: it tells the base operation to skip
 * reference checks from oatr_colreviewactivity, then adds the template delete validator.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplDeleteValidator;

/**
 * 评审活动模板删除
 */
public final class ReviewActivityTplDeleteOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 删除时忽略该实体的引用校验
        getOption().setVariableValue("ignorerefentityids", "oatr_colreviewactivity");
        // The option is set before the base method is called, so it is already in place when that
        // method runs.
        super.onAddValidators(e);

        e.addValidator(new ReviewActivityTplDeleteValidator());
    }
}
