/*
 * Stops review activities: each selected activity is marked stopped and saved, its collaborator
 * and review-object details are snapshotted, and its open review objects move to the
 * activity-stopped status, with pending or running peer evaluations terminated. The activity's
 * admin-org tree is saved last. The activity ids gathered in the transaction step drive both the
 * review-object query and that final save.
 */
package kd.tdc.oatr.opplugin.activity;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewActivityBatchStopFormService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectSnapshotService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectSnapshotServiceImpl;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.opplugin.validate.activity.ReviewActivityStopValidator;

/**
 * desc: 复盘活动--停用
 */
public final class ReviewActivityStopOp extends HRDataBaseOp {
	/**
	 * Shared helper bound to the oatr_reviewobject entity, holding no per-call state; it is used
	 * once to query the matching review objects and once to save them.
	 */
	private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds activitystatus so the transaction step can set and save it; activitytemplate is
		// loaded as well, though nothing here reads it.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("activitystatus");
		fieldKeys.add("activitytemplate");
		e.setFieldKeys(fieldKeys);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ReviewActivityStopValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 批量停用
		ReviewActivityBatchStopFormService stopFormService = new ReviewActivityBatchStopFormService();
		// Hands the pre-transaction event and this plugin to the batch-stop form service, so what
		// happens before the transaction depends on that service.
		stopFormService.cancelOpBeforeExecuteOperationTransaction(e, this);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
		super.beginOperationTransaction(beginOperationTransactionArgs);
		ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
		ReviewObjectSnapshotService reviewObjectSnapshotService = new ReviewObjectSnapshotServiceImpl();
		ReviewActivityService reviewActService = new ReviewActivityService();
		DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
		// Ids of the activities being stopped; 16 is only the starting capacity, and the list
		// grows for larger batches.
		List<Long> ids = Lists.newArrayListWithExpectedSize(16);
		Arrays.stream(dataEntities).forEach(dynamicObject -> {
			dynamicObject.set("activitystatus", ActivityStatusEnum.STOP.getCode());
			ids.add(dynamicObject.getLong("id"));
		});
		SaveServiceHelper.save(dataEntities);
		// 保存复盘人信息快照、复盘对象信息快照
		reviewCollaboratorService.personInfoSnapshot(dataEntities);
		reviewObjectSnapshotService.personInfoSnapshot(dataEntities);
		// 复盘对象 - 复盘状态为待复盘、复盘中、待启动：改为活动停用，互评状态为待启动、进行中：改为已终止
		List<String> reviewStatusList = Lists.newArrayList(ObjectStatusEnum.GOING_UNCHECK.getCode(),
				ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.WAIT_START.getCode());
		// Both filters must match: an object is picked only if its status is one of the three open
		// codes and it belongs to one of the stopped activities.
		QFilter reviewStatusQF = new QFilter("reviewstatus", "in", reviewStatusList);
		QFilter activityQF = new QFilter("reviewactivity", "in", ids);
		DynamicObject[] reviewObjs = REVIEW_OBJECT_HELPER.query("reviewactivity,adminorg,reviewstatus,superevalstatus",
				new QFilter[]{reviewStatusQF, activityQF});
		Arrays.stream(reviewObjs).forEach(reviewObj -> {
			// Example: an object in progress whose peer evaluation is running becomes
			// activity-stopped with a terminated evaluation; an object whose evaluation is in any
			// other state keeps that state, and only its review status changes.
			reviewObj.set("reviewstatus", ObjectStatusEnum.ACTIVITY_STOP.getCode());
			String superEvalStatus = reviewObj.getString("superevalstatus");
			if (SuperEvalStatusEnum.WAIT_START.getCode().equals(superEvalStatus) 
					|| SuperEvalStatusEnum.EVALUATING.getCode().equals(superEvalStatus)) {
				reviewObj.set("superevalstatus", SuperEvalStatusEnum.TERMINATED.getCode());
			}
		});
		REVIEW_OBJECT_HELPER.save(reviewObjs);
		// 复盘活动冗余复盘对象行政组织树
		reviewActService.saveReviewObjAdminorgTree(ids);
	}
}
