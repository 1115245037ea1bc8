/*
 * Begins online calibration for a batch of calibration records. The inherited validators run
 * first, then OnlineCalibrateBeginValidator. The transaction step passes all records to
 * beginCalibrate and then records collaboration business data for the activity of the first
 * record.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.opplugin.validate.calibrate.OnlineCalibrateBeginValidator;

/**
 * 校准开始度量操作插件
 */
public final class OnlineCalibrationBeginOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("calibratebefore", "calibrateresult", "calibratereason", "reviewactivity",
                "reviewobject", "calibratesession"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OnlineCalibrateBeginValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        
        // 校准人員開始
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch skips both the calibration start and the recording.
        if (dataEntities.length == 0) {
            return;
        }
        // Arrays.asList wraps the array as a fixed-size list backed by it.
        List<DynamicObject> calibrateDys = Arrays.asList(dataEntities);
        calibrationApplicationService.beginCalibrate(calibrateDys);
        
        // 记录校准开始或者校准人员结束后对记录所需要的数据
        DynamicObject activityObj = calibrateDys.get(0).getDynamicObject("reviewactivity");
        if (activityObj != null) {
            long activityId = HRDyObjectPropUtil.getId(activityObj);
            calibrationApplicationService.recordCollaborationBusinessData(activityId);
        }
    }
}
