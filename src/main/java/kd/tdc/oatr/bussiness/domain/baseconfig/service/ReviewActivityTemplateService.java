package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 盘点活动模板服务
 */
public class ReviewActivityTemplateService {

    public void updateTemplateActivityNumOfRef(Map<DynamicObject, Integer> tplActivityNumOfRef) {
        throw new UnsupportedOperationException("issue 3");
    }
}
