/*
 * Handles server-side deletion of review activities. It loads the status, plan and template fields
 * and marks the group and object entities as references to ignore. It then adds the business
 * delete validator. When the transaction begins, it lowers the reference counts of each referenced
 * activity template and review plan by the number of activities being deleted. When the
 * transaction ends, it deletes every review group and review object that points at the deleted
 * activity ids.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.service.ReviewPlanService;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityDeleteValidator;

/**
 * 考核活动删除服务端操作插件
 */
public final class ReviewActivityDeleteOp extends HRDataBaseOp {

    /**
     * Review group repository, used only when the transaction ends, to remove groups tied to the
     * deleted activities.
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    // 考核对象
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // These fields are added to the loaded properties so that the validator and
        // beginOperationTransaction can read status, plan and template from the data entities.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "reviewplan", "activitytemplate"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 操作校验器
     * 
     * @param e 事件参数对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 设置忽略被引用的实体
        OperateOption option = getOption();
        // This is set before super.onAddValidators(e), so the variable is already in the option
        // when the base validators are added. References from these entities are then not treated
        // as blocking, because endOperationTransaction removes the group and object rows itself.
        option.setVariableValue("ignorerefentityids", "oatr_colreviewgroup,oatr_reviewgroup,oatr_reviewobjectf7");
        super.onAddValidators(e);

        // 设置业务自定义校验
        e.addValidator(new ReviewActivityDeleteValidator());
    }

    /**
     * 事务开始时扣减考核活动模版和考核计划的引用次数
     *
     * @param beginOperationTransactionArgs
     *            事务开始参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // 更新考核活动模版和考核计划引用次数
        ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();
        ReviewPlanService reviewPlanService = new ReviewPlanService();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // Both maps hold a negative delta per referenced template or plan, keyed by the
        // DynamicObject. For example, three activities where two use template A and one uses B
        // give A→-2 and B→-1.
        Map<DynamicObject, Integer> tplActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        Map<DynamicObject, Integer> planActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            // An activity with no template or no plan adds nothing to the matching map.
            DynamicObject activityTemplate = dataEntity.getDynamicObject("activitytemplate");
            if (activityTemplate != null) {
                // The first time a template is seen it is stored as -1, and each later activity
                // using it lowers the value by one more.
                if (!tplActivityNumOfRef.containsKey(activityTemplate)) {
                    tplActivityNumOfRef.put(activityTemplate, -1);
                } else {
                    Integer refNum = tplActivityNumOfRef.get(activityTemplate);
                    tplActivityNumOfRef.put(activityTemplate, refNum - 1);
                }
            }
            DynamicObject reviewPlan = dataEntity.getDynamicObject("reviewplan");
            if (reviewPlan != null) {
                if (!planActivityNumOfRef.containsKey(reviewPlan)) {
                    planActivityNumOfRef.put(reviewPlan, -1);
                } else {
                    Integer refNum = planActivityNumOfRef.get(reviewPlan);
                    planActivityNumOfRef.put(reviewPlan, refNum - 1);
                }
            }
        });
        // Deltas are applied as one batch per map while the transaction is starting. This plugin
        // records no rollback counterpart for them.
        reviewActivityTplService.updateTemplateActivityNumOfRef(tplActivityNumOfRef);
        reviewPlanService.updatePlanActivityNumOfRef(planActivityNumOfRef);
    }

    /**
     * 事务结束时删除关联的考核小组和考核对象。
     * 
     * @param e
     *            事件参数对象
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Ids come from the activities being deleted and are used as the "in" list for both
        // deletions below.
        List<Long> activityIds =
            Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        // Groups are removed first, then objects, both filtered on the activity id through the
        // reviewactivity reference.
        REVIEWGROUP_REPOSITORY.deleteByFilter(new QFilter[] {new QFilter("reviewactivity.id", "in", activityIds)});

        // 删除考核对象
        REVIEWOBJECTHELPER.deleteByFilter(new QFilter[] {new QFilter("reviewactivity.id", "in", activityIds)});
    }

}
