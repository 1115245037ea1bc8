/*
 * Deletes calibration sessions. It loads the organizers, calibratestatus and reviewactivity fields
 * and adds CalibrateDeleteValidator after the inherited validators. Once the delete transaction
 * step ends, it records collaboration business data for the activity of the first deleted session.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateDeleteValidator;

/**
 * desc: 校准会话删除OP插件
 */
public final class CalibrateSessionDeleteOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("organizers", "calibratestatus","reviewactivity"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    		// Set before the inherited validators are added, so oatr_onlinecalibration is already
    		// named in the ignorerefentityids option when they are built.
    		getOption().setVariableValue("ignorerefentityids", "oatr_onlinecalibration");
        super.onAddValidators(e);
        e.addValidator(new CalibrateDeleteValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	super.endOperationTransaction(e);
    	// 删除校准会话后对记录所需要的数据
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first session's activity is recorded; sessions of other activities in the same
        // batch are not passed on.
        Long activityId = dataEntities[0].getLong("reviewactivity.id");
        new ReviewActivityApplicationService().recordCollaborationBusinessData(activityId);
    }
}
