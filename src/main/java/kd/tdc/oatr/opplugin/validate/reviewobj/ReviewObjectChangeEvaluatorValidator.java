/*
 * Validates a change of evaluator on review objects. The activity named by the reviewactivity
 * variable is loaded and its in-progress state read once. The existence of every record is looked
 * up in one batch through the ReviewObjectOperate helpers. Each record is then checked in order
 * (still exists, activity in progress, evaluation neither completed nor terminated) and stops at
 * the first failure, so it carries at most one error.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改评价人-变更保存校验
 */
public class ReviewObjectChangeEvaluatorValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    @Override
    public void validate() {
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        // The reviewactivity variable must hold a numeric id; otherwise Long.parseLong throws
        // before any record is checked.
        long activityId = Long.parseLong(activityIdStr);
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        // 活动状态是否进行中
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);
        Map<Long, Boolean> dataExistMap = getDataExistMap(getDataEntities());
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            // 数据是否已被删除
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            // A non-empty message from validateDataDelete means the record no longer exists, so
            // the later checks are skipped for it.
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            // The activity state is the same for every record, so when it is not in progress every
            // surviving record receives this error.
            if (!reviewActivityIng) {
                addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中”，才能修改评价人。","ReviewObjectChangeEvaluatorValidator_0", "tdc-oatr-opplugin"));
                continue;
            }
            // 盘点评估状态
            String superEvalStatus = dataEntity.getString("superevalstatus");
            // Only the completed and terminated evaluation states block the change; any other
            // value, including blank, passes.
            if (HRStringUtils.equals(superEvalStatus, SuperEvalStatusEnum.EVALUATED.getCode())) {
                addErrorMessage(extendedData, ResManager.loadKDString("盘点评估已完成，不允许修改评估人。","ReviewObjectChangeEvaluatorValidator_1", "tdc-oatr-opplugin"));
                continue;
            } else if (HRStringUtils.equals(superEvalStatus, SuperEvalStatusEnum.TERMINATED.getCode())) {
                addErrorMessage(extendedData, ResManager.loadKDString("盘点评估已终止，不允许修改评估人。","ReviewObjectChangeEvaluatorValidator_2", "tdc-oatr-opplugin"));
                continue;
            }
        }
    }
}
