package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点对象服务
 */
public class ReviewObjectService {

    public void save(List<DynamicObject> reviewObjs) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DynamicObject[] listReviewObject(List<Long> ids) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DynamicObject[] listJoinedReviewObjects(long activityId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> ids) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void resetReviewObjMapBeforePos(List<DynamicObject> reviewObjs, DynamicObject activity) {
        throw new UnsupportedOperationException("issue 5");
    }
}
