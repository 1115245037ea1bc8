/*
 * Stand-in for the host platform's permission service: answers from the perm_orgperm records in
 * the store (user, entity number, permission item, and an org or all orgs).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId,
                                                  String entityNum, String permItemId) {
        List<DynamicObject> grants = DataStore.get().load("perm_orgperm", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("entitynumber", "=", entityNum),
                new QFilter("permitem", "=", permItemId)});
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject grant : grants) {
            all |= grant.getBoolean("allorg");
            orgs.add(grant.getLong("org.id"));
        }
        return new HasPermOrgResult(all, orgs);
    }
}
