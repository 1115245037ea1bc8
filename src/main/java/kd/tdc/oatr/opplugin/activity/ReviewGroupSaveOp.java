/*
 * Saves review groups for one activity in three steps. A validator rejects the whole save when the
 * activity query service reports true for the activity. The transaction step then sends
 * notification messages to the collaborators, and the end step recounts the activity's
 * collaborators. The caller must supply the activityId option as a decimal long. It may also set
 * formstatus to addnew, which makes the notification also receive a copy of the first group whose
 * entries all carry colstatus 0.
 */
package kd.tdc.oatr.opplugin.activity;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;

public final class ReviewGroupSaveOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
		super.onPreparePropertys(preparePropertysEventArgs);
		preparePropertysEventArgs.getFieldKeys().addAll(Arrays.asList("collaborator", "reviewobjnum",
				"colstatus", "reviewactivity", "adminorg", "position", "job", "entryentity"));
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// Long.parseLong throws if the activityId option is missing or not numeric, so the
				// caller must always set it.
				String activityId = getOption().getVariableValue("activityId");
				ReviewActivityQueryService service = new ReviewActivityQueryService();
				if (service.getReviewActivityEnd(Long.parseLong(activityId))) {
					// Every entity in the batch gets the same fatal error, not just one.
					for (ExtendedDataEntity dataEntity : getDataEntities()) {
						addFatalErrorMessage(dataEntity, ResManager.loadKDString(
								"盘点活动状态为“进行中、待启动”，才能保存盘点组。", "ReviewGroupSaveOp_0", "tdc-oatr-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
		DynamicObject[] dataEntities = e.getDataEntities();
		if (HRArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		DynamicObject dataEntity = dataEntities[0];
		// A missing formstatus defaults to the empty string and takes the single-argument
		// notification path.
		String formStatus = getOption().getVariableValue("formstatus", "");
		if (HRStringUtils.equals(formStatus, "addnew")) {
			// Only the first entity is copied; the copy keeps its id and its entries get colstatus
			// 0, while the entities being saved keep their own entry values.
			DynamicObject copyDataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
			HRDynamicObjectUtils.copy(dataEntity, copyDataEntity);
			copyDataEntity.set("id", dataEntity.getLong("id"));
			DynamicObjectCollection entryEntity = copyDataEntity.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {

				// 复盘组状态默认复盘未开始
				entry.set("colstatus", "0");
			}
			reviewApplicationService.sendMsgNotifyCollaborator(dataEntities, new DynamicObject[]{copyDataEntity});
		}
		else {
			reviewApplicationService.sendMsgNotifyCollaborator(dataEntities);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// Runs after the transaction step with the same activityId option, so the same parse rule
		// holds.
		new ReviewCollaboratorServiceImpl().updateActivityCollaboratorNum(Long.parseLong(getOption().getVariableValue("activityId")));
	}
}
