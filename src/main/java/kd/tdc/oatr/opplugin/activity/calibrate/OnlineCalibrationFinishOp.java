/*
 * Finishes online calibration for a batch of records. The transaction step passes them to
 * finishCalibrate and records collaboration business data for the first record's activity. After
 * the transaction, the operation result's bill numbers are set to each record's employee name. The
 * loaded fields include the talent pool, recommender, reason and echelon target keys, so they are
 * present on the records handed to the finish service.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;

/**
 * 校准完成度量操作插件
 */
public final class OnlineCalibrationFinishOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Lists.newArrayList("employee", "calibratebefore", "calibrateresult", "calibratereason", "reviewactivity",
                "reviewobject", "calibratesession", "modifier", "modifytime", "talentpool", "recommenduser", "reason"
                , "toechelon_entry.echelontarget", "toechelon_entry.echelontarget.id"));
        e.setFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        OnlineCalibrationApplicationService calibrationApplicationService
                = new OnlineCalibrationApplicationService();
        
        // 校准完成
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch skips both finishing and recording.
        if (dataEntities.length == 0) {
            return;
        }
        List<DynamicObject> calibrateObjs = Arrays.stream(dataEntities).collect(Collectors.toList());
        calibrationApplicationService.finishCalibrate(calibrateObjs);
        
        // 记录完成校准后对记录所需要的数据
        DynamicObject activityObj = calibrateObjs.get(0).getDynamicObject("reviewactivity");
        if (activityObj != null) {
            long activityId = HRDyObjectPropUtil.getId(activityObj);
            calibrationApplicationService.recordCollaborationBusinessData(activityId);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);

        DynamicObject[] dataEntities = args.getDataEntities();
        // Empty input leaves the bill numbers as they are.
        if (dataEntities.length == 0) {
            return;
        }
        OperationResult operationResult = getOperationResult();
        // Keys are the records themselves and values are their employee.name; if two keys compare
        // equal, the later name wins.
        Map<Object, String> billNoMap = Arrays.stream(dataEntities).
                collect(Collectors.toMap(e -> e, e -> e.getString("employee.name"), (v1, v2) -> v2));
        operationResult.setBillNos(billNoMap);
    }
}
