/*
 * Loads talent file records by id from tdcs_talentfile through one shared helper, returning id,
 * name, employee, admin org and data status for each match.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才档案查询
 */
public class TalentFileQueryService {

    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    public DynamicObject[] listTalentFile(List<Long> ids) {
        return TALENT_FILE_HELPER.query("id,name,employee,adminorg,datastatus", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
