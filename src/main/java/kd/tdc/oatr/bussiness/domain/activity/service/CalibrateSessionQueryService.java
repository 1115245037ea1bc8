/*
 * Loads, in a single query, the calibration sessions of several activities that are in one status,
 * grouped by the activity id found in a caller-chosen reference field.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校准会查询服务
 */
public class CalibrateSessionQueryService {

    private static final HRBaseServiceHelper CALIBRATE_SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /**
     * 这些活动下指定状态的校准会，按分组字段（活动引用）的id分组；没有校准会的活动不在结果中
     */
    public Map<Long, List<DynamicObject>> getCalibrateSessionByActivityIds(List<Long> activityIds, String status, String groupField) {
        // groupField serves as a selected field, the filter field and the grouping key, so it must
        // name the activity reference on oatr_calibratesession.
        DynamicObject[] sessions = CALIBRATE_SESSION_HELPER.query("id,calibratestatus," + groupField, new QFilter[]{
                new QFilter(groupField, "in", activityIds), new QFilter("calibratestatus", "=", status)});
        return Arrays.stream(sessions).collect(Collectors.groupingBy(session -> session.getLong(groupField)));
    }
}
