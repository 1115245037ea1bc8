/*
 * Exercises the calibration session operations save, removeparticipants, delete, notice and
 * onlinecalibrate, and the online calibration row operations begincalibrate and finishcalibrate,
 * through the OpTestSupport harness. Each test starts from an activity in status "B" with one
 * talent map, two users, and review objects Ann and Bob whose before positions are "1,2" and
 * "2,1". The session helper fills organizer and participants and takes overrides. The row helper
 * links a session to a review object with before position "1,1". Outcomes are read back through
 * rowsOf and status.
 */
package kd.tdc.oatr.opplugin.activity.calibrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.OpTestSupport;

class CalibrationOpTest extends OpTestSupport {

    /**
     * Score axis cut at 50, with an open top up to 100. Both axes of the activity's map use it.
     */
    private static final String AXIS = "{\"valueType\":{\"type\":\"score\"},\"divideScale\":{\"values\":[\"50\",\"\"],\"max\":\"100\"}}";

    private long activity;
    private String mapId;
    private long ann;
    private long bob;

    @BeforeEach
    void activity() {
        put("bos_user", "id", 1L, "name", "Lead");
        put("bos_user", "id", 2L, "name", "Other");
        activity = activity("B");
        // Generated id of the activity's only talent map entry. Objects, sessions and rows all use
        // it as the map key.
        mapId = load("oatr_reviewactivity", activity).getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        ann = object("B", "Ann", "1,2");
        bob = object("B", "Bob", "2,1");
    }

    private long activity(String status) {
        return put("oatr_reviewactivity", "activitystatus", status, "talentmapentry",
                List.of(map("talentmapconfig_tag", "{\"xAxisInfo\":" + AXIS + ",\"yAxisInfo\":" + AXIS + "}")));
    }

    /**
     * Creates an employee with the given name, plus a review object whose before position on the
     * map is before, written as "x,y".
     */
    private long object(String status, String name, String before) {
        return put("oatr_reviewobject", "reviewactivity", activity, "reviewstatus", status,
                "employee", put("hrpi_employee", "name", name),
                "entryentity_mapbefore", List.of(map("mapbeforekey", mapId, "mapbeforevalue", before)));
    }

    /**
     * Status, organizer and participants 1 and 2 are defaults. The pairs in more are put
     * afterwards, so they replace these, for example with another talentmap or empty participants.
     */
    private long session(String status, long organizer, Object... more) {
        Map<String, Object> session = map("name", "S", "reviewactivity", activity, "calibratestatus", status,
                "talentmap", mapId, "organizers", List.of(organizer), "participants", List.of(1L, 2L));
        session.putAll(map(more));
        return STORE.put("oatr_calibratesession", session);
    }

    /**
     * Every row starts with before "1,1". result is the calibrated position, and it is empty when
     * not yet calibrated.
     */
    private long row(long session, long object, String result) {
        return put("oatr_onlinecalibration", "reviewactivity", activity, "calibratesession", session, "reviewobject", object,
                "employee", load("oatr_reviewobject", object).getLong("employee_id"), "talentmap", mapId,
                "calibratebefore", "1,1", "calibrateresult", result);
    }

    /**
     * Maps review object id to before position for every row of one session.
     */
    private static Map<Long, String> rowsOf(long session) {
        Map<Long, String> rows = new TreeMap<>();
        STORE.load("oatr_onlinecalibration", new QFilter[]{new QFilter("calibratesession", "=", session)})
                .forEach(row -> rows.put(row.getLong("reviewobject_id"), row.getString("calibratebefore")));
        return rows;
    }

    private static String status(String entity, long id) {
        // Names ending in "object" use reviewstatus. All others, oatr_onlinecalibration included,
        // use calibratestatus.
        return load(entity, id).getString(entity.endsWith("object") ? "reviewstatus" : "calibratestatus");
    }

