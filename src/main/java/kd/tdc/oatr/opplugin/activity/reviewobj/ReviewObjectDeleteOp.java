/*
 * Removes review objects from a review activity and cleans up their online calibration records.
 * When the activity has a person-scope filter configured, the real delete is cancelled. The
 * objects are instead reset to not joined: no group, UN_IN status, and all entry rows cleared.
 * Either way, calibration rows in sessions that have not ended are deleted and those sessions'
 * person counts are updated. After commit the activity's org tree, collaboration data and person
 * count are refreshed.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectDeleteValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

/**
 * 移除评估对象
 */
public final class ReviewObjectDeleteOp extends HRDataBaseOp {
    private static final HRBaseServiceHelper REVIEWOBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private final HRBaseServiceHelper onlineCalibrationHelper = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * These fields are loaded so the reset branch can clear them and the activity id can be read
     * from the first entity.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("reviewgroup",
                "reviewactivity.activitystatus",
                "errormsgentry",
                "entryentity_dimension",
                "entryentity_mapbefore",
                "entryentity_map",
                "reviewactivity.id",
                "reviewstatus",
                "superevalstatus"));
        e.setFieldKeys(fieldKeys);
    }

    /**
     * Online calibration rows point at review objects. This option is set before the base
     * validators are added, so such references do not block the removal; those rows are deleted
     * further down instead.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //忽略在线校准对评估对象的引用校验
        this.getOption().setVariableValue("ignorerefentityids", "oatr_onlinecalibration");
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectDeleteValidator());
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
        // All selected objects are assumed to belong to the activity of the first one, and the
        // list must not be empty.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        DynamicObject reviewActivity = reviewActivityQueryService.getReviewActivity(activityId);
        String filterJson = reviewActivity.getString("perscopefilter_tag");
        //设置取消操作
        if (reviewActivityApplicationService.activityConfigPersonScope(filterJson)){
            beginOperationTransactionArgs.setCancelOperation(true);
            Arrays.stream(dataEntities).forEach(dataEntity -> {
                dataEntity.set("reviewgroup", null);
                dataEntity.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
                dataEntity.set("superevalstatus", null);
                dataEntity.getDynamicObjectCollection("errormsgentry").clear();
                dataEntity.getDynamicObjectCollection("entryentity_dimension").clear();
                dataEntity.getDynamicObjectCollection("entryentity_mapbefore").clear();
                dataEntity.getDynamicObjectCollection("entryentity_map").clear();
            });
            REVIEWOBJ_HELPER.save(dataEntities);
        }
        // Session ids are collected before the delete, so calibration rows about to be removed
        // still count toward the sessions that must be recounted.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        QFilter reviewObjectQF = new QFilter("reviewobject.id", "in", objIds);
        QFilter calibrateStatusQF = new QFilter("calibratesession.calibratestatus", "!=", CalibrateSessionStatusEnum.END.getCode());
        List<Long> calibrateIds = getCalibrateIds(activityId, objIds);
        // Only calibration rows in sessions whose status is not END are deleted; finished sessions
        // keep their records.
        onlineCalibrationHelper.deleteByFilter(new QFilter[]{reviewObjectQF,calibrateStatusQF});

        //更新会话人数
        sessionApplicationService.updateCalibrateSessionPersonNum(calibrateIds);
    }
    /**
     * Returns one session id per calibration row found, so a session with several removed objects
     * appears several times.
     */
    private List<Long> getCalibrateIds(Long activityId, List<Long> successIds){
        OnlineCalibrationDomainService onlineCalibrationService = new OnlineCalibrationDomainService();
        DynamicObject[] onlineCalibrationsByObj = onlineCalibrationService.getOnlineCalibrationDataByReviewObjIds(activityId,successIds);
        return Arrays.stream(onlineCalibrationsByObj).map(obj -> obj.getLong("calibratesession")).collect(Collectors.toList());
    }
    /**
     * Runs after commit for both the cancelled-reset path and the real delete. It again takes the
     * activity from the first entity.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        ReviewActivityService reviewActService = new ReviewActivityService();
        DynamicObject[] dataEntities = e.getDataEntities();
        long activityId = dataEntities[0].getLong("reviewactivity.id");
        //保存考核对象组织树
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));
        reviewActivityApplicationService.recordCollaborationBusinessData(activityId);
        reviewActivityApplicationService.updateReviewPersonNumber(activityId);
    }

}
