/*
 * Builds an activity's questionnaire configuration list from its dimension entry rows, carrying
 * over the required flag of items already present in a previously saved JSON config. Items are
 * matched by key: "dimension_" plus the dimension id, or "comprehensive" for the overall
 * evaluation item.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;

/**
 * 问卷配置服务
 */
public class QuestionnaireConfigService {

    private static final String COMPREHENSIVE_KEY = "comprehensive";

    /**
     * 每个维度分录行一项（维度、评估方案、评估项目），开启综合评价时再加一项；原配置中已有的项保留其“是否必填”设置
     */
    public List<QuestionnaireConfigItem> buildConfigItems(DynamicObjectCollection dimensionEntry, String comprehensiveEval, String configJson) {
        Map<String, QuestionnaireConfigItem> oldItems = new HashMap<>();
        if (HRStringUtils.isNotEmpty(configJson)) {
            // Old items are indexed by key; if the old JSON repeats a key, the later item wins.
            JSON.parseArray(configJson, QuestionnaireConfigItem.class).forEach(item -> oldItems.put(item.getKey(), item));
        }
        List<QuestionnaireConfigItem> items = new ArrayList<>();
        for (DynamicObject dimRow : dimensionEntry) {
            long dimensionId = dimRow.getLong("reviewdimension_id");
            // For example, dimension id 1001 gives key "dimension_1001". All other item fields are
            // rebuilt from the row, so only the required flag survives from the old config, and
            // old items whose dimension is gone are dropped.
            QuestionnaireConfigItem item = newItem("dimension_" + dimensionId, oldItems);
            item.setDimensionId(dimensionId);
            item.setEvaluationSchemeId(dimRow.getLong("evaluationscheme_id"));
            item.setEvaluationItemIds(dimRow.getDynamicObjectCollection("dimevaluation").stream()
                    .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList()));
            items.add(item);
        }
        // Only the exact strings "1" and "true" turn on the comprehensive item, which is appended
        // after all dimension items.
        if (HRStringUtils.equals(comprehensiveEval, "1") || HRStringUtils.equals(comprehensiveEval, "true")) {
            items.add(newItem(COMPREHENSIVE_KEY, oldItems));
        }
        return items;
    }

    private QuestionnaireConfigItem newItem(String key, Map<String, QuestionnaireConfigItem> oldItems) {
        QuestionnaireConfigItem item = new QuestionnaireConfigItem();
        item.setKey(key);
        QuestionnaireConfigItem oldItem = oldItems.get(key);
        // New keys, and old items with no required flag, default to required.
        item.setRequired(oldItem == null || oldItem.getRequired() == null ? Boolean.TRUE : oldItem.getRequired());
        return item;
    }
}
