/*
 * Changes the superior evaluator of the selected review objects and notifies evaluators whose
 * evaluation is already running. The popup passes "op_pop_data", a JSON map from review object id
 * to new evaluator id. beginOperationTransaction applies and saves that map and keeps it in
 * newEvaluatorMap. endOperationTransaction records collaboration data for the activity in the
 * "reviewactivity" variable. It then sends change messages for objects still in EVALUATING status.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewObjectStartSuperEvalMsgService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectChangeEvaluatorValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 变更评估人
 *
 */
public final class ReviewObjectChangeEvaluatorOp extends HRDataBaseOp {

    /**
     * Set during beginOperationTransaction and read in endOperationTransaction on the same
     * instance. It stays null when no popup data was supplied, which makes the notification step
     * skip.
     */
    private Map<Long, Long> newEvaluatorMap;

    /**
     * Loads the fields that the validators and the save below read or write.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("superevalemp");
        e.getFieldKeys().add("superevalstatus");
        e.getFieldKeys().add("reviewactivity");
    }

    /**
     * The group-permission check is registered before the evaluator-change rules.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectChangeEvaluatorValidator());
    }

    @Override

    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);


        // Without popup data the operation saves nothing here, and newEvaluatorMap stays null.
        String opData = this.getOption().getVariableValue("op_pop_data", null);
        if (opData != null) {
            // 保存修改
            DynamicObject[] dataEntities = beginOperationTransactionArgs.getDataEntities();
            String newEvaluatorStr = this.getOption().getVariableValue("op_pop_data", null);
            if (StringUtils.isNotBlank(newEvaluatorStr)) {
                newEvaluatorMap = JsonUtils.toObject(newEvaluatorStr, new TypeReference<Map<Long, Long>>() {
                });
                for (DynamicObject dataEntity : dataEntities) {
                    long reviewObjectId = dataEntity.getLong("id");
                    // A missing entry or a value of 0 leaves the current evaluator as it is. For
                    // example, {"101":7} sets object 101's superevalemp to 7.
                    Long superiorPersonId = newEvaluatorMap.get(reviewObjectId);
                    if (superiorPersonId != null && superiorPersonId != 0) {
                        dataEntity.set("superevalemp", superiorPersonId);
                    }
                }

                new ReviewActivityService().save(dataEntities);

            }

        }


    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);
        // The activity id comes from the operation variable, not from the entities, and must parse
        // as a long.
        String activityId = this.getOption().getVariableValue("reviewactivity");
        new ReviewActivityApplicationService().recordCollaborationBusinessData(Long.parseLong(activityId));

        // 发送消息，通知评估人变更
        if (newEvaluatorMap == null || newEvaluatorMap.isEmpty()) {
            return;
        }
        // Every key in the map is queried, including those whose value was 0 and therefore
        // unchanged.
        List<Long> reviewObjIds = new ArrayList<>(newEvaluatorMap.keySet());
        String queryFields = "employee.name,reviewactivity.name,reviewactivity.id,superevalemp,superevalstatus";
        DynamicObject[] fullDataEntities = new HRBaseServiceHelper("oatr_reviewobject").query(queryFields, new QFilter[]{new QFilter("id", "in", reviewObjIds)});
        if (fullDataEntities == null || fullDataEntities.length == 0) {
            return;
        }
        // Only objects whose superior evaluation is EVALUATING get a change message. Objects not
        // yet started or already done are skipped.
        List<DynamicObject> evaluatingObjs = Arrays.stream(fullDataEntities).filter(obj -> SuperEvalStatusEnum.EVALUATING.getCode().equals(obj.getString("superevalstatus")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(evaluatingObjs)) {
            return;
        }
        ReviewObjectStartSuperEvalMsgService msgService = new ReviewObjectStartSuperEvalMsgService();
        msgService.sendChangeEvaluatorMsg(evaluatingObjs.toArray(new DynamicObject[0]));


    }
}
