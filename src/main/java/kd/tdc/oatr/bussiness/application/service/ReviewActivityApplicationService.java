/*
 * Application-layer operations on review activities and their review objects: saving an activity
 * with reference counting on its template and plan, notifying newly active collaborators, writing
 * final map positions and review results for ended objects, pushing calibration choices into
 * talent pools and echelons, recounting groups and persons, and building review objects from
 * talent files matched by a person scope. Entities are read and written through static helpers,
 * and domain rules are delegated to the activity, object, template and plan services. setMapValue
 * is shared with the online calibration service, and public methods call each other, e.g. joining
 * objects triggers both recounts.
 */
package kd.tdc.oatr.bussiness.application.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.service.ReviewPlanService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点活动应用服务
 */
public class ReviewActivityApplicationService {

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");
    private static final HRBaseServiceHelper ONLINE_CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
    private static final HRBaseServiceHelper POOL_RECOMMEND_HELPER = new HRBaseServiceHelper("tdcs_talentpoolrecommend");
    private static final HRBaseServiceHelper ECHELON_MEMBER_HELPER = new HRBaseServiceHelper("tdcs_echelonmember");

    /**
     * 保存活动，并调整模板和计划的被引用次数（新引用+1，被替换的旧引用-1）；
     * 已应用的变化量以Base64记录在选项变量中，供保存操作回滚时恢复
     */
    public void saveReviewActivity(DynamicObject activity, OperateOption option) {
        long activityId = activity.getLong("id");
        // The stored copy is loaded before saving so the old references can still be read; a new
        // activity (id 0) has none.
        DynamicObject stored = activityId == 0L ? null : REVIEW_ACTIVITY_HELPER.loadOne(activityId);
        Map<DynamicObject, Integer> tplDeltas = refDeltas(activity, stored, "activitytemplate");
        Map<DynamicObject, Integer> planDeltas = refDeltas(activity, stored, "reviewplan");
        // The activity is saved first; counters are adjusted afterwards and only for a field whose
        // reference changed.
        new ReviewActivityService().save(new DynamicObject[]{activity});
        if (!tplDeltas.isEmpty()) {
            new ReviewActivityTemplateService().updateTemplateActivityNumOfRef(tplDeltas);
            recordDeltas(option, "update_num_flagactivitytemplate", tplDeltas);
        }
        if (!planDeltas.isEmpty()) {
            new ReviewPlanService().updatePlanActivityNumOfRef(planDeltas);
            recordDeltas(option, "update_num_flagreviewplan", planDeltas);
        }
    }

    /**
     * Compares one reference field by id. Example: template 5 replaced by 7 gives {7:+1, 5:-1}; a
     * first reference gives only +1, clearing it gives only -1, and an unchanged id gives an empty
     * map.
     */
    private Map<DynamicObject, Integer> refDeltas(DynamicObject activity, DynamicObject stored, String field) {
        Map<DynamicObject, Integer> deltas = new HashMap<>();
        DynamicObject newRef = activity.getDynamicObject(field);
        DynamicObject oldRef = stored == null ? null : stored.getDynamicObject(field);
        long newId = newRef == null ? 0L : newRef.getLong("id");
        long oldId = oldRef == null ? 0L : oldRef.getLong("id");
        if (newId != oldId) {
            if (newId != 0L) {
                deltas.put(newRef, 1);
            }
            if (oldId != 0L) {
                deltas.put(oldRef, -1);
            }
        }
        return deltas;
    }

    /**
     * 把本次变化量并入选项变量中已记录的变化量（同一记录按id累加）
     */
    @SuppressWarnings("unchecked")
    private void recordDeltas(OperateOption option, String variable, Map<DynamicObject, Integer> deltas) {
        Map<DynamicObject, Integer> recorded = new HashMap<>();
        if (option.containsVariable(variable)) {
            // Deltas stored in the same variable by an earlier call are restored first.
            recorded.putAll((Map<DynamicObject, Integer>) SerializationUtils.deSerializeFromBase64(option.getVariableValue(variable)));
        }
        deltas.forEach((ref, delta) -> {
            // Keys are entities, so matches are found by id rather than by map key; e.g. recorded
            // {7:+1} merged with {7:-1, 5:+1} becomes {7:0, 5:+1}.
            DynamicObject key = recorded.keySet().stream().filter(k -> k.getLong("id") == ref.getLong("id")).findFirst().orElse(ref);
            recorded.merge(key, delta, Integer::sum);
        });
        // The merged map replaces the previous variable value.
        option.setVariableValue(variable, SerializationUtils.serializeToBase64(recorded));
    }

