/*
 * Fetches the online calibration rows of given review objects within one activity, for callers
 * that need each object's session and calibration status.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在线校准领域服务
 */
public class OnlineCalibrationDomainService {

    private static final HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 查询活动下盘点对象的在线校准数据（平铺行，校准会为 id）
     */
    public DynamicObject[] getOnlineCalibrationDataByReviewObjIds(long activityId, List<Long> reviewObjIds) {
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        QFilter reviewObjectQF = new QFilter("reviewobject", "in", reviewObjIds);
        // Both filters apply together, so rows for the same review objects under other activities
        // are left out.
        return ONLINECALIBRATION_HELPER.queryOriginalArray("id,reviewobject,calibratesession,calibratestatus",
                new QFilter[]{activityQF, reviewObjectQF});
    }
}
