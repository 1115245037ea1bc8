package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;

/**
 * 问卷配置服务
 */
public class QuestionnaireConfigService {

    public List<QuestionnaireConfigItem> buildConfigItems(DynamicObjectCollection dimensionEntry, String comprehensiveEval, String configJson) {
        throw new UnsupportedOperationException("issue 3");
    }
}