    /**
     * 按活动当前的人才地图重算已加入盘点对象的调整前位置（不含百分比轴）
     */
    public void updateReviewObjMapBeforePos(DynamicObject activity) {
        // Only objects already joined to a group are recomputed; with none, nothing is saved.
        DynamicObject[] reviewObjs = new ReviewObjectService().listJoinedReviewObjects(activity.getLong("id"));
        if (reviewObjs.length == 0) {
            return;
        }
        // The reset objects are saved here in one batch.
        new ReviewObjectService().resetReviewObjMapBeforePos(Arrays.asList(reviewObjs), activity);
        REVIEW_OBJECT_HELPER.save(reviewObjs);
    }

    /**
     * 通知协作状态变为“1”（相对库中已保存的盘点组）的协作人
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] groups) {
        // An empty before array makes every group compare with its stored copy.
        sendMsgNotifyCollaborator(groups, new DynamicObject[0]);
    }

    /**
     * 通知协作状态变为“1”的协作人；第i个盘点组与before[i]比较，before中没有的与库中已保存的盘点组比较
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] groups, DynamicObject[] before) {
        for (int i = 0; i < groups.length; i++) {
            DynamicObject group = groups[i];
            // When no old copy is found, all of the group's active collaborators count as new.
            DynamicObject old = i < before.length ? before[i] : REVIEW_GROUP_HELPER.loadOne(group.getLong("id"));
            Set<Long> oldColUsers = new HashSet<>();
            if (old != null) {
                old.getDynamicObjectCollection("entryentity").stream().filter(e -> "1".equals(e.getString("colstatus")))
                        .forEach(e -> oldColUsers.add(e.getLong("collaborator_id")));
            }
            Set<Long> receivers = new LinkedHashSet<>();
            // Only collaborators active now but not before are notified; id 0 is skipped and the
            // linked set removes repeats in entry order. Example: active before {A}, now {A, B}
            // notifies only B.
            group.getDynamicObjectCollection("entryentity").stream().filter(e -> "1".equals(e.getString("colstatus")))
                    .map(e -> e.getLong("collaborator_id")).filter(id -> id != 0L && !oldColUsers.contains(id))
                    .forEach(receivers::add);
            if (!receivers.isEmpty()) {
                // One message per group that has receivers, naming the activity and the group.
                String title = ResManager.loadKDString("盘点协作通知", "ReviewActivityApplicationService_0", "tdc-oatr-business");
                String content = ResManager.loadKDString("您已成为盘点活动“{0}”中盘点组“{1}”的协作人，请及时处理。",
                        "ReviewActivityApplicationService_1", "tdc-oatr-business",
                        group.getString("reviewactivity.name"), group.getString("name"));
                MessageCenterServiceHelper.sendMessage(receivers, title, content);
            }
        }
    }

    /**
     * 活动结束后把已结束盘点对象的最终位置写入entryentity_map：每张人才地图取该对象在此地图上有校准结果的校准记录
     * （多条取最后一条），没有时取调整前位置
     */
    public void syncReviewResult(List<Long> activityIds) {
        for (Long activityId : activityIds) {
            DynamicObject activity = REVIEW_ACTIVITY_HELPER.loadOne(activityId);
            DynamicObject[] reviewObjs = listEndedReviewObjects(activityId);
            // An activity that is not found or has no ended objects is skipped without saving.
            if (activity == null || reviewObjs.length == 0) {
                continue;
            }
            Map<String, String> calibrated = new HashMap<>();
            // Results are keyed objectId#mapId; empty results are ignored, and a later row for the
            // same key overwrites an earlier one.
            for (DynamicObject row : ONLINE_CALIBRATION_HELPER.query("reviewobject,talentmap,calibrateresult",
                    new QFilter[]{new QFilter("reviewactivity", "=", activityId)})) {
                if (HRStringUtils.isNotEmpty(row.getString("calibrateresult"))) {
                    calibrated.put(row.getLong("reviewobject_id") + "#" + row.getString("talentmap"), row.getString("calibrateresult"));
                }
            }
            for (DynamicObject reviewObj : reviewObjs) {
                for (DynamicObject mapRow : activity.getDynamicObjectCollection("talentmapentry")) {
                    String mapId = mapRow.getString("id");
                    DynamicObject before = findRow(reviewObj.getDynamicObjectCollection("entryentity_mapbefore"), "mapbeforekey", mapId);
                    // A calibrated result wins; otherwise the before-position on that map is used,
                    // and a map with neither is left as it is.
                    String position = calibrated.get(reviewObj.getLong("id") + "#" + mapId);
                    if (position == null && before != null) {
                        position = before.getString("mapbeforevalue");
                    }
                    if (HRStringUtils.isEmpty(position)) {
                        continue;
                    }
                    // The map name is copied from the before row, or cleared when there is none.
                    setMapValue(reviewObj, mapId, position).set("mapname", before == null ? null : before.getString("mapbeforename"));
                }
            }
            REVIEW_OBJECT_HELPER.save(reviewObjs);
        }
    }

