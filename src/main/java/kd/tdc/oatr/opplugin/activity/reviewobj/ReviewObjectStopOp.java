/*
 * Stops evaluation for selected review objects. Inside the transaction, each object's reviewstatus
 * becomes STOP_REVIEW, an open superior evaluation becomes TERMINATED, and the objects are saved.
 * After the transaction, the activity's collaboration data is recorded, the objects'
 * online-calibration rows in unfinished sessions are deleted, and the affected sessions' person
 * counts are updated. The session ids must be collected before the delete, because they are read
 * from those same rows.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectStopValidator;

/**
 * @Description 停止评估
 *
 */
public final class ReviewObjectStopOp extends HRDataBaseOp {
	/**
	 * Helpers shared by all calls: one for review objects and one for online-calibration rows.
	 */
	private final static HRBaseServiceHelper OBJ_HELPER = new HRBaseServiceHelper(
			"oatr_reviewobject" );
	private final static HRBaseServiceHelper ONLINE_HELPER = new HRBaseServiceHelper(
			"oatr_onlinecalibration" );
	
	@Override
	public void onPreparePropertys( PreparePropertysEventArgs e ) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add( "reviewgroup" );
		fieldKeys.add( "reviewstatus" );
		fieldKeys.add( "reviewactivity" );
		fieldKeys.add( "reviewstatus" );
		fieldKeys.add( "superevalstatus" );// 上级评估状态
		
		e.setFieldKeys( fieldKeys );
	}
	
	@Override
	public void onAddValidators( AddValidatorsEventArgs args ) {
		super.onAddValidators( args );
		
		// 独有校验
		args.addValidator( new ReviewObjectStopValidator() );
		
		// 参评组权限校验
		args.addValidator( new ReviewObjectReviewGroupPermValidator() );
	}
	
	@Override
	public void beginOperationTransaction( BeginOperationTransactionArgs args ) {
		super.beginOperationTransaction( args );
		
		// 卡片批量流转
		DynamicObject[] dataEntities = args.getDataEntities();
		
		// 设置评估阶段为"停止评估",待开始或评估中的上级评估阶段设为“已终止”
		Arrays.stream( dataEntities ).forEach( dataEntity -> {
			dataEntity.set( "reviewstatus",
					ObjectStatusEnum.STOP_REVIEW.getCode() );
			// Only WAIT_START and EVALUATING move to TERMINATED; any other superior-evaluation
			// status is kept as it is.
			String superEvalStatus = dataEntity.getString( "superevalstatus" );
			if ( SuperEvalStatusEnum.WAIT_START.getCode().equals( superEvalStatus )
					|| SuperEvalStatusEnum.EVALUATING.getCode().equals( superEvalStatus ) ) {
				dataEntity.set( "superevalstatus",
						SuperEvalStatusEnum.TERMINATED.getCode() );
			}
		} );
		
		OBJ_HELPER.save( dataEntities );
	}
	
	@Override
	public void endOperationTransaction( EndOperationTransactionArgs args ) {
		super.endOperationTransaction( args );
		
		CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService(); // 校准场次应用服务
		
		DynamicObject[] dataEntities = args.getDataEntities();
		// The activity id comes from the first entity alone. Every selected object is therefore
		// taken to belong to that one activity, and the array must hold at least one entity.
		long activityId = dataEntities[0].getLong( "reviewactivity.id" );
		
		// 记录活动的协同业务数据
		new ReviewActivityApplicationService().recordCollaborationBusinessData( activityId );
		
		List<Long> successIds = Arrays.stream( dataEntities )
				.map( obj -> obj.getLong( "id" ) ).collect( Collectors.toList() );
		
		QFilter reviewObjectQF = new QFilter( "reviewobject.id", "in", successIds );// 参评对象
		// Rows whose session is already END are kept, so stopping an object does not alter
		// finished calibrations.
		QFilter calibrateStatusQF = new QFilter( "calibratesession.calibratestatus", "!=",
				CalibrateSessionStatusEnum.END.getCode() );// 校准环节状态不等于结束的才可以移除数据
				
		// 如果在校准中，则需要调整人员数量
		List<Long> calibrateIds = getCalibrateIds( activityId, successIds );
		
		// 删除联动校准
		ONLINE_HELPER.deleteByFilter( new QFilter[] { reviewObjectQF, calibrateStatusQF } );
		
		// 更新校准场次的人员数量
		sessionApplicationService.updateCalibrateSessionPersonNum( calibrateIds );
	}
	
	/**
	 * 获取选中参评对象所在的校准场次id
	 */
	private List<Long> getCalibrateIds( Long activityId, List<Long> successIds ) {
		// 获取校准环节 对应的校准场次的id
		// 根据活动id与选中的参评对象的IDs获取 联动校准表中数据
		// 获取校准场次的IDs
		OnlineCalibrationDomainService onlineCalibrationService = new OnlineCalibrationDomainService(); // 联动校准服务
		// Reads the calibratesession value of each online-calibration row that matches the
		// activity and the given object ids, giving one id per row.
		DynamicObject[] onlineCalibrationsByObj = onlineCalibrationService
				.getOnlineCalibrationDataByReviewObjIds( activityId, successIds );
		return Arrays.stream( onlineCalibrationsByObj )
				.map( obj -> obj.getLong( "calibratesession" ) ).collect( Collectors.toList() );
	}
}
