/*
 * Keeps calibration session records consistent with related data. One method rewrites each
 * session's stored head count from its online calibration rows. The other checks that a session's
 * chosen talent map is still one of its review activity's maps. Both read and write through static
 * helpers bound to fixed entity names.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionService;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 校准会应用服务
 */
public class CalibrateSessionApplicationService {

    private static final HRBaseServiceHelper CALIBRATESESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    private static final HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    private static final HRBaseServiceHelper REVIEWACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 按在线校准数据重算校准会人数
     */
    public void updateCalibrateSessionPersonNum(List<Long> sessionIds) {
        if (HRCollUtil.isEmpty(sessionIds)) {
            return;
        }
        // Duplicates are dropped before the in-filter, so each session is loaded and saved once.
        List<Long> distinctIds = sessionIds.stream().distinct().collect(Collectors.toList());
        DynamicObject[] sessions = CALIBRATESESSION_HELPER.query("id,calibratepersonnum",
                new QFilter[]{new QFilter("id", "in", distinctIds)});
        for (DynamicObject session : sessions) {
            // Counts every online calibration row that points at the session, with one query per
            // session; a session with no rows is saved with 0.
            int personNum = ONLINECALIBRATION_HELPER.query("id",
                    new QFilter[]{new QFilter("calibratesession", "=", session.getLong("id"))}).length;
            session.set("calibratepersonnum", personNum);
        }
        CALIBRATESESSION_HELPER.save(sessions);
    }

    /**
     * 校准会选择的人才地图是否仍为其盘点活动的人才地图
     */
    public boolean validateWaitStartTalentMap(long sessionId) {
        DynamicObject session = new CalibrateSessionService().getCalibrateSession(sessionId);
        if (session == null) {
            return false;
        }
        // The talent map is held as text; toLong yields 0 for empty or non-numeric text, which is
        // treated as no map.
        long talentMapId = NumberUtils.toLong(session.getString("talentmap"));
        if (talentMapId == 0L) {
            return false;
        }
        QFilter activityQF = new QFilter("id", "=", session.getLong("reviewactivity_id"));
        // Both filters must match the same activity, so true means the session's activity has a
        // talent map entry row whose id equals the session's map.
        QFilter talentMapQF = new QFilter("talentmapentry.id", "=", talentMapId);
        return REVIEWACTIVITY_HELPER.isExists(new QFilter[]{activityQF, talentMapQF});
    }
}
