/*
 * Blocks completing a review activity unless it is in progress and has no calibration session
 * still in progress. All activity ids are gathered first, so the session service is queried once
 * for the whole batch and returns a map keyed by activity id. Each record is then checked against
 * its own status and that map, and gets at most one error.
 */
package kd.tdc.oatr.opplugin.validate.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 审核-盘点活动完成操作校验器
 */
public class ReviewActivityEndValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        final CalibrateSessionQueryService calibrateSessionQueryService = new CalibrateSessionQueryService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty or null batch returns before the query, so the service is never called with an
        // empty id list.
        if (dataEntities == null || dataEntities.length ==0) {
            return;
        }
        // 查询各盘点活动下进行中的校准会
        List<Long> reviewActivityIds = Arrays.stream(dataEntities)
                .map(extendedDataEntity ->
                        extendedDataEntity.getDataEntity().getLong("id")
                )
                .collect(Collectors.toList());
        // Only sessions with the GOING status are requested, grouped by the "reviewactivity"
        // field; an activity with no such session has no key in the map.
        Map<Long, List<DynamicObject>> calibrateSessionMap = calibrateSessionQueryService
                .getCalibrateSessionByActivityIds(reviewActivityIds, CalibrateSessionStatusEnum.GOING.getCode(), "reviewactivity");
        Arrays.stream(dataEntities).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String activityStatus = dataEntity.getString("activitystatus");
            // A record that is not GOING gets only the status error. The return skips the session
            // check for that record alone, and the loop goes on with the next one.
            if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("仅可完成状态为“进行中”的盘点活动。","ReviewActivityEndValidator_0","tdc-oatr-opplugin"));
                return;
            }
            // 存在进行中的校准会时，不能完成盘点活动
            if (calibrateSessionMap.containsKey(dataEntity.getLong("id"))) {
                this.addFatalErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("盘点活动下所有校准会均为“待启动、已完成”才能完成盘点活动。",
                                "ReviewActivityEndValidator_1","tdc-oatr-opplugin"));
            }
        });
    }
}
