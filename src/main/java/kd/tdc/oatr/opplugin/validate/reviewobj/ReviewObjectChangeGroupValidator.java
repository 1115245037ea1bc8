/*
 * Validates moving review objects to another review group. The target group id and the activity id
 * come from operation variables. The group's existence, the activity's in-progress state and
 * record existence are each looked up once for the batch. A record that no longer exists gets one
 * error and is skipped. For other records the missing-group, same-group and activity-state checks
 * all run, so one record can carry up to three errors.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改盘点组-变更保存校验
 */
public class ReviewObjectChangeGroupValidator extends HRDataBaseValidator implements ReviewObjectOperate {

    @Override
    public void validate() {
        super.validate();
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        ReviewGroupService reviewGroupService = new ReviewGroupService();

        // 变更后的盘点组
        String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
        // after_reviewgroup must hold a numeric id; otherwise Long.parseLong throws and the whole
        // validation fails.
        long afterGroupId = Long.parseLong(afterReviewGroup);
        // 盘点组是否存在
        boolean exists = reviewGroupService.isExists(afterGroupId);
        // 盘点活动
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        // 活动状态是否进行中
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);
        // 数据是否已被删除
        Map<Long, Boolean> dataExistMap = getDataExistMap(getDataEntities());
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String dataNoExistMsg = validateDataDelete(dataEntity, dataExistMap);
            if (StringUtils.isNotEmpty(dataNoExistMsg)) {
                addErrorMessage(extendedData, dataNoExistMsg);
                continue;
            }
            // The current group id is compared with the target below, rejecting a move into the
            // group the object already belongs to.
            long reviewGroupId = dataEntity.getLong("reviewgroup.id");
            // The existence result is batch-wide, so if the target group is gone, every record
            // that still exists gets this error.
            if (!exists) {
                addErrorMessage(extendedData, ResManager.loadKDString("盘点组已不存在，无法继续操作，请刷新页面。","ReviewObjectChangeGroupValidator_0", "tdc-oatr-opplugin"));
            }
            // 不能加入本组
            if (afterGroupId == reviewGroupId) {
                String objName = dataEntity.getString("name");
                String groupName = dataEntity.getString("reviewgroup.name");
                // The loaded text is a format pattern: String.format fills %1$s with the object's
                // name and %2$s with its current group's name.
                addErrorMessage(extendedData, String.format(ResManager.loadKDString("“%1$s”已加入“%2$s”盘点组。","ReviewObjectChangeGroupValidator_1", "tdc-oatr-opplugin"), objName, groupName));
            }
            // 盘点活动需为进行中
            if (!reviewActivityIng) {
                // The state decision comes entirely from getReviewActivityIng; this error is added
                // whenever it returns false.
                addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能修改盘点组。","ReviewObjectChangeGroupValidator_2", "tdc-oatr-opplugin"));
            }
        }
    }
}
