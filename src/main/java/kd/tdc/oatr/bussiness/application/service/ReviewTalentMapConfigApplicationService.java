/*
 * Places review objects on the grid cells of an activity's talent maps and lists the dimensions
 * used on percent axes. Each map row of the activity carries a JSON config that readConfig parses.
 * axisSegments turns one dimension's values into a 1-based segment per object, using score bounds,
 * grade lists or percent shares depending on the axis type. getTalentMapGridPosition then pairs
 * the x and y segments into an "x,y" string per map, so an object gets a position on a map only
 * when both axes place it.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;

/**
 * 人才地图配置应用服务
 */
public class ReviewTalentMapConfigApplicationService {

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 计算审核对象在活动各人才地图上的宫格坐标
     *
     * @param personDimensionData 审核对象ID -> (维度ID -> 维度值)
     * @param activityId          活动ID
     * @param percent             是否计算百分比坐标轴；否则含百分比轴的地图不给坐标
     * @return 审核对象ID -> (人才地图ID -> "x,y")
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData, Long activityId, boolean percent) {
        // Every input object gets an entry up front, even one that no map places, so the result
        // always has the same keys as the input and the put below never meets a missing inner map.
        Map<String, Map<Long, String>> positions = new HashMap<>(personDimensionData.size());
        personDimensionData.keySet().forEach(objId -> positions.put(objId, new HashMap<>()));
        DynamicObject activity = activityId == null ? null : REVIEW_ACTIVITY_HELPER.loadOne(activityId);
        if (activity == null) {
            return positions;
        }
        for (DynamicObject mapRow : activity.getDynamicObjectCollection("talentmapentry")) {
            TalentMapConfigInfo config = readConfig(mapRow);
            // Maps without config are skipped. When percent is false, maps with a percent axis on
            // either side are skipped too, since && binds tighter than ||.
            if (config == null || !percent && (isPercentAxis(config.getxAxisInfo()) || isPercentAxis(config.getyAxisInfo()))) {
                continue;
            }
            Map<String, Integer> xSegments = axisSegments(config.getxAxisInfo(), mapRow.getLong("xaxisdim.id"), personDimensionData);
            Map<String, Integer> ySegments = axisSegments(config.getyAxisInfo(), mapRow.getLong("yaxisdim.id"), personDimensionData);
            long mapId = mapRow.getLong("id");
            // Only objects placed on both axes get a position; for example, segment 2 on x and 3
            // on y give "2,3" under this map's id.
            xSegments.forEach((objId, x) -> {
                Integer y = ySegments.get(objId);
                if (y != null) {
                    positions.get(objId).put(mapId, x + "," + y);
                }
            });
        }
        return positions;
    }

    /**
     * 活动人才地图中百分比坐标轴的维度
     *
     * @return 维度ID -> 维度名称
     */
    public Map<Long, String> getPercentDimensionNames(Long activityId) {
        // Order follows the map rows. A dimension used on several percent axes appears once, at
        // its first position, carrying the last name read.
        Map<Long, String> dimNames = new LinkedHashMap<>();
        DynamicObject activity = REVIEW_ACTIVITY_HELPER.loadOne(activityId);
        if (activity == null) {
            return dimNames;
        }
        for (DynamicObject mapRow : activity.getDynamicObjectCollection("talentmapentry")) {
            TalentMapConfigInfo config = readConfig(mapRow);
            if (config == null) {
                continue;
            }
            if (isPercentAxis(config.getxAxisInfo()) && mapRow.getDynamicObject("xaxisdim") != null) {
                dimNames.put(mapRow.getLong("xaxisdim.id"), mapRow.getString("xaxisdim.name"));
            }
            if (isPercentAxis(config.getyAxisInfo()) && mapRow.getDynamicObject("yaxisdim") != null) {
                dimNames.put(mapRow.getLong("yaxisdim.id"), mapRow.getString("yaxisdim.name"));
            }
        }
        return dimNames;
    }

    private TalentMapConfigInfo readConfig(DynamicObject mapRow) {
        // A row with no config JSON yields null, which both public methods treat as a map to skip.
        String configJson = mapRow.getString("talentmapconfig_tag");
        return HRStringUtils.isEmpty(configJson) ? null : SerializationUtils.fromJsonString(configJson, TalentMapConfigInfo.class);
    }

    private boolean isPercentAxis(AxisInfo axis) {
        return axis != null && axis.getValueType() != null
                && MapAxisValueTypeEnum.PERCENT.getValue().equals(axis.getValueType().getType());
    }

    /**
     * 一条坐标轴上各审核对象所在的分段（从1起），无法定位的对象不在结果中
     */
    private Map<String, Integer> axisSegments(AxisInfo axis, long dimId, Map<String, Map<Long, Object>> personDimensionData) {
        Map<String, Integer> segments = new HashMap<>();
        // An axis without scale values places nobody, so no object gets a position on that map.
        if (axis == null || axis.getDivideScale() == null || axis.getDivideScale().getValues() == null) {
            return segments;
        }
        String[] scales = axis.getDivideScale().getValues();
        Map<String, String> dimValues = new HashMap<>();
        personDimensionData.forEach((objId, values) -> {
            Object value = values.get(dimId);
            // From here on, values are trimmed strings; null or blank values are dropped, so such
            // objects stay off the axis.
            if (value != null && HRStringUtils.isNotEmpty(value.toString().trim())) {
                dimValues.put(objId, value.toString().trim());
            }
        });
        if (isPercentAxis(axis)) {
            return percentSegments(scales, dimValues);
        }
        // Any axis that is neither percent nor grade is treated as a score axis.
        boolean grade = axis.getValueType() != null
                && MapAxisValueTypeEnum.GRADE.getValue().equals(axis.getValueType().getType());
        dimValues.forEach((objId, value) -> {
            int segment = grade ? gradeSegment(scales, value) : scoreSegment(scales, axis.getDivideScale().getMax(), value);
            if (segment > 0) {
                segments.put(objId, segment);
            }
        });
        return segments;
    }

    /**
     * 分数轴：每个划线值为一段的上限（含），空值取最大值，最大值也为空则不设上限
     */
    private int scoreSegment(String[] scales, String max, String value) {
        // With scales [60, 80, empty] and max 100, 75 goes to segment 2 and 95 to segment 3
        // through the max. 120 exceeds every bound and returns 0, so it is left off the axis.
        // Non-numeric values also return 0.
        BigDecimal score = toNumber(value);
        if (score == null) {
            return 0;
        }
        for (int i = 0; i < scales.length; i++) {
            // When both the scale entry and max are empty the bound is null, which accepts any
            // remaining score into that segment.
            BigDecimal bound = toNumber(HRStringUtils.isEmpty(scales[i]) ? max : scales[i]);
            if (bound == null || score.compareTo(bound) <= 0) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * 等级轴：每个划线值列出一段的等级，以逗号分隔
     */
    private int gradeSegment(String[] scales, String value) {
        for (int i = 0; i < scales.length; i++) {
            // Matching is exact after trimming each grade. With scales ["C,D", "B", "A"], value
            // "B" is segment 2, while "E" matches nothing and returns 0.
            for (String grade : (scales[i] == null ? "" : scales[i]).split(",")) {
                if (value.equals(grade.trim())) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * 百分比轴：按值从低到高排名，按各段比例切分；同值同段，排名取其中点所在的段
     */
    private Map<String, Integer> percentSegments(String[] scales, Map<String, String> dimValues) {
        Map<String, Integer> segments = new HashMap<>();
        // Running totals of the shares are built with percent signs stripped, and unreadable
        // shares count as zero, so [20%, 60%, 20%] gives 20, 80, 100 with total 100.
        List<BigDecimal> cumulative = new ArrayList<>(scales.length);
        BigDecimal total = BigDecimal.ZERO;
        for (String scale : scales) {
            BigDecimal share = toNumber(scale == null ? null : scale.replace("%", ""));
            total = total.add(share == null ? BigDecimal.ZERO : share);
            cumulative.add(total);
        }
        Map<String, BigDecimal> numbers = new HashMap<>();
        dimValues.forEach((objId, value) -> {
            BigDecimal number = toNumber(value);
            if (number != null) {
                numbers.put(objId, number);
            }
        });
        // With no positive total or no numeric values nobody is placed. Values that are not
        // numbers were dropped above, so they do not count toward ranking either.
        if (total.signum() <= 0 || numbers.isEmpty()) {
            return segments;
        }
        BigDecimal count = BigDecimal.valueOf(numbers.size());
        BigDecimal sum = total;
        numbers.forEach((objId, number) -> {
            // lower counts strictly smaller values, so equal values share the same rank and
            // segment. This makes the loop quadratic in the number of objects.
            long lower = numbers.values().stream().filter(other -> other.compareTo(number) < 0).count();
            // 排名中点 (lower + 0.5) / count 落在累计比例 cumulative / total 之下的第一段
            BigDecimal point = BigDecimal.valueOf(2 * lower + 1).multiply(sum);
            int segment = scales.length;
            for (int i = 0; i < cumulative.size(); i++) {
                if (point.compareTo(count.multiply(cumulative.get(i)).multiply(BigDecimal.valueOf(2))) < 0) {
                    segment = i + 1;
                    break;
                }
            }
            segments.put(objId, segment);
        });
        return segments;
    }

    private BigDecimal toNumber(String value) {
        // Empty or unparsable text gives null instead of an exception; callers treat null as a
        // value that cannot be placed.
        if (HRStringUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
