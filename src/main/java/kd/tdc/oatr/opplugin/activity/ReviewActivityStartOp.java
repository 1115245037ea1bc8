/*
 * Starts review activities on the server. It loads status plus the talent map and dimension entry
 * fields, and adds the start and talent map template validators. Before the transaction it lets
 * the batch-start form service cancel this operation. When the transaction begins, it gathers
 * every evaluation scheme referenced by the dimension entries and queries them once. It refills
 * each entry's evaluation items from the matching scheme, sets the activity to GOING and saves it.
 * Finally it moves that activity's WAIT_START review objects to GOING_UNCHECK.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewActivityBatchStartFormService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityStartValidator;
import kd.tdc.oatr.opplugin.validate.activity.template.ReviewActivityTplTalMapValidator;

/**
 * 考核活动开始服务端操作插件
 */
public final class ReviewActivityStartOp extends HRDataBaseOp {

    /**
     * Review object repository, used to move the objects of the started activities out of
     * WAIT_START.
     */
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The talentmapentry fields feed ReviewActivityTplTalMapValidator. The dimesionentry
        // scheme and dimevaluation fields are read and rewritten in beginOperationTransaction.
        fieldKeys.addAll(Lists.newArrayList("activitystatus", "talentmapentry", "talentmapentry.referstrategy",
            "talentmapentry.gridtemplate", "talentmapentry.xaxisdim", "talentmapentry.yaxisdim",
            "talentmapentry.talentmapconfig_tag", "dimesionentry", "dimesionentry.evaluationscheme",
            "dimesionentry.dimevaluation"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 操作校验器
     * 
     * @param e 事件参数对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 设置业务自定义校验
        e.addValidator(new ReviewActivityStartValidator());

        // 人才地图配置校验
        e.addValidator(new ReviewActivityTplTalMapValidator());
    }

    /**
     * 执行事务前的处理逻辑。
     * 
     * @param e 事件参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 考核活动批量开始任务进行中，取消本次单据操作
        ReviewActivityBatchStartFormService startFormService = new ReviewActivityBatchStartFormService();
        // super is not called. Passing this lets the batch-start service cancel the single
        // operation while a batch start task is running.
        startFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    /**
     * 事务开始时启动考核活动，刷新维度评估项目并更新考核对象状态
     *
     * @param beginOperationTransactionArgs
     *            事务开始参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // 收集维度分录引用的评估方案
        EvaluationSchemeQueryService evaluationSchemeQueryService = new EvaluationSchemeQueryService();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // The set removes duplicate scheme ids across all activities, so each scheme is queried
        // only once.
        Set<Long> evalSchemeIds = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection dimEntry = dataEntity.getDynamicObjectCollection("dimesionentry");
            for (DynamicObject entry : dimEntry) {
                long schemeId = entry.getLong("evaluationscheme.id");
                evalSchemeIds.add(schemeId);
            }
        }
        List<Long> evalSchemeIdList = new ArrayList<>(evalSchemeIds);
        // 根据评估方案查询评估项目ID，按评估方案ID分组存放
        DynamicObject[] evaluationSchemes = evaluationSchemeQueryService.listEvaluationSchemes(evalSchemeIdList);
        Map<Long, List<Long>> evaluationIdMap = new HashMap<>(evaluationSchemes.length);
        // Rows are gathered by scheme id, so repeated rows for one scheme each add their
        // evaluation item. For example, rows (S1,E1), (S1,E2) and (S2,0) give S1→[E1,E2] and
        // S2→[].
        for (DynamicObject evaluationScheme : evaluationSchemes) {
            long schemeId = evaluationScheme.getLong("id");
            List<Long> evaluationIds = evaluationIdMap.get(schemeId);
            // isEmpty covers both an absent key and an empty list. In either case a fresh list is
            // started.
            if (HRCollUtil.isEmpty(evaluationIds)) {
                evaluationIds = new ArrayList<>(10);
            }
            long evaluationId = evaluationScheme.getLong("entryentity.evaluationitem.id");
            // A zero item id is not added, so a scheme with no items ends up mapped to an empty
            // list.
            if (evaluationId != 0) {
                evaluationIds.add(evaluationId);
            }
            evaluationIdMap.put(schemeId, evaluationIds);
        }

        // 更新考核活动状态
        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // 修改状态
            dynamicObject.set("activitystatus", ActivityStatusEnum.GOING.getCode());
            // 保存id参数
            ids.add(dynamicObject.getLong("id"));
            DynamicObjectCollection dimEntry = dynamicObject.getDynamicObjectCollection("dimesionentry");
            for (DynamicObject entry : dimEntry) {
                long schemeId = entry.getLong("evaluationscheme.id");
                List<Long> evaluationIds = evaluationIdMap.get(schemeId);
                // Entries whose scheme has no items keep their current dimevaluation contents
                // unchanged.
                if (HRCollUtil.isNotEmpty(evaluationIds)) {
                    DynamicObjectCollection dimEvaluation = entry.getDynamicObjectCollection("dimevaluation");
                    // The collection is cleared before refilling, so it matches the scheme's
                    // current items exactly, without leftover or duplicate entries.
                    dimEvaluation.clear();
                    for (Long evaluationId : evaluationIds) {
                        // Each new row of the multi-value collection stores one evaluation item id
                        // in fbasedataid.
                        dimEvaluation.addNew().set("fbasedataid", evaluationId);
                    }
                }
            }
        });
        // The activities are saved with GOING status and the refreshed items before their review
        // objects are updated.
        SaveServiceHelper.save(dataEntities);

        // Only objects still in WAIT_START for these activities move to GOING_UNCHECK. Objects in
        // other statuses are left untouched.
        QFilter reviewStatusQF = new QFilter("reviewstatus", "=", ObjectStatusEnum.WAIT_START.getCode());
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        // Only reviewstatus is loaded, because it is the sole field changed before saving.
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER.query("reviewstatus",
            new QFilter[] {reviewStatusQF, activityQF});
        Arrays.stream(reviewObjs).forEach(reviewObj -> {
            reviewObj.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
        });
        REVIEWOBJECTHELPER.save(reviewObjs);
    }

}
