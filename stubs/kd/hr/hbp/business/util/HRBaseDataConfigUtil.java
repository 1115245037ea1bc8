/*
 * Stand-in for the HR base layer's base-data configuration: the enable status of an entity's base
 * data, read from the hbp_basedataconfig records in the store.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    public static String getEnableStatus(String entityNumber) {
        DynamicObject config = new HRBaseServiceHelper("hbp_basedataconfig")
                .queryOne("enablestatus", new QFilter[]{new QFilter("entitynumber", "=", entityNumber)});
        return config == null ? null : config.getString("enablestatus");
    }
}
