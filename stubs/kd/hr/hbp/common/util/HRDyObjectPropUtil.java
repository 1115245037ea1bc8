/*
 * Stand-in for the HR base layer's data object property helper.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    public static long getId(DynamicObject dataEntity) {
        return dataEntity.getLong("id");
    }
}
