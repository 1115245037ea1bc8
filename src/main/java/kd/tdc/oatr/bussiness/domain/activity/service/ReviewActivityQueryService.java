/*
 * Reads review activities and answers status questions about them: the raw status value, whether
 * an activity is waiting or going, and whether it has ended or been stopped.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 盘点活动查询服务
 */
public class ReviewActivityQueryService {

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 按id查询盘点活动，不存在时返回null
     */
    public DynamicObject getReviewActivity(long activityId) {
        return REVIEW_ACTIVITY_HELPER.loadOne(activityId);
    }

    /**
     * 盘点活动状态，活动不存在时返回null
     */
    public String getActivityStatus(Long activityId) {
        // A null id is answered with null without touching the database.
        DynamicObject activity = activityId == null ? null : getReviewActivity(activityId);
        return activity == null ? null : activity.getString("activitystatus");
    }

    /**
     * 活动是否为待启动或进行中
     */
    public boolean getReviewActivityIng(DynamicObject activity) {
        // A null activity, or a status other than these two codes, returns false.
        String status = activity == null ? null : activity.getString("activitystatus");
        return HRStringUtils.equals(status, ActivityStatusEnum.WAIT_START.getCode())
                || HRStringUtils.equals(status, ActivityStatusEnum.GOING.getCode());
    }

    /**
     * 活动是否为已结束或已终止
     */
    public boolean getReviewActivityEnd(long activityId) {
        // Unknown activities yield a null status and thus false.
        String status = getActivityStatus(activityId);
        return HRStringUtils.equals(status, ActivityStatusEnum.END.getCode())
                || HRStringUtils.equals(status, ActivityStatusEnum.STOP.getCode());
    }
}
