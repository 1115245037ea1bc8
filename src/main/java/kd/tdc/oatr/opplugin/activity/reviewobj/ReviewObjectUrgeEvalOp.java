/*
 * Batch-urges superior evaluation. A dedicated validator and ReviewObjectUrgeEvalFormService run
 * before the transaction, and no field is changed or saved. After the transaction, the selected
 * objects are reloaded so the urge message can be sent through the same message service used for
 * starting superior evaluation.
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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewObjectUrgeEvalFormService;
import kd.tdc.oatr.bussiness.application.service.ReviewObjectStartSuperEvalMsgService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectUrgeEvalValidator;

/**
 * @Description 参评对象--批量催办上级评估--操作插件
 */
public final class ReviewObjectUrgeEvalOp extends HRDataBaseOp {
	
	@Override
	public void onPreparePropertys( PreparePropertysEventArgs e ) {
		// Only superevalstatus is added to the loaded keys; nothing in this plugin writes a field.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(
				Lists.newArrayList( "superevalstatus" ) );
		
		e.setFieldKeys( fieldKeys );
	}
	
	@Override
	public void onAddValidators( AddValidatorsEventArgs args ) {
		super.onAddValidators( args );
		
		// 独有校验
		args.addValidator( new ReviewObjectUrgeEvalValidator() );
	}
	
	@Override
	public void beforeExecuteOperationTransaction( BeforeOperationArgs args ) {
		// 取消操作
		new ReviewObjectUrgeEvalFormService().cancelOpBeforeExecuteOperationTransaction( args, this );
	}
	
	@Override
	public void endOperationTransaction( EndOperationTransactionArgs args ) {
		super.endOperationTransaction( args );
		DynamicObject[] dataEntities = args.getDataEntities();
		// A null or empty entity array ends here, with no load and no message.
		if ( dataEntities == null || dataEntities.length == 0 ) {
			return;
		}
		List<Long> ids = Arrays.stream( dataEntities ).map( obj -> obj.getLong( "id" ) )
				.collect( Collectors.toList() );
		
		// 发送上级评估通知消息-按需加载
		String queryFields = "employee.name,reviewactivity.name,reviewactivity.id,superevalemp";
		
		// Reloads by id to get the employee name, the activity name and id, and superevalemp, none
		// of which are among the prepared keys. The full records are then passed to
		// sendUrgeEvalMsg.
		DynamicObject[] fullDataEntities = new HRBaseServiceHelper( "oatr_reviewobject" )
				.load( queryFields, new QFilter[] { new QFilter( "id", "in", ids ) } );
		
		// 发送消息
		new ReviewObjectStartSuperEvalMsgService().sendUrgeEvalMsg( fullDataEntities );
	}
}
