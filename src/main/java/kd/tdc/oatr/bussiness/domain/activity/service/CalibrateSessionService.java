/*
 * Reads one calibration session by id, selecting only its id, activity, status and talent map.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 校准会服务
 */
public class CalibrateSessionService {

    private static final HRBaseServiceHelper CALIBRATESESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /**
     * 查询校准会，不存在时返回 null
     */
    public DynamicObject getCalibrateSession(long sessionId) {
        // Only these four properties are selected, so callers needing other fields must widen this
        // list.
        return CALIBRATESESSION_HELPER.queryOne("id,reviewactivity,calibratestatus,talentmap",
                new QFilter[]{new QFilter("id", "=", sessionId)});
    }
}
