/*
 * Hooks the delete operation of evaluation schemes, keeping the base class's validators and adding
 * the scheme delete validator to them.
 */
package kd.tdc.oatr.opplugin.configure;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.configure.EvaluationSchemeDeleteValidator;

/**
 * 评估方案删除
 */
public final class EvaluationSchemeDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);

        args.addValidator(new EvaluationSchemeDeleteValidator());
    }
}
