/*
 * Ends review activities on the server. It loads status, finish time and template, then adds the
 * end validator. Before the transaction it hands control to the batch-end form service, which may
 * cancel this single operation. When the transaction begins, it sets every activity to END with
 * one shared finish time and saves it. It then snapshots collaborator and review-object person
 * info, ends the in-progress review objects and terminates pending or running superior
 * evaluations, and saves the objects' admin org tree. After the transaction it pushes results,
 * recommendations and echelon changes for the same activity ids.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewActivityBatchEndFormService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectSnapshotService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectSnapshotServiceImpl;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityEndValidator;

/**
 * 考核活动结束服务端操作插件
 */
public final class ReviewActivityEndOp extends HRDataBaseOp {

    // 考核对象
    private static final HRBaseServiceHelper REVIEWOBJECTHELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * finishtime is loaded because beginOperationTransaction writes it. activitystatus is both
     * validated and overwritten.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("activitystatus");
        fieldKeys.add("finishtime");
        fieldKeys.add("activitytemplate");
        e.setFieldKeys(fieldKeys);
    }

    /**
     * 操作校验器
     * 
     * @param e 事件参数对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Base validators run first, then the activity-specific end validator.
        super.onAddValidators(e);

        // 设置业务自定义校验
        e.addValidator(new ReviewActivityEndValidator());
    }

    /**
     * 执行事务前的处理逻辑。
     * 
     * @param e 事件参数对象
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 考核活动批量结束任务进行中，取消本次单据操作
        ReviewActivityBatchEndFormService endFormService = new ReviewActivityBatchEndFormService();
        // super is not called here. The plugin passes itself so the batch-end service can cancel
        // this operation while a batch end task is running.
        endFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
    }

    /**
     * 事务开始时结束考核活动及其考核对象
     *
     * @param args
     *            事务开始参数对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        // 处理协作人、考核对象人员信息快照
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        ReviewObjectSnapshotService reviewObjectSnapshotService = new ReviewObjectSnapshotServiceImpl();
        // 保存考核对象行政组织树
        ReviewActivityService reviewActService = new ReviewActivityService();

        DynamicObject[] dataEntities = args.getDataEntities();

        // 更新考核活动状态
        List<Long> ids = Lists.newArrayListWithExpectedSize(16);
        // One Date is created outside the loop, so every activity ended in the same batch gets an
        // identical finish time.
        Date currentDate = new Date();
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            // 修改状态
            dynamicObject.set("activitystatus", ActivityStatusEnum.END.getCode());
            // 完结时间：记录当前时间
            dynamicObject.set("finishtime", currentDate);
            // 保存id参数
            ids.add(dynamicObject.getLong("id"));
        });
        // Activities are saved with the new status before the snapshots run. The snapshot services
        // receive the same array, carrying the updated values.
        SaveServiceHelper.save(dataEntities);
        reviewCollaboratorService.personInfoSnapshot(dataEntities);
        reviewObjectSnapshotService.personInfoSnapshot(dataEntities);

        // Only objects in GOING_UNCHECK or GOING_CHECK are moved to END. Objects in any other
        // status are left untouched.
        List<String> reviewStatusList =
            Lists.newArrayList(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode());
        QFilter reviewStatusQF = new QFilter("reviewstatus", "in", reviewStatusList);
        QFilter activityQF = new QFilter("reviewactivity", "in", ids);
        // The query loads only the listed fields. Only reviewstatus and superevalstatus are
        // changed here.
        DynamicObject[] reviewObjs = REVIEWOBJECTHELPER
            .query("reviewactivity,adminorg,reviewstatus,superevalstatus", new QFilter[] {activityQF, reviewStatusQF});
        Arrays.stream(reviewObjs).forEach(reviewObj -> {
            reviewObj.set("reviewstatus", ObjectStatusEnum.END.getCode());
            String superEvalStatus = reviewObj.getString("superevalstatus");
            // Superior evaluation is forced to TERMINATED only when it is WAIT_START or
            // EVALUATING. Any other value, including null, keeps its current state.
            if (SuperEvalStatusEnum.WAIT_START.getCode().equals(superEvalStatus)
                || SuperEvalStatusEnum.EVALUATING.getCode().equals(superEvalStatus)) {
                reviewObj.set("superevalstatus", SuperEvalStatusEnum.TERMINATED.getCode());
            }
        });
        // The objects are saved before the admin org tree is built from the same activity ids.
        REVIEWOBJECTHELPER.save(reviewObjs);
        reviewActService.saveReviewObjAdminorgTree(ids);
    }

    /**
     * This runs after the transaction has committed, so failures here do not undo the ended
     * status.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        DynamicObject[] entities = args.getDataEntities();
        // Ids are taken through HRDyObjectPropUtil.getId rather than getLong("id") as in
        // beginOperationTransaction.
        List<Long> activityIdList =
            Arrays.stream(entities).map(HRDyObjectPropUtil::getId).collect(Collectors.toList());
        // The four sync calls run in order on the same id list: review results first, then object
        // results, talent pool recommendations, and finally echelon handling.
        reviewApplicationService.syncReviewResult(activityIdList);
        // 更新考核对象考核结果
        reviewApplicationService.updateReviewObjReviewResult(activityIdList);
        // 同步推荐信息到人才池
        reviewApplicationService.syncRecommendInfoToPool(activityIdList);
        reviewApplicationService.syncEchelonFromToEchelonAndHandleResult(activityIdList);
    }

}
