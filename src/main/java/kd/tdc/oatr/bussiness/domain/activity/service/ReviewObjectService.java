/*
 * Reads and saves review objects and recomputes their pre-adjustment talent map positions.
 * resetReviewObjMapBeforePos gathers each object's dimension values and has
 * ReviewTalentMapConfigApplicationService place them on the activity's maps, leaving out percent
 * axes. It then writes each resulting "x,y" into the object's mapbefore entry by map id. The
 * objects are changed in memory only; saving them, for example through save, is left to the
 * caller.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 盘点对象服务
 */
public class ReviewObjectService {

    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    private static final String QUERY_FIELDS = "id,name,employee,talentfile,reviewactivity,reviewgroup,reviewstatus,superevalstatus";

    /**
     * 保存盘点对象
     */
    public void save(List<DynamicObject> reviewObjs) {
        if (HRCollUtil.isEmpty(reviewObjs)) {
            return;
        }
        REVIEWOBJECT_HELPER.save(reviewObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 按id查询盘点对象
     */
    public DynamicObject[] listReviewObject(List<Long> ids) {
        return REVIEWOBJECT_HELPER.load(QUERY_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 查询活动下已加入盘点组的盘点对象
     */
    public DynamicObject[] listJoinedReviewObjects(long activityId) {
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        // A zero reviewgroup means the object is not in any group, so only grouped objects are
        // returned.
        QFilter joinedQF = new QFilter("reviewgroup", "!=", 0L);
        return REVIEWOBJECT_HELPER.load(QUERY_FIELDS, new QFilter[]{activityQF, joinedQF});
    }

    /**
     * 盘点对象是否已删除：数据不存在或为未加入状态时为 true
     */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> ids) {
        // Objects in the not-joined status count as deleted, just like missing ones. For ids [1,
        // 2, 3] where 1 is joined, 2 is not joined and 3 is missing, the result is {1: false, 2:
        // true, 3: true}.
        Set<Long> existIds = Arrays.stream(listReviewObject(ids))
                .filter(obj -> !ObjectStatusEnum.UN_IN.getCode().equals(obj.getString("reviewstatus")))
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, Boolean> isDeleteMap = new HashMap<>(ids.size());
        // Every requested id gets an entry; repeated ids collapse into one key.
        ids.forEach(id -> isDeleteMap.put(id, !existIds.contains(id)));
        return isDeleteMap;
    }

    /**
     * 按维度值重算盘点对象在各人才地图的调整前定位（不含百分位坐标轴），写入调整前分录
     */
    public void resetReviewObjMapBeforePos(List<DynamicObject> reviewObjs, DynamicObject activity) {
        if (HRCollUtil.isEmpty(reviewObjs) || activity == null) {
            return;
        }
        // 以对象在列表中的序号为键，未保存的对象 id 同为 0，不能以 id 区分
        Map<String, Map<Long, Object>> personDimensionData = new HashMap<>(reviewObjs.size());
        for (int i = 0; i < reviewObjs.size(); i++) {
            Map<Long, Object> dimValueMap = getDimValueMap(reviewObjs.get(i));
            // Objects without any usable dimension value are left out, so their mapbefore entries
            // stay as they were.
            if (!dimValueMap.isEmpty()) {
                personDimensionData.put(String.valueOf(i), dimValueMap);
            }
        }
        if (personDimensionData.isEmpty()) {
            return;
        }
        // false skips every map that has a percent axis, so before-positions come only from score
        // and grade maps, and rows already stored for other maps are not touched.
        Map<String, Map<Long, String>> positions = new ReviewTalentMapConfigApplicationService()
                .getTalentMapGridPosition(personDimensionData, activity.getLong("id"), false);
        for (int i = 0; i < reviewObjs.size(); i++) {
            Map<Long, String> positionInfo = positions.get(String.valueOf(i));
            // Map ids absent from the result keep their old mapbefore rows; positions are added or
            // updated but never removed.
            if (positionInfo != null) {
                setMapBeforePos(reviewObjs.get(i).getDynamicObjectCollection("entryentity_mapbefore"), positionInfo);
            }
        }
    }

    /**
     * 维度id -> 维度值（维度值为空时取原值）
     */
    private static Map<Long, Object> getDimValueMap(DynamicObject reviewObj) {
        Map<Long, Object> dimValueMap = new HashMap<>();
        DynamicObjectCollection dimEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
        if (dimEntry == null) {
            return dimValueMap;
        }
        for (DynamicObject row : dimEntry) {
            long dimId = row.getLong("dimension_id");
            String dimValue = row.getString("dimensionvalue");
            if (HRStringUtils.isEmpty(dimValue)) {
                dimValue = row.getString("dimorigvalue");
            }
            // Rows with no dimension id, or no value in either field, are skipped. If a dimension
            // repeats, the later row wins.
            if (dimId > 0 && HRStringUtils.isNotEmpty(dimValue)) {
                dimValueMap.put(dimId, dimValue);
            }
        }
        return dimValueMap;
    }

    /**
     * 按人才地图id更新或新增调整前定位
     */
    private static void setMapBeforePos(DynamicObjectCollection mapEntry, Map<Long, String> positionInfo) {
        positionInfo.forEach((mapId, position) -> {
            if (HRStringUtils.isEmpty(position)) {
                return;
            }
            String mapKey = String.valueOf(mapId);
            // mapbeforekey stores the map id as decimal text. The first row with that key is
            // updated, and a new keyed row is appended only when none exists, so repeated runs do
            // not duplicate rows.
            DynamicObject mapRow = mapEntry.stream()
                    .filter(row -> mapKey.equals(row.getString("mapbeforekey")))
                    .findFirst()
                    .orElseGet(() -> {
                        DynamicObject newRow = mapEntry.addNew();
                        newRow.set("mapbeforekey", mapKey);
                        return newRow;
                    });
            mapRow.set("mapbeforevalue", position);
        });
    }
}
