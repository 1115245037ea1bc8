/*
 * Loads and saves review activities and rebuilds, per activity, the list of administrative
 * organizations covering its joined review objects. For each joined object it adds the object's
 * organization, or the employee's organization when the object has none, together with every
 * ancestor found by walking parent links.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点活动领域服务
 */
public class ReviewActivityService {

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper ADMIN_ORG_HELPER = new HRBaseServiceHelper("bos_adminorg");

    public DynamicObject getReviewActivity(long activityId) {
        return REVIEW_ACTIVITY_HELPER.loadOne(activityId);
    }

    public void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 在每个活动上保存已加入盘点对象的行政组织及其全部上级组织（对象无组织时取员工的组织）
     */
    public void saveReviewObjAdminorgTree(List<Long> activityIds) {
        for (Long activityId : activityIds) {
            DynamicObject activity = getReviewActivity(activityId);
            if (activity == null) {
                continue;
            }
            DynamicObject[] joinedObjs = new ReviewObjectService().listJoinedReviewObjects(activityId);
            Set<Long> orgIds = new LinkedHashSet<>();
            for (DynamicObject obj : joinedObjs) {
                long orgId = obj.getLong("adminorg_id");
                // When both the object's and the employee's organization are zero, nothing is
                // added for that object.
                addWithParents(orgId != 0L ? orgId : obj.getLong("employee.adminorg.id"), orgIds);
            }
            DynamicObjectCollection orgRows = activity.getDynamicObjectCollection("reviewobjadminorg");
            // The entry is cleared and fully rewritten, so organizations of objects that left the
            // activity drop out, and an activity with no joined objects ends up with an empty
            // list.
            orgRows.clear();
            orgIds.forEach(orgId -> orgRows.addNew().set("fbasedataid", orgId));
            save(new DynamicObject[]{activity});
        }
    }

    private void addWithParents(long orgId, Set<Long> orgIds) {
        // When add returns false the walk stops at an organization already collected, so shared
        // ancestors are loaded once and a parent loop cannot spin forever. For org 30 under 20
        // under 10, a first object adds 30, 20, 10, and a second object under 20 stops at once.
        while (orgId != 0L && orgIds.add(orgId)) {
            DynamicObject org = ADMIN_ORG_HELPER.loadOne(orgId);
            orgId = org == null ? 0L : org.getLong("parent.id");
        }
    }
}
