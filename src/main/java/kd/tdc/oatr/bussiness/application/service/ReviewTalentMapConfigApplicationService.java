package kd.tdc.oatr.bussiness.application.service;

import java.util.List;
import java.util.Map;

/**
 * 人才地图配置应用服务
 */
public class ReviewTalentMapConfigApplicationService {

    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData, Long activityId, boolean percent) {
        throw new UnsupportedOperationException("issue 5");
    }

    public Map<Long, String> getPercentDimensionNames(Long activityId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
