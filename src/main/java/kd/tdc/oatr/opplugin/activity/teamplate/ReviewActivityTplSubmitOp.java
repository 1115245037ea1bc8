/*
 * Extends the template save operation for submit, so submit keeps the same validator and the same
 * change-time and questionnaire config rewrite, and only asks for the enable flag and the talent
 * map fields to be loaded as well.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 评审活动模板提交
 */
public final class ReviewActivityTplSubmitOp extends ReviewActivityTplSaveOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);

        // 需要加载的字段
        args.getFieldKeys().add("enable");
        args.getFieldKeys().add("contentchangetime");
        args.getFieldKeys().add("talentmapentry");
        args.getFieldKeys().add("talentmapconfig_tag");
        args.getFieldKeys().add("referstrategy");
        args.getFieldKeys().add("gridtemplate");
        args.getFieldKeys().add("xaxisdim");
        args.getFieldKeys().add("yaxisdim");
    }
}
