/*
 * Maintains collaborator data on review groups and activities. personInfoSnapshot goes through
 * every collaborator row of every group in each activity, finds the employee linked to that user,
 * copies organization, position and job onto the row, and saves the groups per activity.
 * updateActivityCollaboratorNum recounts distinct collaborators across an activity's groups and
 * stores the count on the activity.
 */
package kd.tdc.oatr.bussiness.domain.activity.service.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewCollaboratorService;

/**
 * 盘点协作人服务实现
 */
public class ReviewCollaboratorServiceImpl implements ReviewCollaboratorService {

    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 把每个协作人（对应用户为该协作人的员工）当前的行政组织、岗位、职位写到盘点组分录行上
     */
    @Override
    public void personInfoSnapshot(DynamicObject[] activities) {
        for (DynamicObject activity : activities) {
            DynamicObject[] groups = listGroups(activity.getLong("id"));
            for (DynamicObject group : groups) {
                for (DynamicObject entry : group.getDynamicObjectCollection("entryentity")) {
                    long userId = entry.getLong("collaborator_id");
                    // One employee query runs per entry row that has a user, so the cost grows
                    // with the total number of rows.
                    DynamicObject employee = userId == 0L ? null : EMPLOYEE_HELPER.queryOne("adminorg,position,job",
                            new QFilter[]{new QFilter("user", "=", userId)});
                    // Rows with no user or no matching employee keep their earlier snapshot
                    // values.
                    if (employee != null) {
                        entry.set("adminorg", employee.getLong("adminorg_id"));
                        entry.set("position", employee.getLong("position_id"));
                        entry.set("job", employee.getLong("job_id"));
                    }
                }
            }
            REVIEW_GROUP_HELPER.save(groups);
        }
    }

    /**
     * 活动的协作人数 = 活动下各盘点组不重复的协作人数
     */
    @Override
    public void updateActivityCollaboratorNum(long activityId) {
        DynamicObject activity = REVIEW_ACTIVITY_HELPER.loadOne(activityId);
        if (activity == null) {
            return;
        }
        Set<Long> collaborators = new HashSet<>();
        for (DynamicObject group : listGroups(activityId)) {
            group.getDynamicObjectCollection("entryentity").forEach(entry -> collaborators.add(entry.getLong("collaborator_id")));
        }
        // Zero stands for rows without a collaborator and must not be counted. Groups holding {5,
        // 7} and {7, 0} give {0, 5, 7}, which becomes a count of 2 after removal.
        collaborators.remove(0L);
        activity.set("collaboratornum", collaborators.size());
        REVIEW_ACTIVITY_HELPER.save(new DynamicObject[]{activity});
    }

    private DynamicObject[] listGroups(long activityId) {
        // Selects only the collaborator entry, the one part both methods read and write.
        return REVIEW_GROUP_HELPER.query("entryentity", new QFilter[]{new QFilter("reviewactivity", "=", activityId)});
    }
}