    @Test
    void saveSyncsCalibrationRowsAndPersonCount() {
        long session = session("A", 1L);
        // left (Cid) has a row in the session but is not in reviewObjIds, so the save removes that
        // row.
        long left = object("B", "Cid", "3,3");
        row(session, left, "");
        // kept points at a stale map "44" and carries a result. The save should reset its map to
        // mapId and clear the result.
        long kept = put("oatr_onlinecalibration", "reviewactivity", activity, "calibratesession", session, "reviewobject", ann,
                "talentmap", "44", "calibratebefore", "1,1", "calibrateresult", "3,3");
        // A second session with a row for ann shows that the sync changes only the saved session.
        long other = session("A", 1L);
        row(other, ann, "");

        OperationResult result = run("oatr_calibratesession", "save", ids(session), "reviewObjIds", "[" + ann + "," + bob + "]",
                "activityId", String.valueOf(activity), "talentmap", mapId);

        assertEquals(List.of(session), result.getSuccessPkIds());
        // Each row now holds its object's own before position (ann "1,2", bob "2,1"), replacing
        // the row default "1,1".
        assertEquals(Map.of(ann, "1,2", bob, "2,1"), rowsOf(session));
        assertEquals(mapId, load("oatr_onlinecalibration", kept).getString("talentmap"));
        assertNull(load("oatr_onlinecalibration", kept).get("calibrateresult"));
        assertEquals(1, rowsOf(other).size());
        // The person count equals the two objects passed in reviewObjIds.
        assertEquals(2, load("oatr_calibratesession", session).getInt("calibratepersonnum"));
    }

    @Test
    void saveOfNewSessionCreatesItsRows() {
        DynamicObject session = new DynamicObject(STORE.type("oatr_calibratesession"));
        session.set("reviewactivity", activity);
        session.set("talentmap", mapId);

        OperationResult result = run("oatr_calibratesession", "save", new DynamicObject[]{session},
                "reviewObjIds", "[" + ann + "]", "activityId", String.valueOf(activity), "talentmap", mapId);

        assertEquals(Map.of(ann, "1,2"), rowsOf((Long) result.getSuccessPkIds().get(0)));
    }

    @Test
    void saveRefusesEndedSessionAndSessionOfEndedActivity() {
        // ended has status "C". Replacing activity with one in status "C" makes the next session
        // belong to an ended activity.
        long ended = session("C", 1L);
        activity = activity("C");
        long ofEndedActivity = session("A", 1L);

        OperationResult result = run("oatr_calibratesession", "save", ids(ended, ofEndedActivity), "reviewObjIds", "[]",
                "activityId", String.valueOf(activity), "opName", "save");

        assertTrue(result.getSuccessPkIds().isEmpty());
        // Each refused session gives one message.
        assertEquals(2, result.getMessages().size());
    }

    @Test
    void removeParticipantsOnlyByOrganizerWhenCollaborating() {
        DynamicObject mine = load("oatr_calibratesession", session("A", 1L));
        DynamicObject others = load("oatr_calibratesession", session("A", 2L));
        // Both sessions drop their second participant. With collaboration_flag set, only the
        // session organised by user 1 is saved, so the other keeps two participants.
        mine.getDynamicObjectCollection("participants").remove(1);
        others.getDynamicObjectCollection("participants").remove(1);

        OperationResult result = run("oatr_calibratesession", "removeparticipants", new DynamicObject[]{mine, others},
                "collaboration_flag", "1", "opName", "remove");

        assertEquals(List.of(mine.getLong("id")), result.getSuccessPkIds());
        assertEquals(1, load("oatr_calibratesession", mine.getLong("id")).getDynamicObjectCollection("participants").size());
        assertEquals(2, load("oatr_calibratesession", others.getLong("id")).getDynamicObjectCollection("participants").size());
    }

    @Test
    void deleteOnlyWaitingSessionsOfTheOrganizer() {
        long waiting = session("A", 1L);
        long going = session("B", 1L);
        long others = session("A", 2L);

        // Under collaboration_flag, only waiting (status "A", organizer 1) is deleted. going is in
        // status "B", and others has organizer 2.
        OperationResult result = run("oatr_calibratesession", "delete", ids(waiting, going, others), "collaboration_flag", "1");

        assertEquals(List.of(waiting), result.getSuccessPkIds());
        assertNull(load("oatr_calibratesession", waiting));
        assertNotNull(load("oatr_calibratesession", going));
        // Without collaboration_flag, the session of organizer 2 can be deleted.
        assertEquals(1, run("oatr_calibratesession", "delete", ids(others)).getSuccessPkIds().size());
    }

