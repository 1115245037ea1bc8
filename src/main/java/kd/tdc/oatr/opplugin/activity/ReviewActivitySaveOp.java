/*
 * Saves review activities on the server. It loads create org, the questionnaire config tag and the
 * comprehensive evaluation, and adds the talent map template and create org validators. When the
 * transaction begins, it rebuilds each activity's questionnaire config from its dimension entry,
 * writes it back as JSON, and hands the save to the application service with the current operation
 * option. When the transaction ends, it refreshes the review object mapping for each activity. On
 * rollback, it reverses any template or plan reference count changes recorded as Base64 option
 * variables.
 */
package kd.tdc.oatr.opplugin.activity;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.QuestionnaireConfigService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.service.ReviewPlanService;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityCreateOrgValidator;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * 考核活动保存服务端操作插件
 */
public final class ReviewActivitySaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are needed because beginOperationTransaction reads questionnaireconfig_tag
        // and comprehensiveeval, and the create org validator reads createorg.
        List<String> fields = e.getFieldKeys();
        fields.addAll(Lists.newArrayList("createorg", "questionnaireconfig_tag", "comprehensiveeval"));
        e.setFieldKeys(fields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The talent map template validator runs before the create org validator, both after the
        // base validators.
        e.addValidator(new ReviewActivityTplTalMapValidator());
        e.addValidator(new ReviewActivityCreateOrgValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This adds no logic of its own, so there is no batch-task cancellation for save, unlike
        // start and end.
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        // Each activity is handled on its own: its config is rebuilt and it is saved before the
        // next one is processed.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 根据维度分录和综合评价重建问卷配置，并以json写回问卷配置标签
            String configJson = dataEntity.getString("questionnaireconfig_tag");
            String comprehensiveEval = dataEntity.getString("comprehensiveeval");
            DynamicObjectCollection dimensionEntry = dataEntity.getDynamicObjectCollection("dimesionentry");
            QuestionnaireConfigService configService = new QuestionnaireConfigService();
            // The existing tag JSON is passed in along with the dimension entry and the
            // comprehensive evaluation. The returned items replace the tag completely once they
            // are serialized.
            List<QuestionnaireConfigItem> configItems =
                configService.buildConfigItems(dimensionEntry, comprehensiveEval, configJson);
            configJson = JSON.toJSONString(configItems);
            dataEntity.set("questionnaireconfig_tag", configJson);
            // The same OperateOption is passed on. rollbackOperation later reads the
            // update_num_flag variables from getOption().
            service.saveReviewActivity(dataEntity, getOption());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            service.updateReviewObjMapBeforePos(dataEntity);
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);

        // 回滚时按记录的引用次数变化量取负数，恢复原有引用次数
        OperateOption option = getOption();
        // If no delta was recorded under this key, the template counts are left as they are.
        if (option.containsVariable("update_num_flagactivitytemplate")) {
            String variableValue = option.getVariableValue("update_num_flagactivitytemplate");
            // The variable holds a Base64-serialized map from template to applied delta. Each
            // delta is negated, so a recorded T→+1 becomes T→-1 and the count returns to its prior
            // value.
            Map<DynamicObject, Integer> activityTplNumOfRef = (Map<DynamicObject, Integer>)SerializationUtils
                .deSerializeFromBase64(variableValue);
            Map<DynamicObject, Integer> activityTplNumOfRefRollBack =
                Maps.newHashMapWithExpectedSize(activityTplNumOfRef.size());
            activityTplNumOfRef.forEach((key, val) -> {
                activityTplNumOfRefRollBack.put(key, -val);
            });
            new ReviewActivityTemplateService().updateTemplateActivityNumOfRef(activityTplNumOfRefRollBack);
        }
        // This branch does the same for review plans, using its own variable.
        if (option.containsVariable("update_num_flagreviewplan")) {
            String variableValue = option.getVariableValue("update_num_flagreviewplan");
            Map<DynamicObject, Integer> planActivityNumOfRef = (Map<DynamicObject, Integer>)SerializationUtils
                .deSerializeFromBase64(variableValue);
            Map<DynamicObject, Integer> planActivityNumOfRefRollBack =
                Maps.newHashMapWithExpectedSize(planActivityNumOfRef.size());
            planActivityNumOfRef.forEach((key, val) -> {
                planActivityNumOfRefRollBack.put(key, -val);
            });
            new ReviewPlanService().updatePlanActivityNumOfRef(planActivityNumOfRefRollBack);
        }
        
    }

}
