package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校准会查询服务
 */
public class CalibrateSessionQueryService {

    public Map<Long, List<DynamicObject>> getCalibrateSessionByActivityIds(List<Long> activityIds, String status, String groupField) {
        throw new UnsupportedOperationException("issue 3");
    }
}
