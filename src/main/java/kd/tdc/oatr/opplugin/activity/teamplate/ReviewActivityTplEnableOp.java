/*
 * Hooks the enable operation of review activity templates. It asks for the enable flag, the
 * evaluation items and the talent map entry rows to be loaded, including each row's strategy, grid
 * template, axis dimensions and config tag. It then adds the talent map validator after the base
 * class's validators.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * 评审活动模板启用
 */
public final class ReviewActivityTplEnableOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Dotted keys load those columns of the talentmapentry rows, and appending keeps whatever
        // the base method already requested.
        fieldKeys.addAll(Lists.newArrayList(
                "enable",
                "talentmapentry",
                "talentmapentry.referstrategy",
                "talentmapentry.gridtemplate",
                "talentmapentry.xaxisdim",
                "talentmapentry.yaxisdim",
                "talentmapentry.talentmapconfig_tag",
                "evaluationitem"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The same talent map validator is also added on save and submit.
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }
}