    /**
     * 把位置写入盘点对象该人才地图的最终位置行（没有时新增），返回该行
     */
    static DynamicObject setMapValue(DynamicObject reviewObj, String mapId, String position) {
        // Package-visible so the online calibration service can write final positions; it changes
        // only the entity in memory, and the returned row lets callers set further columns such as
        // the map name.
        DynamicObjectCollection finalRows = reviewObj.getDynamicObjectCollection("entryentity_map");
        DynamicObject finalRow = findRow(finalRows, "mapkey", mapId);
        if (finalRow == null) {
            finalRow = finalRows.addNew();
            finalRow.set("mapkey", mapId);
        }
        finalRow.set("mapvalue", position);
        return finalRow;
    }

    /**
     * First row whose key column equals the key, or null.
     */
    private static DynamicObject findRow(DynamicObjectCollection rows, String keyField, String key) {
        return rows.stream().filter(row -> HRStringUtils.equals(row.getString(keyField), key)).findFirst().orElse(null);
    }

    /**
     * 盘点结果规则：已结束盘点对象的盘点结果 = 它在活动第一张人才地图（分录第一行）上的最终位置“x,y”，
     * 没有最终位置时为空
     */
    public void updateReviewObjReviewResult(List<Long> activityIds) {
        for (Long activityId : activityIds) {
            DynamicObject activity = REVIEW_ACTIVITY_HELPER.loadOne(activityId);
            DynamicObjectCollection maps = activity == null ? null : activity.getDynamicObjectCollection("talentmapentry");
            DynamicObject[] reviewObjs = listEndedReviewObjects(activityId);
            // Skips activities not found, without maps, or without ended objects.
            if (HRCollUtil.isEmpty(maps) || reviewObjs.length == 0) {
                continue;
            }
            // Only the first map row counts; positions on other maps do not affect the result.
            String firstMapId = maps.get(0).getString("id");
            for (DynamicObject reviewObj : reviewObjs) {
                DynamicObject finalRow = findRow(reviewObj.getDynamicObjectCollection("entryentity_map"), "mapkey", firstMapId);
                reviewObj.set("reviewresult", finalRow == null ? null : finalRow.getString("mapvalue"));
            }
            REVIEW_OBJECT_HELPER.save(reviewObjs);
        }
    }

