/*
 * Checks that the current user is still a collaborator of the review group being acted on, and
 * only when the option collaboration_flag is "1". Collaborator ids are loaded once for the
 * relevant groups. For a join (donothing_joinreviewobj) that is just the target group named in the
 * "reviewgroup" option; otherwise it is every group listed for the activity. Each entity's group
 * must list the current user. For a group change (donothing_changegroup), the group named in
 * after_reviewgroup must also list them. That second check runs only if the first passed, so each
 * entity gets at most one message.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.opplugin.activity.reviewobj.ReviewObjectOperate;

public class ReviewObjectReviewGroupPermValidator extends HRDataBaseValidator implements ReviewObjectOperate {


    @Override
    public void validate() {
        super.validate();

        ReviewGroupService reviewGroupService = new ReviewGroupService();

        // 协同过程中的盘点组，才需要检查盘点组成员的权限
        String collaborationFlag = this.getOption().getVariableValue("collaboration_flag");
        // Any other value, including a missing option, skips every check and lets the operation
        // through.
        if ("1".equals(collaborationFlag)) {
            // 当前盘点活动下的所有盘点组的ids
            String activityIdStr = this.getOption().getVariableValue("reviewactivity");
            long activityId = Long.parseLong(activityIdStr);
            // The collaborator map is later looked up for both the entity's group and
            // after_reviewgroup. A group missing from this list therefore has no collaborators and
            // fails the check.
            DynamicObject[] reviewGroupObjs = reviewGroupService.listReviewGroupByActivityId(activityId);
            List<Long> reviewGroupIds = Arrays.stream(reviewGroupObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());

            // 加入的盘点组
            if ("donothing_joinreviewobj".equals(this.getOperateKey())) {
                String joinReviewGroupIdStr = this.getOption().getVariableValue("reviewgroup");
                // For a join, the activity's group list is replaced by the single target group,
                // and the map holds only that group.
                reviewGroupIds = Lists.newArrayList(Long.parseLong(joinReviewGroupIdStr));
            }

            Map<Long, List<Long>> reviewGroupCollaborationIdMap = reviewGroupService.listReviewGroupCollaboratorMap(reviewGroupIds);

            for (ExtendedDataEntity extendedData : this.getDataEntities()) {
                DynamicObject dataEntity = extendedData.getDataEntity();
                long reviewGroupId = dataEntity.getLong("reviewgroup.id");
                // 加入的盘点组
                if ("donothing_joinreviewobj".equals(this.getOperateKey())) {
                    String joinReviewGroupIdStr = this.getOption().getVariableValue("reviewgroup");
                    // When joining, the entity's current group is ignored and the target group is
                    // checked instead.
                    reviewGroupId = Long.parseLong(joinReviewGroupIdStr);
                }
                List<Long> collaborationIds = reviewGroupCollaborationIdMap.get(reviewGroupId);

                long currUserId = RequestContext.get().getCurrUserId();
                boolean needContinueCheck = true;
                // A group absent from the map, or with an empty collaborator list, is treated the
                // same as one that excludes the user.
                if (CollectionUtils.isEmpty(collaborationIds) || !collaborationIds.contains(currUserId)) {
                    this.addErrorMessage(extendedData, ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin"));
                    needContinueCheck = false;
                }

                // 换组，校验换入的盘点组是否有加入的权限
                if ("donothing_changegroup".equals(this.getOperateKey()) && needContinueCheck) {
                    String afterReviewGroup = this.getOption().getVariableValue("after_reviewgroup");
                    long afterGroupId = Long.parseLong(afterReviewGroup);
                    List<Long> afterCollaborationIds = reviewGroupCollaborationIdMap.get(afterGroupId);
                    if (CollectionUtils.isEmpty(afterCollaborationIds) || !afterCollaborationIds.contains(currUserId)) {
                        this.addErrorMessage(extendedData, ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin"));
                    }
                }
            }
        }
    }


}
