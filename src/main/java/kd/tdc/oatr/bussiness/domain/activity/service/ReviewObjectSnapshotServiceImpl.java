/*
 * Copies the current organization, position and job of each joined review object's employee onto
 * the object, one activity at a time. It uses ReviewObjectService to load the joined objects and
 * saves them per activity.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点对象人员信息快照服务实现
 */
public class ReviewObjectSnapshotServiceImpl implements ReviewObjectSnapshotService {

    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 把已加入盘点对象的员工当前行政组织、岗位、职位写到盘点对象上
     */
    @Override
    public void personInfoSnapshot(DynamicObject[] activities) {
        for (DynamicObject activity : activities) {
            DynamicObject[] reviewObjs = new ReviewObjectService().listJoinedReviewObjects(activity.getLong("id"));
            for (DynamicObject reviewObj : reviewObjs) {
                DynamicObject employee = reviewObj.getDynamicObject("employee");
                // Objects without an employee keep their previous values but are still saved with
                // the rest.
                if (employee != null) {
                    reviewObj.set("adminorg", employee.getLong("adminorg_id"));
                    reviewObj.set("position", employee.getLong("position_id"));
                    reviewObj.set("job", employee.getLong("job_id"));
                }
            }
            // One save per activity covers all its joined objects.
            REVIEW_OBJECT_HELPER.save(reviewObjs);
        }
    }
}
