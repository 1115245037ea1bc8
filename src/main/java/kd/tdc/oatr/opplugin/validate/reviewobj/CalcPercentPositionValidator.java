/*
 * Gates the percentile-position calculation for review objects of one activity. The activity id
 * comes from the operation variable reviewactivity. From it, the activity status and a map of
 * percentile dimension id to name are looked up once for the whole batch. Each record then gathers
 * every failing condition into one text and raises a single fatal error. The conditions are:
 * activity not in progress, review status outside the two in-progress states, and configured
 * percentile dimensions without a value.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 计算百分位位置 - 前置校验
 * <p>校验范围包括：</p>
 * <ol>
 *   <li>活动状态是否为「进行中」</li>
 *   <li>盘点状态是否为「进行中-未校准」或「进行中-已校准」</li>
 *   <li>活动配置的每个百分位维度，当前行对应的维度分录行是否存在且已维护值
 *       （值 = dimensionvalue || dimorigvalue，均为空则按未维护处理）</li>
 * </ol>
 */
public class CalcPercentPositionValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        // A missing or empty variable leaves activityId null. That skips the activity status
        // check, and the empty map skips the dimension check. A non-numeric value makes
        // Long.parseLong throw.
        Long activityId = HRStringUtils.isNotEmpty(activityIdStr) ? Long.parseLong(activityIdStr) : null;

        // ===== 活动状态校验（只检查一次）=====
        // 只允许进行中的活动操作
        boolean activityNotGoing = false;
        if (activityId != null) {
            ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
            String activityStatus = reviewActivityQueryService.getActivityStatus(activityId);
            activityNotGoing = !ActivityStatusEnum.GOING.getCode().equals(activityStatus);
        }

        // ===== 获取百分位维度配置（只查询一次）=====
        // 百分位维度ID -> 维度名称
        Map<Long, String> percentDimNameMap = (activityId != null)
                ? new ReviewTalentMapConfigApplicationService().getPercentDimensionNames(activityId)
                : new HashMap<>();

        final String activityStatusMsg = ResManager.loadKDString("活动状态为“进行中”，才能操作。",
                "CalcPercentPositionValidator_2", "tdc-oatr-opplugin");
        // The lambda below may capture only effectively final locals, so the flag is copied once
        // its value is settled.
        boolean finalActivityNotGoing = activityNotGoing;

        Arrays.stream(getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            StringBuilder errors = new StringBuilder();

            // ===== 活动状态校验 =====
            if (finalActivityNotGoing) {
                // The activity and review-status messages are appended back to back with no
                // separator; a line break is added only before the dimension message.
                errors.append(activityStatusMsg);
            }

            // ===== 盘点状态校验 =====
            String reviewStatus = dataEntity.getString("reviewstatus");
            if (!ObjectStatusEnum.GOING_UNCHECK.getCode().equals(reviewStatus)
                    && !ObjectStatusEnum.GOING_CHECK.getCode().equals(reviewStatus)) {
                String statusErrorMsg = ResManager.loadKDString(
                        "盘点状态为“进行中-未校准”或“进行中-已校准”，才能操作。",
                        "CalcPercentPositionValidator_0", "tdc-oatr-opplugin");
                errors.append(statusErrorMsg);
            }

            // ===== 百分位维度维护校验 =====
            if (!percentDimNameMap.isEmpty()) {
                DynamicObjectCollection dimEntry = dataEntity.getDynamicObjectCollection("entryentity_dimension");

                // 检查每个百分位维度是否已维护（值有效）
                Map<Long, Boolean> dimHasValueMap = new HashMap<>();
                if (dimEntry != null) {
                    for (DynamicObject row : dimEntry) {
                        DynamicObject dim = row.getDynamicObject("dimension");
                        // Rows with no dimension reference, or with dimension id 0, cannot match a
                        // configured dimension and are skipped.
                        long dimId = dim != null ? dim.getLong("id") : 0;
                        if (dimId == 0) {
                            continue;
                        }
                        String dimValue = row.getString("dimensionvalue");
                        // dimensionvalue takes priority; dimorigvalue is consulted only when
                        // dimensionvalue is empty.
                        if (HRStringUtils.isEmpty(dimValue)) {
                            dimValue = row.getString("dimorigvalue");
                        }
                        // A dimension may appear in several rows, and merging with OR marks it
                        // maintained if any row has a value. For example, rows (D1, empty) and
                        // (D1, "80") leave D1 true.
                        dimHasValueMap.merge(dimId, HRStringUtils.isNotEmpty(dimValue),
                                (a, b) -> a || b);
                    }
                }

                // 找出未维护值的百分位维度
                List<String> missingDimNames = new ArrayList<>();
                for (Map.Entry<Long, String> percentDimEntry : percentDimNameMap.entrySet()) {
                    Long dimId = percentDimEntry.getKey();
                    String dimName = percentDimEntry.getValue();
                    Boolean hasValue = dimHasValueMap.get(dimId);
                    // A configured dimension absent from the entry gives null here and is reported
                    // the same way as one whose rows are all empty.
                    if (hasValue == null || !hasValue) {
                        missingDimNames.add(dimName);
                    }
                }

                if (!missingDimNames.isEmpty()) {
                    // Missing names are joined with the enumeration comma and substituted into the
                    // {0} placeholder, so missing A and B read as A、B.
                    String joinedDimNames = String.join("、", missingDimNames);
                    if (errors.length() > 0) {
                        errors.append(System.lineSeparator());
                    }
                    String dimMissingMsg = ResManager.loadKDString("请先维护{0}，再操作。",
                            "CalcPercentPositionValidator_1", "tdc-oatr-opplugin",
                            joinedDimNames);
                    errors.append(dimMissingMsg);
                }
            }

            // All problems for a record are reported together as one fatal error with the combined
            // text.
            if (errors.length() > 0) {
                addFatalErrorMessage(extendedDataEntity, errors.toString());
            }
        });
    }
}
