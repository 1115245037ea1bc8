/*
 * Batch-starts superior evaluation for review objects. A dedicated validator screens the
 * selection, and ReviewObjectStartSuperEvalFormService is handed the args and this plugin before
 * the transaction. The transaction then sets each object's superevalstatus to EVALUATING and saves
 * it. Afterwards the saved objects are reloaded with the fields that the start notification needs,
 * and the notification is sent.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewObjectStartSuperEvalFormService;
import kd.tdc.oatr.bussiness.application.service.ReviewObjectStartSuperEvalMsgService;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectStartSuperEvalValidator;

/**
 * @Description 参评对象--批量开启上级评估--操作插件
 *
 */
public final class ReviewObjectStartSuperEvalOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys( PreparePropertysEventArgs e ) {
		// Adds reviewstatus, superevalstatus and superevalemp to the keys loaded on the
		// operation's entities, so the transaction step can write the status field.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll( Lists.newArrayList( "reviewstatus",
				"superevalstatus", "superevalemp" ) );
		
		e.setFieldKeys( fieldKeys );
	}
	
	@Override
	public void onAddValidators( AddValidatorsEventArgs args ) {
		super.onAddValidators( args );
		
		// 独有校验
		args.addValidator( new ReviewObjectStartSuperEvalValidator() );
	}
	
	@Override
	public void beforeExecuteOperationTransaction( BeforeOperationArgs args ) {
		// 取消操作
		new ReviewObjectStartSuperEvalFormService()
				.cancelOpBeforeExecuteOperationTransaction( args, this );
	}
	
	@Override
	public void beginOperationTransaction( BeginOperationTransactionArgs args ) {
		super.beginOperationTransaction( args );
		
		// 卡片批量流转
		DynamicObject[] dataEntities = args.getDataEntities();
		Arrays.stream( dataEntities ).forEach( dataEntity -> {
			dataEntity.set( "superevalstatus",
					SuperEvalStatusEnum.EVALUATING.getCode() );
		} );
		
		// The status change is persisted explicitly, within the same transaction, through a helper
		// bound to oatr_reviewobject.
		new HRBaseServiceHelper( "oatr_reviewobject" ).save( dataEntities );
	}
	
	@Override
	public void endOperationTransaction( EndOperationTransactionArgs args ) {
		super.endOperationTransaction( args );
		DynamicObject[] dataEntities = args.getDataEntities();
		// There is nothing to notify when the operation left no entities.
		if ( dataEntities == null || dataEntities.length == 0 ) {
			return;
		}
		List<Long> ids = Arrays.stream( dataEntities ).map( obj -> obj.getLong( "id" ) )
				.collect( Collectors.toList() );
		
		// 发送上级评估通知消息-按需加载
		String queryFields = "employee.name,reviewactivity.name,reviewactivity.id,superevalemp";
		
		// Reloads by id because the operation entities carry only the prepared keys. The message
		// needs the employee and activity names and the activity id, which are not among them.
		DynamicObject[] fullDataEntities = new HRBaseServiceHelper( "oatr_reviewobject" )
				.load( queryFields, new QFilter[] { new QFilter( "id", "in", ids ) } );
		
		// 发送消息
		new ReviewObjectStartSuperEvalMsgService().sendStartSuperEvalMsg( fullDataEntities );
	}
}
