/*
 * Sends one localized message per calibration session to its participants through the message
 * center. Title and body come from resource keys in this project, and the body is filled with the
 * session name, formatted start and end, location and organizer names.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;

/**
 * 校准会通知消息服务
 */
public class CalibrateSessionNoticeMsgService {

    private static final String PROJECT = "tdc-oatr-business";

    /**
     * 通知每个校准会的参会人员：校准会名称、时间、地点与组织者
     */
    public void sendNotice(DynamicObject[] sessions) {
        if (sessions == null) {
            return;
        }
        String title = ResManager.loadKDString("校准会通知", "CalibrateSessionNoticeMsgService_0", PROJECT);
        for (DynamicObject session : sessions) {
            // Rows with user id 0 are dropped and repeats removed; a session left with nobody gets
            // no message.
            List<Long> participantIds = session.getDynamicObjectCollection("participants").stream()
                    .map(row -> row.getLong("fbasedataid_id")).filter(id -> id != 0L).distinct()
                    .collect(Collectors.toList());
            if (participantIds.isEmpty()) {
                continue;
            }
            // Organizer names are joined with 、, e.g. organizers A and B become A、B; no organizers
            // gives an empty string.
            String organizers = session.getDynamicObjectCollection("organizers").stream()
                    .map(row -> row.getString("fbasedataid.name")).collect(Collectors.joining("、"));
            String content = ResManager.loadKDString("请参加校准会“{0}”，时间：{1} 至 {2}，地点：{3}，组织者：{4}。",
                    "CalibrateSessionNoticeMsgService_1", PROJECT, session.getString("name"),
                    dateText(session, "startdate"), dateText(session, "enddate"),
                    nullToEmpty(session.getString("location")), organizers);
            MessageCenterServiceHelper.sendMessage(participantIds, title, content);
        }
    }

    private static String dateText(DynamicObject session, String field) {
        Object value = session.get(field);
        // Values that are absent or already held as text pass through, with null becoming an empty
        // string; only other values are formatted.
        if (value == null || value instanceof String) {
            return nullToEmpty((String) value);
        }
        // A new formatter per call, since SimpleDateFormat is not thread-safe; output has minute
        // precision, year first.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(session.getDate(field));
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
