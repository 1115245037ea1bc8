/*
 * Maintains the online calibration rows that tie review objects to a calibration session and moves
 * them through their states. Sync creates, reuses or deletes rows to match a session's object
 * list. Begin marks rows and waiting sessions as going. Finish writes each row's result into its
 * review object's final map position through ReviewActivityApplicationService.setMapValue, then
 * ends sessions with no open rows; it saves its rows before looking for open ones.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 在线校准应用服务
 */
public class OnlineCalibrationApplicationService {

    private static final HRBaseServiceHelper ONLINECALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    private static final HRBaseServiceHelper CALIBRATESESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 校准会的在线校准数据与盘点对象保持一致：补齐缺少的对象，删除已移出的对象，保留的对象换到校准会的人才地图
     */
    public void syncOnlineCalibrationData(long activityId, long sessionId, List<Long> reviewObjIds, String talentMapId) {
        // Mutable copy of the wanted object ids; a null list counts as empty, so every existing
        // row of the session is deleted.
        Set<Long> objIds = new HashSet<>(reviewObjIds == null ? List.of() : reviewObjIds);
        QFilter sessionQF = new QFilter("calibratesession", "=", sessionId);
        DynamicObject[] calibrations = ONLINECALIBRATION_HELPER.query("id,reviewobject,talentmap", new QFilter[]{sessionQF});
        List<Long> removeIds = new ArrayList<>();
        Map<Long, DynamicObject> remapCalibrations = new HashMap<>();
        for (DynamicObject calibration : calibrations) {
            long objId = calibration.getLong("reviewobject_id");
            // remove returns true only for the first row of an object, so that row is kept while
            // rows for objects not in the list, and any further rows for the same object, are
            // deleted.
            if (!objIds.remove(objId)) {
                removeIds.add(calibration.getLong("id"));
            } else if (!HRStringUtils.equals(talentMapId, calibration.getString("talentmap"))) {
                remapCalibrations.put(objId, calibration);
            }
        }
        if (!removeIds.isEmpty()) {
            ONLINECALIBRATION_HELPER.deleteByFilter(new QFilter[]{new QFilter("id", "in", removeIds)});
        }
        // After the loop objIds holds only objects with no row; remapped objects are added back so
        // both kinds load in one query. Example: rows for objects 1 and 2, wanted ids 2 and 3, row
        // 2 on another map: row 1 is deleted, row 2 remapped and a row for 3 created.
        objIds.addAll(remapCalibrations.keySet());
        if (objIds.isEmpty()) {
            return;
        }
        DynamicObject[] reviewObjs = REVIEWOBJECT_HELPER.query("id,employee,entryentity_mapbefore",
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(objIds))});
        List<DynamicObject> saveCalibrations = new ArrayList<>(reviewObjs.length);
        for (DynamicObject reviewObj : reviewObjs) {
            // A remapped row is reused; otherwise a new row is linked to the activity, object,
            // employee and session.
            DynamicObject calibration = remapCalibrations.get(reviewObj.getLong("id"));
            if (calibration == null) {
                calibration = ONLINECALIBRATION_HELPER.generateEmptyDynamicObject();
                calibration.set("reviewactivity", activityId);
                calibration.set("reviewobject", reviewObj.getLong("id"));
                calibration.set("employee", reviewObj.getLong("employee_id"));
                calibration.set("calibratesession", sessionId);
            }
            // Every saved row, new or remapped, gets the new map, the object's before-position on
            // that map (null if none) and a cleared result.
            calibration.set("talentmap", talentMapId);
            calibration.set("calibratebefore", mapBeforeValue(reviewObj, talentMapId));
            calibration.set("calibrateresult", null);
            saveCalibrations.add(calibration);
        }
        ONLINECALIBRATION_HELPER.save(saveCalibrations.toArray(new DynamicObject[0]));
    }

    /**
     * 开始校准：校准数据进入校准中，校准结果先取调整前坐标，待启动的校准会转为进行中
     */
    public void beginCalibrate(List<DynamicObject> calibrations) {
        if (HRCollUtil.isEmpty(calibrations)) {
            return;
        }
        for (DynamicObject calibration : calibrations) {
            calibration.set("calibratestatus", CalibrateSessionStatusEnum.GOING.getCode());
            // An existing result is kept; only an empty one starts from the before-position.
            if (HRStringUtils.isEmpty(calibration.getString("calibrateresult"))) {
                calibration.set("calibrateresult", calibration.getString("calibratebefore"));
            }
        }
        ONLINECALIBRATION_HELPER.save(calibrations.toArray(new DynamicObject[0]));

        // Only sessions still waiting to start are switched, so sessions already going or ended
        // stay as they are.
        DynamicObject[] sessions = CALIBRATESESSION_HELPER.query("id,calibratestatus", new QFilter[]{
                new QFilter("id", "in", sessionIds(calibrations)),
                new QFilter("calibratestatus", "=", CalibrateSessionStatusEnum.WAIT_START.getCode())});
        for (DynamicObject session : sessions) {
            session.set("calibratestatus", CalibrateSessionStatusEnum.GOING.getCode());
        }
        CALIBRATESESSION_HELPER.save(sessions);
    }

    /**
     * 完成校准：校准结果写入盘点对象该人才地图的定位，盘点对象转为进行中-已校准，校准数据均已完成的校准会转为已完成
     */
    public void finishCalibrate(List<DynamicObject> calibrations) {
        if (HRCollUtil.isEmpty(calibrations)) {
            return;
        }
        List<Long> objIds = calibrations.stream().map(calibration -> calibration.getLong("reviewobject_id"))
                .collect(Collectors.toList());
        // Loaded once for all rows; rows on the same object share one entity, so their writes land
        // on it in row order.
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(REVIEWOBJECT_HELPER.query(
                        "id,reviewstatus,entryentity_map", new QFilter[]{new QFilter("id", "in", objIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        // Every row in the batch is stamped with the same user and time.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject calibration : calibrations) {
            // Rows are ended and stamped before the status check, so a row whose object is missing
            // or not in progress still ends but moves no position.
            calibration.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
            calibration.set("modifier", currUserId);
            calibration.set("modifytime", now);
            DynamicObject reviewObj = reviewObjMap.get(calibration.getLong("reviewobject_id"));
            String status = reviewObj == null ? null : reviewObj.getString("reviewstatus");
            // 只处理进行中的盘点对象
            if (!ObjectStatusEnum.GOING_UNCHECK.getCode().equals(status) && !ObjectStatusEnum.GOING_CHECK.getCode().equals(status)) {
                continue;
            }
            // A row without its own map falls back to its session's map.
            String talentMapId = calibration.getString("talentmap");
            if (HRStringUtils.isEmpty(talentMapId)) {
                talentMapId = calibration.getString("calibratesession.talentmap");
            }
            // An empty result falls back to the before-position, so finishing without calibrating
            // keeps the original position.
            String result = calibration.getString("calibrateresult");
            ReviewActivityApplicationService.setMapValue(reviewObj, talentMapId,
                    HRStringUtils.isEmpty(result) ? calibration.getString("calibratebefore") : result);
            // Unchecked objects move to checked; checked ones stay checked.
            reviewObj.set("reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
        }
        // Rows must be saved before the open-row query below, or the rows just ended would still
        // count as open.
        ONLINECALIBRATION_HELPER.save(calibrations.toArray(new DynamicObject[0]));
        // All loaded objects are saved, including skipped ones, which go back unchanged.
        REVIEWOBJECT_HELPER.save(reviewObjMap.values().toArray(new DynamicObject[0]));

        List<Long> sessionIds = sessionIds(calibrations);
        // Ids of the batch's sessions that still have a row not yet ended, each listed once.
        List<Long> unfinishedSessionIds = Arrays.stream(ONLINECALIBRATION_HELPER.query("calibratesession", new QFilter[]{
                        new QFilter("calibratesession", "in", sessionIds),
                        new QFilter("calibratestatus", "!=", CalibrateSessionStatusEnum.END.getCode())}))
                .map(calibration -> calibration.getLong("calibratesession_id")).distinct().collect(Collectors.toList());
        // Sessions of this batch with no open rows left are the ones set to ended.
        DynamicObject[] sessions = CALIBRATESESSION_HELPER.query("id,calibratestatus", new QFilter[]{
                new QFilter("id", "in", sessionIds), new QFilter("id", "not in", unfinishedSessionIds)});
        for (DynamicObject session : sessions) {
            session.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
        }
        CALIBRATESESSION_HELPER.save(sessions);
    }

    /**
     * Distinct session ids of the given rows, in first-seen order.
     */
    private static List<Long> sessionIds(List<DynamicObject> calibrations) {
        return calibrations.stream().map(calibration -> calibration.getLong("calibratesession_id"))
                .distinct().collect(Collectors.toList());
    }

    /**
     * 记录校准后协作所需的业务数据
     */
    public void recordCollaborationBusinessData(long activityId) {
        // Delegates to the activity service, which recounts review objects per review group of the
        // activity.
        new ReviewActivityApplicationService().recordCollaborationBusinessData(activityId);
    }

    /**
     * Value of the first before-position row keyed by the map id, or null when the object has none
     * for that map.
     */
    private static String mapBeforeValue(DynamicObject reviewObj, String mapId) {
        return reviewObj.getDynamicObjectCollection("entryentity_mapbefore").stream()
                .filter(row -> HRStringUtils.equals(mapId, row.getString("mapbeforekey")))
                .map(row -> row.getString("mapbeforevalue")).findFirst().orElse(null);
    }
}
