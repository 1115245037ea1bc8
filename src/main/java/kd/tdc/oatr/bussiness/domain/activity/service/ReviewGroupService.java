/*
 * Queries review groups: the groups of one activity, a deduplicated collaborator list per group,
 * and whether a group id exists.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点组服务
 */
public class ReviewGroupService {

    private static final HRBaseServiceHelper REVIEWGROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * 查询盘点活动下的盘点组
     */
    public DynamicObject[] listReviewGroupByActivityId(long activityId) {
        return REVIEWGROUP_HELPER.query("id,name,reviewactivity", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * 盘点组id -> 协同人（用户）id
     */
    public Map<Long, List<Long>> listReviewGroupCollaboratorMap(List<Long> groupIds) {
        // queryOriginalArray gives one flat row per collaborator entry, so a group id repeats once
        // for each of its rows.
        DynamicObject[] rows = REVIEWGROUP_HELPER.queryOriginalArray("id,entryentity.collaborator",
                new QFilter[]{new QFilter("id", "in", groupIds)});
        Map<Long, List<Long>> collaboratorMap = new HashMap<>(groupIds.size());
        for (DynamicObject row : rows) {
            // The group is registered before the zero check, so a group whose rows carry no
            // collaborator maps to an empty list. Requested ids with no row at all stay absent.
            List<Long> collaboratorIds = collaboratorMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>());
            long collaboratorId = row.getLong("entryentity.collaborator");
            // Zero ids are skipped and repeats are kept out with contains, which preserves
            // first-seen order.
            if (collaboratorId != 0L && !collaboratorIds.contains(collaboratorId)) {
                collaboratorIds.add(collaboratorId);
            }
        }
        return collaboratorMap;
    }

    /**
     * 盘点组是否存在
     */
    public boolean isExists(long groupId) {
        return REVIEWGROUP_HELPER.isExists(new QFilter[]{new QFilter("id", "=", groupId)});
    }
}
