/*
 * Tests the review object operations: save, joining a group, changing group, collaboration
 * permission checks, changing the evaluator, deleting, stopping, starting superior evaluation and
 * urging. Static helpers create activities, groups with collaborator users, employees, review
 * objects, calibration sessions and calibration rows. texts() flattens one object's messages from
 * an OperationResult into "level:text" joined by "|", and messages() loads every stored
 * msg_message so tests can count notifications and read their receivers and content.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tdc.oatr.OpTestSupport;

class ReviewObjectOpTest extends OpTestSupport {

    private static final String OBJ = "oatr_reviewobject";

    private static long activity(String status, String scopeFilter, Object... scopeOrgs) {
        // The name "Act " + status is what later appears in message content, for example "Act B".
        return put("oatr_reviewactivity", "name", "Act " + status, "activitystatus", status,
                "perscopefilter_tag", scopeFilter, "perscopeorg", List.of(scopeOrgs));
    }

    private static long group(long activity, long... users) {
        // Each user becomes a collaborator row with colstatus "1"; the collaboration test relies
        // on these rows.
        return put("oatr_reviewgroup", "name", "G", "reviewactivity", activity, "entryentity",
                Arrays.stream(users).mapToObj(u -> map("collaborator", u, "colstatus", "1")).toList());
    }

    private static long emp(String name) {
        return put("hrpi_employee", "name", name, "empstatus", "1");
    }

    /** An evaluator employee whose user is the given one. */
    private static long evaluator(String name, long user) {
        return put("hrpi_employee", "name", name, "empstatus", "1", "user", user);
    }

    /** A review object of a new employee; group 0 = none. */
    private static long obj(long activity, long group, String status, Object... more) {
        // Each call creates a new employee named "Emp" + status. This is why an object in status
        // "B" is named "EmpB" in messages.
        Object[] values = {"name", "O", "employee", emp("Emp" + status), "reviewactivity", activity,
                "reviewgroup", group, "reviewstatus", status};
        // Extra name/value pairs from more are appended after the fixed ones.
        Object[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return put(OBJ, all);
    }

    private static long session(long activity, String status, int personNum) {
        return put("oatr_calibratesession", "reviewactivity", activity, "calibratestatus", status,
                "calibratepersonnum", personNum);
    }

    private static long calibration(long activity, long session, long object) {
        return put("oatr_onlinecalibration", "reviewactivity", activity, "calibratesession", session, "reviewobject", object);
    }

    private static String texts(OperationResult result, long pk) {
        // Keeps messages whose pkValue equals the boxed long, so a key of any other numeric type
        // does not match. Returns "" when the object has no messages.
        return result.getMessages().stream().filter(m -> Long.valueOf(pk).equals(m.pkValue()))
                .map(m -> m.level() + ":" + m.text()).collect(Collectors.joining("|"));
    }

    private static List<DynamicObject> messages() {
        // A null filter loads every stored message.
        return STORE.load("msg_message", null);
    }

    private static String field(long obj, String name) {
        return load(OBJ, obj).getString(name);
    }

    @Test
    void newSavesObjects() {
        // The object has no id before the save; the id read afterwards is the one the save
        // assigned.
        DynamicObject obj = new DynamicObject(STORE.type(OBJ));
        obj.set("name", "New");

        OperationResult result = run(OBJ, "save", new DynamicObject[]{obj});

        assertTrue(result.isSuccess());
        assertEquals("New", field(obj.getLong("id"), "name"));
    }

    @Test
    void joinShowsBusinessChecksThenLicenceRefusal() {
        long inScope = put("bos_adminorg", "name", "In");
        long outScope = put("bos_adminorg", "name", "Out");
        long act = activity("B", null, inScope);
        long g = group(act);
        long joined = obj(act, g, "B", "talentfile", put("tdcs_talentfile", "adminorg", inScope, "datastatus", "1"));
        long changed = obj(act, 0, "G", "talentfile", put("tdcs_talentfile", "adminorg", inScope, "datastatus", "2"));
        long outside = obj(act, 0, "G", "talentfile", put("tdcs_talentfile", "adminorg", outScope, "datastatus", "1"));
        long fine = obj(act, 0, "G", "talentfile", put("tdcs_talentfile", "adminorg", inScope, "datastatus", "1"));

        OperationResult result = run(OBJ, "donothing_joinreviewobj", ids(joined, changed, outside, fine),
                "reviewgroup", String.valueOf(g), "reviewactivity", String.valueOf(act));

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(texts(result, joined).startsWith("Error:“EmpB”已加入“G”"));
        assertTrue(texts(result, changed).startsWith("Error:EmpG的人事事务发生变化"));
        assertTrue(texts(result, outside).startsWith("Error:EmpG不符合"));
        assertEquals("FatalError:No product licence is available for oatr_reviewobject.", texts(result, fine));

        long ended = activity("C", null, inScope);
        result = run(OBJ, "donothing_joinreviewobj", ids(fine),
                "reviewgroup", String.valueOf(g), "reviewactivity", String.valueOf(ended));

        assertEquals("Error:盘点活动状态为“进行中、待启动”，才能添加盘点对象。", texts(result, fine));
        assertEquals(0L, load(OBJ, fine).getLong("reviewgroup_id"));
    }

    @Test
    void changeGroupMovesObjectsAndRecountsGroups() {
        long act = activity("B", null);
        long from = group(act);
        long to = group(act);
        long moved = obj(act, from, "B");
        long already = obj(act, to, "B");
        long gone = obj(act, 0, "G");

        OperationResult result = run(OBJ, "donothing_changegroup", ids(moved, already, gone),
                "after_reviewgroup", String.valueOf(to), "reviewactivity", String.valueOf(act));

        assertEquals(List.of(moved), result.getSuccessPkIds());
        assertEquals(to, load(OBJ, moved).getLong("reviewgroup_id"));
        assertTrue(texts(result, already).contains("已加入"));
        assertTrue(texts(result, gone).contains("数据已不存在"));
        assertEquals(0, load("oatr_reviewgroup", from).getInt("reviewobjnum"));
        assertEquals(2, load("oatr_reviewgroup", to).getInt("reviewobjnum"));
    }

    @Test
    void collaborationFlagNeedsCurrentUserInSourceAndTargetGroups() {
        long act = activity("B", null);
        long mine = group(act, 1L);
        long other = group(act, 2L);
        long mineToo = group(act, 1L, 3L);
        long inMine = obj(act, mine, "B");
        long inOther = obj(act, other, "B");
        // Holds the two parameter pairs; passing only flag[2] and flag[3] sends the activity
        // without the collaboration flag.
        String[] flag = {"collaboration_flag", "1", "reviewactivity", String.valueOf(act)};

        OperationResult result = run(OBJ, "donothing_changegroup", ids(inMine, inOther),
                "after_reviewgroup", String.valueOf(mineToo), flag[0], flag[1], flag[2], flag[3]);
        assertEquals(List.of(inMine), result.getSuccessPkIds());
        assertTrue(texts(result, inOther).contains("你的权限已发生变更"));

        result = run(OBJ, "donothing_changegroup", ids(inMine), "after_reviewgroup", String.valueOf(other),
                flag[0], flag[1], flag[2], flag[3]);
        assertTrue(texts(result, inMine).contains("你的权限已发生变更"));
        result = run(OBJ, "donothing_changegroup", ids(inMine), "after_reviewgroup", String.valueOf(other),
                flag[2], flag[3]);
        assertEquals(List.of(inMine), result.getSuccessPkIds());

        long notIn = obj(act, 0, "G");
        result = run(OBJ, "donothing_joinreviewobj", ids(notIn), "reviewgroup", String.valueOf(other),
                flag[0], flag[1], flag[2], flag[3]);
        assertTrue(texts(result, notIn).startsWith("Error:你的权限已发生变更"));
        // The permission error is the only message for this join.
        assertEquals(1, result.getMessages().size());
    }

    @Test
    void changeEvaluatorSetsEvaluatorsAndMessagesEvaluatingOnes() {
        long act = activity("B", null);
        long g = group(act);
        long evaluating = obj(act, g, "B", "superevalstatus", "B");
        long waiting = obj(act, g, "B", "superevalstatus", "A");
        long evaluated = obj(act, g, "B", "superevalstatus", "C");
        long e1 = evaluator("E1", 11);
        long e2 = evaluator("E2", 12);
        // Builds a JSON object that maps each object id, as a string key, to an evaluator employee
        // id.
        String popData = "{\"" + evaluating + "\":" + e1 + ",\"" + waiting + "\":" + e2 + ",\"" + evaluated + "\":" + e1 + "}";

        OperationResult result = run(OBJ, "changeevaluator", ids(evaluating, waiting, evaluated),
                "op_pop_data", popData, "reviewactivity", String.valueOf(act));

        assertEquals(List.of(evaluating, waiting), result.getSuccessPkIds());
        assertEquals(e1, load(OBJ, evaluating).getLong("superevalemp_id"));
        assertEquals(e2, load(OBJ, waiting).getLong("superevalemp_id"));
        assertEquals(0L, load(OBJ, evaluated).getLong("superevalemp_id"));
        assertEquals(1, messages().size());
        assertEquals(List.of(11L), messages().get(0).get("receivers"));
        assertTrue(messages().get(0).getString("content").contains("“EmpB”的评估人，请进行盘点评估（盘点活动：Act B）"));
    }

    @Test
    void deleteRemovesObjectsAndOpenCalibrationRows() {
        long act = activity("B", null);
        long g = group(act);
        long removed = obj(act, g, "B");
        long calibrated = obj(act, g, "B");
        long kept = obj(act, g, "B");
        long open = session(act, "B", 2);
        long ended = session(act, "C", 1);
        calibration(act, open, removed);
        calibration(act, open, kept);
        calibration(act, ended, calibrated);

        OperationResult result = run(OBJ, "delete", ids(removed, calibrated));

        assertEquals(List.of(removed), result.getSuccessPkIds());
        assertTrue(texts(result, calibrated).contains("人员已存在校准数据"));
        assertNull(load(OBJ, removed));
        assertEquals(1, load("oatr_calibratesession", open).getInt("calibratepersonnum"));
        assertEquals(2, load("oatr_reviewgroup", g).getInt("reviewobjnum"));
        assertEquals(2, load("oatr_reviewactivity", act).getInt("reviewpersonnum"));
    }

    @Test
    void deleteResetsObjectsToNotJoinedWhenActivityHasPersonScope() {
        long act = activity("A", "{\"datastatus\":\"1\"}");
        long g = group(act);
        long obj = obj(act, g, "A", "superevalstatus", "A",
                "entryentity_mapbefore", List.of(map("mapbeforekey", "1", "mapbeforevalue", "1,1")));

        OperationResult result = run(OBJ, "delete", ids(obj));

        assertEquals(List.of(obj), result.getSuccessPkIds());
        DynamicObject reset = load(OBJ, obj);
        assertNotNull(reset);
        assertEquals("G", reset.getString("reviewstatus"));
        assertEquals(0L, reset.getLong("reviewgroup_id"));
        assertNull(reset.getString("superevalstatus"));
        assertTrue(reset.getDynamicObjectCollection("entryentity_mapbefore").isEmpty());
        assertEquals(0, load("oatr_reviewgroup", g).getInt("reviewobjnum"));
        assertEquals(0, load("oatr_reviewactivity", act).getInt("reviewpersonnum"));
    }

    @Test
    void stopEndsReviewAndKeepsCalibrationRowsOfEndedSessions() {
        long act = activity("B", null);
        long g = group(act);
        long stopped = obj(act, g, "B", "superevalstatus", "B");
        long other = obj(act, g, "B");
        long notIn = obj(act, 0, "G");
        long open = session(act, "B", 2);
        long ended = session(act, "C", 1);
        calibration(act, open, stopped);
        calibration(act, open, other);
        long endedRow = calibration(act, ended, stopped);

        OperationResult result = run(OBJ, "stop", ids(stopped, notIn));

        assertEquals(List.of(stopped), result.getSuccessPkIds());
        assertTrue(texts(result, notIn).contains("数据已不存在"));
        assertEquals("E", field(stopped, "reviewstatus"));
        assertEquals("D", field(stopped, "superevalstatus"));
        assertEquals(1, load("oatr_calibratesession", open).getInt("calibratepersonnum"));
        assertEquals(1, load("oatr_calibratesession", ended).getInt("calibratepersonnum"));
        assertNotNull(load("oatr_onlinecalibration", endedRow));
    }

    @Test
    void startSuperEvalMessagesEvaluator() {
        long act = activity("B", null);
        long g = group(act);
        long e1 = evaluator("E1", 11);
        long ready = obj(act, g, "B", "superevalstatus", "A", "superevalemp", e1);
        long noEvaluator = obj(act, g, "B", "superevalstatus", "A");

        OperationResult result = run(OBJ, "startsupereval", ids(ready, noEvaluator));

        assertEquals(List.of(ready), result.getSuccessPkIds());
        assertEquals("B", field(ready, "superevalstatus"));
        assertEquals("A", field(noEvaluator, "superevalstatus"));
        assertEquals(1, messages().size());
        assertEquals(List.of(11L), messages().get(0).get("receivers"));
        assertTrue(messages().get(0).getString("content").contains("“EmpB”"));
    }

    @Test
    void urgeMessagesEvaluatorsOfEvaluatingObjectsOnly() {
        long act = activity("B", null);
        long g = group(act);
        long e1 = evaluator("E1", 11);
        long evaluating = obj(act, g, "B", "superevalstatus", "B", "superevalemp", e1);
        long terminated = obj(act, g, "E", "superevalstatus", "D", "superevalemp", e1);

        OperationResult result = run(OBJ, "urgeeval", ids(evaluating, terminated));

        assertEquals(List.of(evaluating), result.getSuccessPkIds());
        assertTrue(texts(result, terminated).contains("已终止"));
        assertEquals(1, messages().size());
        assertEquals(List.of(11L), messages().get(0).get("receivers"));
        assertTrue(messages().get(0).getString("content").contains("尚未完成"));
        assertFalse(messages().get(0).getString("content").contains("null"));
    }
}
