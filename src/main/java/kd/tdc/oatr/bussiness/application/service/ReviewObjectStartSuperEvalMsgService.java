/*
 * Sends message-center notices about super evaluation to the evaluator of each review object: a
 * start notice, a reminder and a notice to a newly assigned evaluator. Each public method loads
 * its localized title once, then hands sendMsg a function that builds one object's body from its
 * employee name and activity name. sendMsg walks the array and sends each object its own
 * single-recipient message, so n objects with evaluators mean n separate sends.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.Collections;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;

/**
 * 上级评估消息服务
 */
public class ReviewObjectStartSuperEvalMsgService {

    private static final String PROJECT = "tdc-oatr-business";

    /**
     * 通知评估人开始上级评估
     */
    public void sendStartSuperEvalMsg(DynamicObject[] reviewObjs) {
        String title = ResManager.loadKDString("盘点评估通知", "ReviewObjectStartSuperEvalMsgService_0", PROJECT);
        // The body is built per object inside the lambda, so placeholders {0} and {1} take that
        // object's employee name and activity name, while the title is shared by every message of
        // one call.
        sendMsg(reviewObjs, title, obj -> ResManager.loadKDString("请对“{0}”进行盘点评估（盘点活动：{1}）。",
                "ReviewObjectStartSuperEvalMsgService_1", PROJECT, empName(obj), activityName(obj)));
    }

    /**
     * 催促评估人完成上级评估
     */
    public void sendUrgeEvalMsg(DynamicObject[] reviewObjs) {
        String title = ResManager.loadKDString("盘点评估催办", "ReviewObjectStartSuperEvalMsgService_2", PROJECT);
        sendMsg(reviewObjs, title, obj -> ResManager.loadKDString("“{0}”的盘点评估尚未完成，请尽快评估（盘点活动：{1}）。",
                "ReviewObjectStartSuperEvalMsgService_3", PROJECT, empName(obj), activityName(obj)));
    }

    /**
     * 通知变更后的评估人
     */
    public void sendChangeEvaluatorMsg(DynamicObject[] reviewObjs) {
        String title = ResManager.loadKDString("盘点评估人变更", "ReviewObjectStartSuperEvalMsgService_4", PROJECT);
        sendMsg(reviewObjs, title, obj -> ResManager.loadKDString("你已被指定为“{0}”的评估人，请进行盘点评估（盘点活动：{1}）。",
                "ReviewObjectStartSuperEvalMsgService_5", PROJECT, empName(obj), activityName(obj)));
    }

    private static String empName(DynamicObject reviewObj) {
        return reviewObj.getString("employee.name");
    }

    private static String activityName(DynamicObject reviewObj) {
        return reviewObj.getString("reviewactivity.name");
    }

    /**
     * 逐个盘点对象发给其评估人的用户，未维护评估人或评估人无用户的跳过
     */
    private static void sendMsg(DynamicObject[] reviewObjs, String title, Function<DynamicObject, String> content) {
        if (reviewObjs == null) {
            return;
        }
        for (DynamicObject reviewObj : reviewObjs) {
            // A zero id means no evaluator is set or the evaluator has no user; such objects are
            // skipped without any report to the caller.
            long superEvalUserId = reviewObj.getLong("superevalemp.user_id");
            if (superEvalUserId != 0L) {
                MessageCenterServiceHelper.sendMessage(Collections.singletonList(superEvalUserId), title, content.apply(reviewObj));
            }
        }
    }
}
