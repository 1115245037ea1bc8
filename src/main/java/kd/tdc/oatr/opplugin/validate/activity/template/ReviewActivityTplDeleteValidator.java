/*
 * Prevents deleting a review activity template while an activity the current user collaborates on
 * still references it. For each template it looks up review groups where the user is a
 * collaborator with colstatus "1" and gathers their review activity ids. It then checks whether
 * any "oatr_colreviewactivity" record with one of those ids uses this template. A match adds an
 * Error-level message rather than a fatal one.
 */
package kd.tdc.oatr.opplugin.validate.activity.template;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 模板删除校验
 */
public class ReviewActivityTplDeleteValidator extends HRDataBaseValidator {


    /**
     * Static helpers bound to entity names and shared by all instances of this validator.
     */
    private static final HRBaseServiceHelper  REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper COL_REVIEW_ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_colreviewactivity");

    @Override
    public void validate() {
        super.validate();
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // “我协作的盘点活动” 是否有引用
            final QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            final QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            final DynamicObject[] reviewGroups = REVIEW_GROUP_HELPER
                    .query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});
            // 如果查询不到协作组 就不校验了
            if (reviewGroups.length == 0) {
                return;
            }
            // Collecting into a set removes duplicate activity ids when several groups point at
            // the same activity.
            final QFilter reviewActivityIdQFilter = new QFilter("id", "in", Arrays.stream(reviewGroups)
                    .map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet()));
            // Narrows the existence check to activities using this particular template's id.
            final QFilter tplQFilter = new QFilter("activitytemplate", "=", dataEntity.getLong("id"));
            // 匹配数据 报错
            if (COL_REVIEW_ACTIVITY_REPOSITORY.isExists(new QFilter[]{reviewActivityIdQFilter,
                    tplQFilter})) {
                String errorMsg = ResManager.loadKDString("“我协作的盘点活动”的字段“盘点活动模板”引用了此数据，不能被删除。",
                        "ReviewActivityTplDeleteValidator_0", "tdc-oatr-opplugin");
                this.addMessage(extendedDataEntity, errorMsg, ErrorLevel.Error);
            }
        });
    }
}
