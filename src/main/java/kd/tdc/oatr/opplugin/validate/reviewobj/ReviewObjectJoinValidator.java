/*
 * Checks review objects being added to the activity whose id comes from the operation option
 * "reviewactivity". For each entity it reports objects already joined, talent files whose
 * datastatus is not "1" or that fall outside the activity's person-scope rule, and an activity
 * that getReviewActivityIng rejects. The employee id of every flagged entity is collected.
 * certValidate then runs the product licence check only for employees with no such error, so an
 * entity gets business errors or licence errors but not both. Business errors are added as
 * ordinary errors, while licence failures are fatal.
 */
package kd.tdc.oatr.opplugin.validate.reviewobj;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 添加操作的操作校验
 **/
public class ReviewObjectJoinValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ReviewObjectService objectService = new ReviewObjectService();
        ReviewActivityQueryService activityService = new ReviewActivityQueryService();
        ReviewActivityApplicationService activityAppService = new ReviewActivityApplicationService();

        List<Long> objIds = Arrays.stream(this.getDataEntities()).map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());

        // 查询已加入的盘点对象
        // Loads the batch's objects as stored, so the group each one already belongs to is read
        // from stored data rather than from the incoming entity.
        DynamicObject[] reviewObjects = objectService.listReviewObject(objIds);
        Map<Long, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjects)
                .collect(HashMap::new, (m, obj) -> {
                    // The map is keyed by object id and holds the object's reviewgroup. An object
                    // with no group maps to null, which the join check treats the same as an
                    // absent key.
                    m.put(obj.getLong("id"), obj.getDynamicObject("reviewgroup"));
                }, HashMap::putAll);
        // Long.parseLong throws if the option is absent or not numeric, so the caller must always
        // set "reviewactivity".
        String activityIdStr = this.getOption().getVariableValue("reviewactivity");
        // 盘点活动id
        long activityId = Long.parseLong(activityIdStr);
        // Ids of objects already joined to this activity. An id in this set counts as joined even
        // when no group was found for it.
        DynamicObject[] reviewObjArr = objectService.listJoinedReviewObjects(activityId);
        Set<Long> joinedReviewObjs = Arrays.stream(reviewObjArr).map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 校验盘点活动合法性
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        boolean reviewActivityIng = activityService.getReviewActivityIng(reviewActivity);

        //查询人员范围下的盘点对象
        List<Long> orgIds = activityAppService.getActivityAdminorgIds(reviewActivity);
        // Scope matching is done by talent file id. The candidate files are the ones that match
        // the activity's perscopefilter_tag within its admin org ids.
        DynamicObject[] talentFilesByPersonScope = activityAppService.listActivityTalentFilesByPersonScope(reviewActivity.getString("perscopefilter_tag"), orgIds);
        Set<Long> personScopeTalentFileIds = Arrays.stream(talentFilesByPersonScope).map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // An employee can be added several times here, once per failed check. The later removeAll
        // drops every occurrence, so duplicates do no harm.
        List<Long> haveBusinessPersonList = Lists.newArrayList();
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            DynamicObject dataEntity = extendedData.getDataEntity();
            String empName = dataEntity.getString("employee.name");
            long objId = dataEntity.getLong("id");

            // 已加入盘点组
            DynamicObject joinedGroup = reviewObjectMap.get(objId);
            // Either condition marks the object as already joined, and the message names the
            // employee and the group, left blank when no group was found.
            if (joinedReviewObjs.contains(objId) || joinedGroup != null) {
                String groupName = joinedGroup == null ? "" : joinedGroup.getString("name");
                String errorMsgFormat = String.format(ResManager.loadKDString("“%1$s”已加入“%2$s”盘点组。", "ReviewObjectJoinValidator_0", "tdc-oatr-opplugin"), empName, groupName);
                this.addErrorMessage(extendedData, errorMsgFormat);
                haveBusinessPersonList.add(dataEntity.getLong("employee_id"));
            }

            // 检查档案状态是否异常
            if (!StringUtils.equals(dataEntity.getString("talentfile.datastatus"), "1")) {
                // The scope check below runs only when datastatus is "1". A changed talent file
                // therefore gets only this message, never the scope message as well.
                String errorMsgTemplate = ResManager.loadKDString("{0}的人事事务发生变化，请至【盘点人员范围配置】中点击“获取范围下人员”，更新人员信息。", "ReviewObjectJoinValidator_1", "tdc-oatr-opplugin");
                String errorMsgFormat = MessageFormat.format(errorMsgTemplate, empName);
                this.addErrorMessage(extendedData, errorMsgFormat);
                haveBusinessPersonList.add(dataEntity.getLong("employee_id"));
            } else {
                // 是否满足盘点人员范围规则
                if (!personScopeTalentFileIds.contains(dataEntity.getLong("talentfile.id"))) {
                    // Example: a talent file with id 300 that is missing from
                    // personScopeTalentFileIds gets this message, and its employee id is recorded.
                    this.addErrorMessage(extendedData, String.format(ResManager.loadKDString("%s不符合该盘点活动的人员范围规则。", "ReviewObjectJoinValidator_2", "tdc-oatr-opplugin"), empName));
                    haveBusinessPersonList.add(dataEntity.getLong("employee_id"));
                }
            }

            // The activity state is evaluated once but reported on every entity, so each row
            // carries its own message.
            if (!reviewActivityIng) {
                this.addErrorMessage(extendedData, ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能添加盘点对象。", "ReviewObjectJoinValidator_3", "tdc-oatr-opplugin"));
                haveBusinessPersonList.add(dataEntity.getLong("employee_id"));
            }
        }

        // 许可校验
        certValidate(this.getDataEntities(), haveBusinessPersonList);
    }

    /**
     * @Description 校验加入的盘点对象人员的产品许可
     * @Param extendedDataEntities: 加入的盘点对象
     * @Param haveBusinessPersonList: 存在业务错误的人员
     * @return void
     **/
    private void certValidate(ExtendedDataEntity[] extendedDataEntities, List<Long> haveBusinessPersonList) {
        // With no entities there is nothing to license, and the helper is never called.
        if (null == extendedDataEntities || extendedDataEntities.length == 0) {
            return;
        }
        List<Long> empIdList = Arrays.stream(extendedDataEntities).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("employee_id")).collect(Collectors.toList());

        // 排除已经报错的人员，不需要再增加许可的提示信息
        empIdList.removeAll(haveBusinessPersonList);
        // Example: entities for employees 11, 12 and 13, with 12 flagged earlier, send [11, 13].
        // If every employee was flagged, no licence call is made.
        if (CollectionUtils.isEmpty(empIdList)) {
            return;
        }
        // The product code and the bill number are passed unchanged to the licence helper, which
        // returns a map with a STATE entry.
        String reviewProductCode = "32J2T2KEXE6T";
        String reviewObjectBillNumber = "oatr_reviewobject";
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCertByEmployeeIds(reviewProductCode, reviewObjectBillNumber, empIdList);

        // Only NORMAL, FORBID and FAIL are handled. Any other STATE value adds no error.
        Object state = certResultMap.get("STATE");
        if ("NORMAL".equals(state)) {
            return;
        } else if ("FORBID".equals(state)) {
            // Round-tripping DATA through JSON turns whatever it holds into a plain Map so that
            // its message can be read. A missing message becomes an empty string.
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("DATA")), Map.class);
            String message = dataMap.get("message") == null ? "" : dataMap.get("message").toString();
            // Maps each employee id to its entity and keeps the first when two entities share an
            // employee. Under FORBID, every unflagged employee gets the same fatal message.
            Map<Long, ExtendedDataEntity> employeeMappingMap = Arrays.stream(extendedDataEntities).collect(Collectors.toMap(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("employee_id"), extendedDataEntity -> extendedDataEntity, (v1, v2) -> v1));
            empIdList.forEach(empId -> {
                ExtendedDataEntity extendedDataEntity = employeeMappingMap.get(empId);
                this.addFatalErrorMessage(extendedDataEntity, message);
            });
        } else if ("FAIL".equals(state)) {
            Map<Long, ExtendedDataEntity> employeeMappingMap = Arrays.stream(extendedDataEntities).collect(Collectors.toMap(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("employee_id"), extendedDataEntity -> extendedDataEntity, (v1, v2) -> v1));
            // Under FAIL, the ids listed under NEXISTID and EXCEPTID are merged. Only those ids
            // get a fatal message, and it names the employee.
            List<Object> nExistIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
            List<Object> exceptIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
            List<Object> allFailList = Lists.newArrayList();
            if (!CollectionUtils.isEmpty(nExistIdList)) {
                allFailList.addAll(nExistIdList);
            }
            if (!CollectionUtils.isEmpty(exceptIdList)) {
                allFailList.addAll(exceptIdList);
            }
            if (!CollectionUtils.isEmpty(allFailList)) {
                allFailList.forEach(failId -> {
                    // Ids that do not deserialize as Long are skipped, because the map keys are
                    // Long and an Integer key would never match.
                    if (!(failId instanceof Long)) {
                        return;
                    }
                    ExtendedDataEntity extendedDataEntity = employeeMappingMap.get(failId);
                    // An entity whose employee reference is empty is skipped, because the message
                    // needs the employee name to fill {0}.
                    DynamicObject employee = extendedDataEntity.getDataEntity().getDynamicObject("employee");
                    if (null == employee) {
                        return;
                    }
                    this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。", "ReviewObjectJoinValidator_4", "tdc-oatr-opplugin", employee.getString("name")));
                });
            }
        }
    }
}
