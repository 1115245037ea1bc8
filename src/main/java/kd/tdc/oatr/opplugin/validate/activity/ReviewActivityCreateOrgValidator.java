/*
 * Rejects saving a review activity when the current user lacks permission on the activity's
 * creating organization. For each record it chooses one of two permit values, depending on whether
 * the record was loaded from the database. It then asks the permission service which organizations
 * the user may access on "oatr_reviewactivity". A fatal error is added unless the user has
 * all-organization permission or the returned set contains "createorg.id".
 */
package kd.tdc.oatr.opplugin.validate.activity;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 审核-盘点活动编辑保存验证器
 */
public class ReviewActivityCreateOrgValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
            String permit = "47156aff000000ac";
            // Records loaded from the database already exist, so they are checked with the second
            // permit value; new records keep the first one.
            if (fromDatabase) {
                permit = "4715a0df000000ac";
            }
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "34", "32J2T2KEXE6T", "oatr_reviewactivity", permit);
            // 如果不是全部组织
            if (!result.hasAllOrgPerm() && !result.getHasPermOrgs().contains(dataEntity.getDataEntity().getLong("createorg.id"))) {
                // Reached only when the user has neither all-organization access nor the specific
                // create organization; e.g. permitted orgs {100, 200} with createorg.id 300 gives
                // this error.
                String errorMsg = ResManager.loadKDString("无“我管理的盘点活动”的“保存”权限，请联系管理员。",
                        "ReviewActivityCreateOrgValidator_0", "tdc-oatr-opplugin");
                this.addFatalErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
