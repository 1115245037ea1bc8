package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 人才档案查询
 */
public class TalentFileQueryService {

    public DynamicObject[] listTalentFile(List<Long> ids) {
        throw new UnsupportedOperationException("issue 6");
    }
}