    /**
     * 校准记录中选了人才库的，生成人才库推荐记录（同一活动、人才库、员工只生成一次）
     */
    public void syncRecommendInfoToPool(List<Long> activityIds) {
        for (DynamicObject row : listCalibrations(activityIds)) {
            // Rows without a pool (id 0) are skipped before any lookup. Each record is saved at
            // once, so a later row for the same pool, employee and activity in this call is caught
            // by the existence check.
            long poolId = row.getLong("talentpool_id");
            QFilter[] same = {new QFilter("talentpool", "=", poolId), new QFilter("employee", "=", row.getLong("employee_id")),
                    new QFilter("reviewactivity", "=", row.getLong("reviewactivity_id"))};
            if (poolId == 0L || POOL_RECOMMEND_HELPER.isExists(same)) {
                continue;
            }
            DynamicObject recommend = POOL_RECOMMEND_HELPER.generateEmptyDynamicObject();
            recommend.set("talentpool", poolId);
            recommend.set("employee", row.getLong("employee_id"));
            recommend.set("recommenduser", row.getLong("recommenduser_id"));
            recommend.set("reason", row.getString("reason"));
            recommend.set("reviewactivity", row.getLong("reviewactivity_id"));
            POOL_RECOMMEND_HELPER.save(new DynamicObject[]{recommend});
        }
    }

    /**
     * 校准记录中选了目标梯队的，把员工加入这些梯队（同一活动、梯队、员工只加入一次）
     */
    public void syncEchelonFromToEchelonAndHandleResult(List<Long> activityIds) {
        for (DynamicObject row : listCalibrations(activityIds)) {
            // Each target echelon entry of a row is handled on its own, with the same skip rules
            // as pool recommendations.
            for (DynamicObject target : row.getDynamicObjectCollection("toechelon_entry")) {
                long echelonId = target.getLong("echelontarget_id");
                QFilter[] same = {new QFilter("echelon", "=", echelonId), new QFilter("employee", "=", row.getLong("employee_id")),
                        new QFilter("reviewactivity", "=", row.getLong("reviewactivity_id"))};
                if (echelonId == 0L || ECHELON_MEMBER_HELPER.isExists(same)) {
                    continue;
                }
                DynamicObject member = ECHELON_MEMBER_HELPER.generateEmptyDynamicObject();
                member.set("echelon", echelonId);
                member.set("employee", row.getLong("employee_id"));
                member.set("reviewactivity", row.getLong("reviewactivity_id"));
                ECHELON_MEMBER_HELPER.save(new DynamicObject[]{member});
            }
        }
    }

    /**
     * Calibration rows of the given activities, with the fields the pool and echelon sync read.
     */
    private DynamicObject[] listCalibrations(List<Long> activityIds) {
        return ONLINE_CALIBRATION_HELPER.query("reviewactivity,employee,talentpool,recommenduser,reason,toechelon_entry",
                new QFilter[]{new QFilter("reviewactivity", "in", activityIds)});
    }

    /**
     * Only objects in the END status, with the map entries and result the sync methods update.
     */
    private DynamicObject[] listEndedReviewObjects(long activityId) {
        return REVIEW_OBJECT_HELPER.query("entryentity_mapbefore,entryentity_map,reviewresult", new QFilter[]{
                new QFilter("reviewactivity", "=", activityId), new QFilter("reviewstatus", "=", ObjectStatusEnum.END.getCode())});
    }

    /**
     * 重新统计活动下每个盘点组的盘点对象数
     */
    public void recordCollaborationBusinessData(long activityId) {
        DynamicObject[] groups = REVIEW_GROUP_HELPER.query("reviewobjnum", new QFilter[]{
                new QFilter("reviewactivity", "=", activityId)});
        for (DynamicObject group : groups) {
            // Each group's count covers every review object assigned to that group, whatever its
            // status.
            int objNum = REVIEW_OBJECT_HELPER.query("id", new QFilter[]{
                    new QFilter("reviewgroup", "=", group.getLong("id"))}).length;
            group.set("reviewobjnum", objNum);
        }
        REVIEW_GROUP_HELPER.save(groups);
    }

    /**
     * 人员范围筛选条件是否已配置（非空的JSON对象）
     */
    public boolean activityConfigPersonScope(String filterJson) {
        // Examples: null or empty text gives false, {} and a JSON array give false, {"k":1} gives
        // true.
        if (HRStringUtils.isEmpty(filterJson)) {
            return false;
        }
        Object filter = JSON.parse(filterJson);
        return filter instanceof JSONObject && !((JSONObject) filter).isEmpty();
    }

