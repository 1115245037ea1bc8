/*
 * Adds imported employees to a review activity as review objects, each placed in the review group
 * named on its import row. It also gives each object its initial review and superior-evaluation
 * statuses. The caller passes "activityId", "successData" (import rows with employee id and group
 * number) and "talentFiles" (talent file ids) as operation variables. Inside the transaction it
 * reuses existing group-less review objects for those files and generates new ones for the rest.
 * Every object is then saved through saveToDb. After the transaction it refreshes the activity's
 * org tree, collaboration data and person count.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.oatr.bussiness.application.ext.TalentFileQueryService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

import org.apache.commons.lang3.tuple.Pair;

public final class ReviewObjImportSaveOp extends HRDataBaseOp {

    /**
     * One helper per entity; every query and save in this operation goes through them.
     */
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * Nothing is persisted unless both "successData" and "talentFiles" hold non-empty strings. The
     * activity status is read first, so every saved object gets statuses that match the activity.
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        OperateOption option = this.getOption();
        // activityId must be a numeric string, because Long.parseLong throws on anything else,
        // including a missing value.
        String activityId = option.getVariableValue("activityId");
        DynamicObject activity = REVIEW_ACTIVITY_HELPER.queryOne("activitystatus", new QFilter[]{
                new QFilter("id", "=", Long.parseLong(activityId))});
        String activityStatus = activity.getString("activitystatus");
        String successDataStr = option.getVariableValue("successData");
        if (HRStringUtils.isEmpty(successDataStr)) {
            return;
        }

        // 员工- 》 分组
        List<JSONObject> successData = SerializationUtils.fromJsonStringToList(successDataStr, JSONObject.class);
        // Maps employee id to review group number, e.g. a row {employee:{id:1001},
        // reviewgroup:{number:"G01"}} gives 1001 -> "G01". If an employee appears on several rows,
        // the first row wins.
        Map<Long, String> empId2GroupNum = successData.stream().collect(Collectors.toMap(k -> k.getJSONObject("employee").getLong("id"),
                v -> v.getJSONObject("reviewgroup").getString("number"), (k1, k2) -> k1));
        QFilter activityQF = new QFilter("reviewactivity", "=", Long.parseLong(activityId));

        // 评估组 id <-> number
        DynamicObject[] groups = REVIEW_GROUP_HELPER.load("number,id", new QFilter[]{activityQF});
        // Only groups of this activity are loaded, so a group number from another activity
        // resolves to null. For duplicate numbers the first loaded group id is kept.
        Map<String, Long> num2id = Arrays.stream(groups).collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (k1, k2) -> k1));
        String talentFilesStr = option.getVariableValue("talentFiles");
        if (HRStringUtils.isEmpty(talentFilesStr)) {
            return;
        }
        List<Long> talentFiles = SerializationUtils.fromJsonStringToList(talentFilesStr, Long.class);
        Pair<Boolean, DynamicObject[]> talentFileRange = new ReviewActivityApplicationService().listActivityTalentFilesByPersonScope(Long.parseLong(activityId));
        // Taken when the key of the person-scope lookup is true, or when the id list parsed to
        // nothing. Here objects that already exist without a group are updated and only the
        // remaining files get new objects.
        if (talentFileRange.getKey() || talentFiles.size() <= 0) {
            QFilter activityFilter = new QFilter("reviewactivity", "=", Long.parseLong(activityId));
            QFilter talentFileIdFilter = new QFilter("talentfile.id", "in", talentFiles);
            QFilter reviewGroupFilter = new QFilter("reviewgroup", "=", 0L);
            // A reviewgroup of 0 selects objects of this activity that exist for the requested
            // files but are not yet in any group.
            DynamicObject[] notJoinedObj = REVIEW_OBJECT_HELPER.load("reviewgroup,reviewstatus,superevalstatus,employee,talentfile.id,errormsgentry,errormsgentry.errormsgtype,errormsgentry.errormsgcontent", new QFilter[]{activityFilter, talentFileIdFilter, reviewGroupFilter});
            List<Long> notJoinedFileIds = Arrays.stream(notJoinedObj).map(o -> o.getLong("talentfile.id")).collect(Collectors.toList());
            saveToDb(activityStatus, empId2GroupNum, num2id, Lists.newArrayList(notJoinedObj));
            List<Long> newReviewObjFiles = Lists.newArrayListWithExpectedSize(talentFiles.size());
            // Requested files minus already existing ones. For example, requested [1,2,3] with an
            // existing object for 2 generates new objects only for 1 and 3.
            for (Long fileId : talentFiles) {
                if (!notJoinedFileIds.contains(fileId)) {
                    newReviewObjFiles.add(fileId);
                }
            }
            if (newReviewObjFiles.size() > 0) {
                DynamicObject[] talentFileList = new TalentFileQueryService().listTalentFile(newReviewObjFiles);
                List<DynamicObject> generateReviewObjs = new ReviewActivityApplicationService().generateNotJoinedReviewObject(talentFileList, Long.parseLong(activityId));
                saveToDb(activityStatus, empId2GroupNum, num2id, generateReviewObjs);
            }
        } else {
            // Otherwise a new not-joined review object is generated for every requested talent
            // file, without looking for existing ones.
            DynamicObject[] talentFileList = new TalentFileQueryService().listTalentFile(talentFiles);
            List<DynamicObject> dynamicObjects = new ReviewActivityApplicationService().generateNotJoinedReviewObject(talentFileList, Long.parseLong(activityId));
            saveToDb(activityStatus, empId2GroupNum, num2id, dynamicObjects);
        }
    }

    /**
     * Sets each object's group by chaining the two maps, employee id -> group number -> group id.
     * For example, 1001 -> "G01" -> 55 stores 55; an employee or number missing from either map
     * stores null. An empty or null list saves nothing.
     */
    private void saveToDb(String activityStatus, Map<Long, String> empId2GroupNum, Map<String, Long> num2id, List<DynamicObject> dynamicObjects) {
        if (HRCollUtil.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long empId = dynamicObject.getLong("employee_id");
                dynamicObject.set("reviewgroup", num2id.get(empId2GroupNum.get(empId)));

                // Objects start as WAIT_START only while the activity itself is WAIT_START; for
                // any other activity status they start as GOING_UNCHECK. Superior evaluation
                // always restarts at WAIT_START.
                if (ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)) {
                    dynamicObject.set("reviewstatus", ObjectStatusEnum.WAIT_START.getCode());
                } else {
                    dynamicObject.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
                }
                dynamicObject.set("superevalstatus", SuperEvalStatusEnum.WAIT_START.getCode());

            }
            // Quit messages are attached before the single batch save, so they are persisted
            // together with the group and status changes.
            markQuitMsg(dynamicObjects);
            REVIEW_OBJECT_HELPER.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 被评估者已离职的，标记离职信息
     */
    private static void markQuitMsg(List<DynamicObject> joinedObjs) {
        // Employee status is fetched in one batch call for all objects, then applied per object.
        List<Long> empIds = joinedObjs.stream().map(obj -> obj.getLong("employee.id")).collect(Collectors.toList());
        Map<Long, Boolean> employeeIsHired = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(empIds);
        for (DynamicObject joinedObj : joinedObjs) {
            long empId = joinedObj.getLong("employee.id");
            Boolean isHired = employeeIsHired.get(empId);
            // An employee missing from the result map is left unmarked; only an explicit false
            // adds the message.
            if (Objects.nonNull(isHired) && !isHired) {
                DynamicObjectCollection errorMsgEntry = joinedObj.getDynamicObjectCollection("errormsgentry");
                // Skipping objects that already carry an "objNotPersonScope" entry keeps repeated
                // imports from stacking duplicate messages.
                boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(obj -> "objNotPersonScope".equals(obj.getString("errormsgtype")));
                if (!hasErrorInfo) {
                    DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                    msgEntry.set("errormsgtype", "objNotPersonScope");
                    msgEntry.set("errormsgcontent", ResManager.loadKDString("已离职", "CommUserQuitService_6", "tdc-oatr-mservice"));
                    errorMsgEntry.add(msgEntry);
                }
            }
        }
    }

    /**
     * Runs after the transaction and reads activityId from the options again, under the same
     * numeric precondition as above.
     */
    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        ReviewActivityService reviewActService = new ReviewActivityService();
        ReviewActivityApplicationService reviewActivityApplicationService = new ReviewActivityApplicationService();
        OperateOption option = this.getOption();
        String activityId = option.getVariableValue("activityId");
        //保存考核对象组织树
        reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(Long.parseLong(activityId)));
        reviewActivityApplicationService.recordCollaborationBusinessData(Long.parseLong(activityId));
        reviewActivityApplicationService.updateReviewPersonNumber(Long.parseLong(activityId));
    }

}
