package kd.tdc.oatr.bussiness.application.service;

import java.util.List;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点活动应用服务
 */
public class ReviewActivityApplicationService {

    public void saveReviewActivity(DynamicObject activity, OperateOption option) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void updateReviewObjMapBeforePos(DynamicObject activity) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void sendMsgNotifyCollaborator(DynamicObject[] groups) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void sendMsgNotifyCollaborator(DynamicObject[] groups, DynamicObject[] before) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void syncReviewResult(List<Long> activityIds) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void updateReviewObjReviewResult(List<Long> activityIds) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void syncRecommendInfoToPool(List<Long> activityIds) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void syncEchelonFromToEchelonAndHandleResult(List<Long> activityIds) {
        throw new UnsupportedOperationException("issue 3");
    }

    public void recordCollaborationBusinessData(long activityId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean activityConfigPersonScope(String filterJson) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void updateReviewPersonNumber(long activityId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void reviewObjectChangeJoined(List<DynamicObject> reviewObjs, long groupId, String activityStatus, long activityId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public List<Long> getActivityAdminorgIds(DynamicObject activity) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public List<DynamicObject> generatorNotJoinedReviewObject(DynamicObject[] talentFiles, long activityId) {
        throw new UnsupportedOperationException("issue 6");
    }
}
