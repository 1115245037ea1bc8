/*
 * Runs when a review activity template is saved. It loads the change time, the questionnaire
 * config JSON and the comprehensive evaluation field, and adds the talent map validator. Inside
 * the transaction it stamps each record with the current time. It then rebuilds the questionnaire
 * config from the dimension entry rows, the comprehensive evaluation value and the JSON already
 * stored, and writes the rebuilt list back as JSON.
 */
package kd.tdc.oatr.opplugin.activity.teamplate;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.domain.activity.service.QuestionnaireConfigService;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * 评审活动模板保存
 */
public class ReviewActivityTplSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        //添加需要加载的字段
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList(
                "contentchangetime",
                "questionnaireconfig_tag",
                "comprehensiveeval"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Every record in the operation gets a new change time, whether or not its content differs
        // from what was stored.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 模板内容变更时间
            dataEntity.set("contentchangetime", new Date());

            String configJson = dataEntity.getString("questionnaireconfig_tag");
            String comprehensiveEval = dataEntity.getString("comprehensiveeval");

            DynamicObjectCollection dimensionEntry = dataEntity.getDynamicObjectCollection("dimesionentry");
            QuestionnaireConfigService configService = new QuestionnaireConfigService();
            // The stored JSON is passed in together with the dimension rows, and the returned item
            // list then replaces the stored value entirely.
            List<QuestionnaireConfigItem> configItems = configService.buildConfigItems(dimensionEntry, comprehensiveEval, configJson);
            configJson = JSON.toJSONString(configItems);

            dataEntity.set("questionnaireconfig_tag", configJson);
        }
    }
}
