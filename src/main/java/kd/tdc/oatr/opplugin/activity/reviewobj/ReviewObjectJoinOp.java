/*
 * Runs the join operation for review objects. Two validators are registered first. Inside the
 * transaction, each selected object is checked for whether its employee has left, and is flagged
 * if so. The objects then go to ReviewActivityApplicationService.reviewObjectChangeJoined,
 * together with the review group id, the activity status and the activity id. After the
 * transaction, the activity's admin-org tree is saved again. Both transaction stages read their
 * ids from the option variables reviewgroup and reviewactivity, which the caller must set as
 * numeric strings.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectJoinValidator;
import kd.tdc.oatr.opplugin.validate.reviewobj.ReviewObjectReviewGroupPermValidator;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

public final class ReviewObjectJoinOp extends HRDataBaseOp {

    /**
     * Only the keys added here are loaded onto the data entities the later stages see. markQuitMsg
     * depends on employee and on the errormsgentry, errormsgtype and errormsgcontent keys.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reviewgroup");
        e.getFieldKeys().add("talentfile");
        e.getFieldKeys().add("reviewstatus");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("errormsgentry");
        e.getFieldKeys().add("errormsgtype");
        e.getFieldKeys().add("errormsgcontent");
        e.getFieldKeys().add("reviewactivity");
        e.getFieldKeys().add("superevalstatus");
        e.getFieldKeys().add("entryentity_dimension");
        e.getFieldKeys().add("dimension");
        e.getFieldKeys().add("dimensionvalue");
        e.getFieldKeys().add("dimorigvalue");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReviewObjectReviewGroupPermValidator());
        e.addValidator(new ReviewObjectJoinValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        ReviewActivityService reviewActivityService = new ReviewActivityService();

        // Long.parseLong throws NumberFormatException when either option variable is absent or not
        // a number, which aborts the operation before any object is changed.
        OperateOption option = getOption();
        String groupIdStr = option.getVariableValue("reviewgroup");
        long groupId = Long.parseLong(groupIdStr);

        String activityIdStr = option.getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);

        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        // The activity status passed to the service is read from the freshly loaded activity
        // record, not from the selected objects.
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String activityStatus = reviewActivity.getString("activitystatus");

        // Arrays.asList wraps the same entity array, so the error entries that markQuitMsg adds
        // are visible on the objects the service receives. Marking must come before the service
        // call for that reason.
        List<DynamicObject> joinedObjs = Arrays.asList(e.getDataEntities());
        // 标记离职信息
        markQuitMsg(joinedObjs);
        service.reviewObjectChangeJoined(joinedObjs, groupId, activityStatus, activityId);
    }

    /**
     * Runs after the transaction with only the activity id, which is re-read from the option and
     * wrapped in a one-element list for saveReviewObjAdminorgTree.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ReviewActivityService reviewActService = new ReviewActivityService();
        String activityIdStr = getOption().getVariableValue("reviewactivity");
        long activityId = Long.parseLong(activityIdStr);
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));
    }

    /**
     * 标记离职信息
     * @param joinedObjs
     */
    private static void markQuitMsg(List<DynamicObject> joinedObjs) {
        // All employee ids are gathered first, so hire status is fetched in one batch call rather
        // than once per object.
        List<Long> empIds = joinedObjs.stream().map(obj -> obj.getLong("employee.id")).collect(Collectors.toList());
        IEmployeeService employeeService = IEmployeeService.getInstance();
        Map<Long, Boolean> employeeIsHired = employeeService.checkEmployeeStatusByEmpIds(empIds);
        for (DynamicObject joinedObj : joinedObjs) {
            long empId = joinedObj.getLong("employee.id");
            // The lookup yields null for an employee the service did not report, and such objects
            // are left untouched, as are those mapped to true. Example: with the map {1=true,
            // 2=false} and objects for employees 1, 2 and 3, only the object for employee 2 is
            // flagged.
            Boolean isHired = employeeIsHired.get(empId);
            // 是否已离职
            if (Objects.nonNull(isHired) && !isHired) {
                DynamicObjectCollection errorMsgEntry = joinedObj.getDynamicObjectCollection("errormsgentry");
                // The existing-entry check keeps the flag idempotent: joining an object that
                // already carries an objNotPersonScope entry adds no second row.
                boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(obj -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
                // 未记录错误信息时，追加该错误信息，界面显示
                if (!hasErrorInfo) {
                    // The new row is built from the collection's own entry type, so it fits the
                    // errormsgentry schema before it is appended.
                    DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                    msgEntry.set("errormsgtype", "objNotPersonScope");
                    msgEntry.set("errormsgcontent", ResManager.loadKDString("已离职","CommUserQuitService_6",
                            "tdc-oatr-mservice"));
                    errorMsgEntry.add(msgEntry);
                }
            }
        }
    }
}
