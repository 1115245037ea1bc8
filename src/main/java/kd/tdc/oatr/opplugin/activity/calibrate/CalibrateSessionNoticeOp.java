/*
 * Sends notices for calibration sessions. It loads the participant, name, date, location and
 * organizer fields the notice needs and adds CalibrateSessionNoticeValidator. After the
 * operation's transaction, it hands all remaining entities to CalibrateSessionNoticeMsgService in
 * one call.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionNoticeMsgService;
import kd.tdc.oatr.opplugin.validate.calibrate.CalibrateSessionNoticeValidator;

public final class CalibrateSessionNoticeOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(CalibrateSessionNoticeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        args.getFieldKeys().add("participants");
        args.getFieldKeys().add("name");
        args.getFieldKeys().add("startdate");
        args.getFieldKeys().add("enddate");
        args.getFieldKeys().add("location");
        args.getFieldKeys().add("organizers");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CalibrateSessionNoticeValidator());
    }

    /**
     * Runs after the transaction step, so the notice is sent only once that work is done.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args){
        super.afterExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // Null or empty input returns early with no log line and no message sent.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        
        // Logs the count; for example, three sessions give "sending notice for 3 session(s)".
        LOG.info("CalibrateSessionNoticeOp: sending notice for {} session(s)", dataEntities.length);
        
        CalibrateSessionNoticeMsgService msgService = new CalibrateSessionNoticeMsgService();
        msgService.sendNotice(dataEntities);
    }
}