    /**
     * 活动的盘点人数 = 已加入盘点组的盘点对象数
     */
    public void updateReviewPersonNumber(long activityId) {
        DynamicObject activity = REVIEW_ACTIVITY_HELPER.loadOne(activityId);
        if (activity == null) {
            return;
        }
        // Counts only objects joined to a group, as listed by ReviewObjectService.
        activity.set("reviewpersonnum", new ReviewObjectService().listJoinedReviewObjects(activityId).length);
        REVIEW_ACTIVITY_HELPER.save(new DynamicObject[]{activity});
    }

    /**
     * 盘点对象加入盘点组：状态随活动状态，上级评估待启动；保存后重算组人数和活动盘点人数
     */
    public void reviewObjectChangeJoined(List<DynamicObject> reviewObjs, long groupId, String activityStatus, long activityId) {
        if (HRCollUtil.isEmpty(reviewObjs)) {
            return;
        }
        // Objects join as waiting only when the activity is waiting to start; any other activity
        // status makes them in progress and unchecked.
        String reviewStatus = ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)
                ? ObjectStatusEnum.WAIT_START.getCode() : ObjectStatusEnum.GOING_UNCHECK.getCode();
        for (DynamicObject reviewObj : reviewObjs) {
            reviewObj.set("reviewactivity", activityId);
            reviewObj.set("reviewgroup", groupId);
            reviewObj.set("reviewstatus", reviewStatus);
            reviewObj.set("superevalstatus", SuperEvalStatusEnum.WAIT_START.getCode());
        }
        // Saved before the recounts, which query stored data and would otherwise miss these
        // objects.
        REVIEW_OBJECT_HELPER.save(reviewObjs.toArray(new DynamicObject[0]));
        recordCollaborationBusinessData(activityId);
        updateReviewPersonNumber(activityId);
    }

    /**
     * 人员范围的行政组织id
     */
    public List<Long> getActivityAdminorgIds(DynamicObject activity) {
        List<Long> orgIds = new ArrayList<>();
        // A null activity gives an empty list; each selected org row adds its id.
        if (activity != null) {
            activity.getDynamicObjectCollection("perscopeorg").forEach(row -> orgIds.add(row.getLong("fbasedataid_id")));
        }
        return orgIds;
    }

    /**
     * 在这些行政组织下、且每个筛选字段都等于筛选值的人才档案
     */
    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds) {
        // Without orgs no query runs and the result is empty, even when a filter is configured.
        if (HRCollUtil.isEmpty(orgIds)) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("adminorg", "in", orgIds));
        if (activityConfigPersonScope(filterJson)) {
            // Every top-level key becomes an equality filter combined with the org filter, e.g.
            // {"datastatus": v} adds datastatus = v; a filter that is not a non-empty object adds
            // nothing.
            for (Map.Entry<String, Object> field : JSON.parseObject(filterJson).entrySet()) {
                filters.add(new QFilter(field.getKey(), "=", field.getValue()));
            }
        }
        return TALENT_FILE_HELPER.query("id,name,employee,adminorg,datastatus", filters.toArray(new QFilter[0]));
    }

    /**
     * (是否配置了人员范围, 人员范围下的人才档案)
     */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        // A missing activity yields a null filter and no orgs, so the result is (false, empty
        // array).
        DynamicObject activity = new ReviewActivityService().getReviewActivity(activityId);
        String filterJson = activity == null ? null : activity.getString("perscopefilter_tag");
        return Pair.of(activityConfigPersonScope(filterJson),
                listActivityTalentFilesByPersonScope(filterJson, getActivityAdminorgIds(activity)));
    }

    /**
     * 为人才档案生成未加入的盘点对象（未保存）
     */
    public List<DynamicObject> generateNotJoinedReviewObject(DynamicObject[] talentFiles, long activityId) {
        List<DynamicObject> reviewObjs = new ArrayList<>();
        for (DynamicObject talentFile : talentFiles) {
            // Each object is new and unsaved, marked as not joined, with no group set.
            DynamicObject reviewObj = REVIEW_OBJECT_HELPER.generateEmptyDynamicObject();
            reviewObj.set("employee", talentFile.getLong("employee_id"));
            reviewObj.set("talentfile", talentFile.getLong("id"));
            reviewObj.set("name", talentFile.getString("name"));
            reviewObj.set("reviewactivity", activityId);
            reviewObj.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            reviewObjs.add(reviewObj);
        }
        return reviewObjs;
    }
}
