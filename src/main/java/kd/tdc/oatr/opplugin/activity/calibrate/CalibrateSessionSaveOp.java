/*
 * Saves a calibration session and its members. Within the transaction it sets the session's
 * calibratepersonnum from the reviewObjIds option and syncs online calibration data for the
 * activity, session, member ids and talent map. After the transaction step it records
 * collaboration business data for the activity. The caller must set the reviewObjIds option as a
 * JSON array of ids and activityId as a decimal long.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSaveValidator;

/**
 * desc: 校准会话保存OP插件
 */
public final class CalibrateSessionSaveOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(CalibrateSessionSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewactivity");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CalibrateSaveValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	OnlineCalibrationApplicationService calibrationApplicationService
                = new OnlineCalibrationApplicationService();
        // Only the first entity is handled, matching options that hold one id list and one
        // activity.
        DynamicObject calibrateSessionObj = e.getDataEntities()[0];

        String reviewObjIdsStr = getOption().getVariableValue("reviewObjIds");
        String activityIdStr = getOption().getVariableValue("activityId");
        
        // Example: "[101,102,103]" gives three ids, so calibratepersonnum becomes 3.
        List<Long> reviewObjIds = JsonUtils.toObject(reviewObjIdsStr, new TypeReference<List<Long>>() {});

        calibrateSessionObj.set("calibratepersonnum", reviewObjIds.size());

        long calibrateSessionId = calibrateSessionObj.getLong("id");
        long activityId = Long.parseLong(activityIdStr);
        // Passed on as the raw option string; no parsing or null check happens here.
        String talentMapId = getOption().getVariableValue("talentmap");
        calibrationApplicationService.syncOnlineCalibrationData(activityId,calibrateSessionId, reviewObjIds,talentMapId);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    	super.endOperationTransaction(e);
    	// 保存校准会话后对记录所需要的数据
        String activityId = getOption().getVariableValue("activityId");
        new ReviewActivityApplicationService().recordCollaborationBusinessData(Long.parseLong(activityId));
    }
}