    @Test
    void noticeMessagesParticipantsAndRefusesSessionWithout() {
        // The overrides set name, location and start date. The notice text must contain each of
        // them and the organizer's name, Lead.
        long session = session("A", 1L, "name", "Q3 review", "location", "Room 5", "startdate", "2024-07-01 09:00");
        long empty = session("A", 1L, "participants", List.of());

        OperationResult result = run("oatr_calibratesession", "notice", ids(session, empty));

        assertEquals(List.of(session), result.getSuccessPkIds());
        List<DynamicObject> messages = STORE.load("msg_message", null);
        assertEquals(1, messages.size());
        // Only one message is sent, to both participants. empty has no participants, so it is
        // refused and sends nothing.
        assertEquals("[1, 2]", messages.get(0).getString("receivers"));
        String content = messages.get(0).getString("content");
        assertTrue(content.contains("Q3 review") && content.contains("Room 5") && content.contains("2024-07-01 09:00")
                && content.contains("Lead"), content);
    }

    @Test
    void onlineCalibrateNeedsTheMapOnTheActivityAndTheOrganizer() {
        long fine = session("A", 1L);
        // The map "999" is not an entry of the activity, and others is organised by user 2. Both
        // are refused.
        long mapGone = session("A", 1L, "talentmap", "999");
        long others = session("A", 2L);

        OperationResult result = run("oatr_calibratesession", "onlinecalibrate", ids(fine, mapGone, others), "collaboration_flag", "1");

        assertEquals(List.of(fine), result.getSuccessPkIds());
    }

    @Test
    void beginStartsRowsFromBeforePositionAndTheSession() {
        long session = session("A", 1L);
        long fresh = row(session, ann, "");
        long moved = row(session, bob, "3,3");
        // Its row is made only after the run, to show that begin refuses a row whose session map
        // is missing from the activity.
        long mapGone = session("A", 1L, "talentmap", "999");

        OperationResult result = run("oatr_onlinecalibration", "begincalibrate", ids(fresh, moved));

        assertEquals(List.of(fresh, moved), result.getSuccessPkIds());
        // An empty result starts from the row's before position "1,1". An existing result such as
        // "3,3" is kept.
        assertEquals("1,1", load("oatr_onlinecalibration", fresh).getString("calibrateresult"));
        assertEquals("3,3", load("oatr_onlinecalibration", moved).getString("calibrateresult"));
        assertEquals("B", status("oatr_onlinecalibration", fresh));
        // Beginning a row moves both the row and its session to status "B".
        assertEquals("B", status("oatr_calibratesession", session));
        assertTrue(run("oatr_onlinecalibration", "begincalibrate", ids(row(mapGone, ann, ""))).getSuccessPkIds().isEmpty());
    }

    @Test
    void finishPutsResultsOnGoingObjectsAndEndsSessionsWithAllRowsFinished() {
        long session = session("B", 1L);
        // stopped is a review object in status "E".
        long stopped = object("E", "Cid", "1,1");
        long annRow = row(session, ann, "3,3");
        long stoppedRow = row(session, stopped, "2,2");
        long unfinished = session("B", 1L);
        long bobRow = row(unfinished, bob, "2,2");
        // Dan's row has no result and stays outside the run, so unfinished keeps one unfinished
        // row.
        row(unfinished, object("B", "Dan", "1,1"), "");

        OperationResult result = run("oatr_onlinecalibration", "finishcalibrate", ids(annRow, stoppedRow, bobRow));

        // The bill numbers are the employees' names for the three rows, sorted so their order does
        // not matter.
        assertEquals(List.of("Ann", "Bob", "Cid"), result.getBillNos().values().stream().sorted().toList());
        // All of session's rows are finished, so it ends with "C". unfinished keeps "B" because
        // Dan's row remains.
        assertEquals("C", status("oatr_calibratesession", session));
        assertEquals("B", status("oatr_calibratesession", unfinished));
        DynamicObject annObj = load("oatr_reviewobject", ann);
        assertEquals("C", annObj.getString("reviewstatus"));
        // Ann, in status "B", moves to "C" and gets a map entry holding her calibrated result
        // "3,3" under mapId.
        assertEquals(mapId, annObj.getDynamicObjectCollection("entryentity_map").get(0).getString("mapkey"));
        assertEquals("3,3", annObj.getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"));
        // The object in status "E" keeps its status and gets no map entry, even though its row was
        // in the run.
        assertEquals("E", status("oatr_reviewobject", stopped));
        assertTrue(load("oatr_reviewobject", stopped).getDynamicObjectCollection("entryentity_map").isEmpty());
        assertEquals("C", status("oatr_onlinecalibration", annRow));
    }
}
