/*
 * Adds a signed delta to the stored activitynum of each review activity template, which counts how
 * many activities reference it, and does so in a transaction of its own.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点活动模板服务
 */
public class ReviewActivityTemplateService {

    private static final HRBaseServiceHelper ACTIVITY_TPL_HELPER = new HRBaseServiceHelper("oatr_reacttpl");

    /**
     * 按变化量更新模板被活动引用的次数；在独立事务中写入，回滚由调用方按记录的变化量自行恢复
     */
    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> tplActivityNumOfRef) {
        try (TXHandle h = TX.requiresNew()) {
            tplActivityNumOfRef.forEach((tpl, delta) -> {
                // Reloads the template by id so the delta is added to the stored count, not to the
                // caller's copy. For example, a stored 2 with delta -1 is saved as 1. An id with
                // no stored record is skipped without error.
                DynamicObject stored = ACTIVITY_TPL_HELPER.loadOne(tpl.getLong("id"));
                if (stored != null) {
                    stored.set("activitynum", stored.getInt("activitynum") + delta);
                    ACTIVITY_TPL_HELPER.save(new DynamicObject[]{stored});
                }
            });
        }
    }
}
