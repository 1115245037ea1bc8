/*
 * Stand-in for the HR base layer's data object helper: copy gives the target its own rows, so
 * changing the copy's entries leaves the source's alone.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        source.getDynamicObjectType().getProperties().forEach(prop -> {
            Object value = source.get(prop);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(prop);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else {
                target.set(prop, value);
            }
        });
    }
}
