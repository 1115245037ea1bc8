/*
 * Keeps each review plan's activitynum, its count of referencing activities, in step by adding a
 * signed delta per plan inside a separate new transaction.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan.service;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点计划服务
 */
public class ReviewPlanService {

    private static final HRBaseServiceHelper REVIEW_PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplan");

    /**
     * 按变化量更新计划被活动引用的次数；在独立事务中写入，回滚由调用方按记录的变化量自行恢复
     */
    public void updatePlanActivityNumOfRef(Map<DynamicObject, Integer> planActivityNumOfRef) {
        try (TXHandle h = TX.requiresNew()) {
            planActivityNumOfRef.forEach((plan, delta) -> {
                // Reads the current stored plan instead of trusting the passed object, so a stale
                // copy cannot overwrite the count. A stored 1 with delta +1 becomes 2. Plans that
                // no longer exist are skipped.
                DynamicObject stored = REVIEW_PLAN_HELPER.loadOne(plan.getLong("id"));
                if (stored != null) {
                    stored.set("activitynum", stored.getInt("activitynum") + delta);
                    REVIEW_PLAN_HELPER.save(new DynamicObject[]{stored});
                }
            });
        }
    }
}
