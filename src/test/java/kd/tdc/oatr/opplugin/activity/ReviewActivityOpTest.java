/*
 * Runs the review activity operations save, start, stop, end and delete against the in-memory
 * store and checks what they leave behind. Each test puts the records it needs, then runs one
 * operation over a mix of records meant to pass and to fail, and reloads records to check success
 * ids, messages, statuses, reference counts and derived fields. Records are put in dependency
 * order because put returns the id that the next record references. Permission rows are stored for
 * user 1, the current user that OpTestSupport sets before each test.
 */
package kd.tdc.oatr.opplugin.activity;

import static kd.tdc.oatr.opplugin.activity.ReviewActivityTplOpTest.SCORE;
import static kd.tdc.oatr.opplugin.activity.ReviewActivityTplOpTest.config;
import static kd.tdc.oatr.opplugin.activity.ReviewActivityTplOpTest.mapRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class ReviewActivityOpTest extends OpTestSupport {

    static final String ACT = "oatr_reviewactivity";
    static final String OBJ = "oatr_reviewobject";
    /**
     * Permission items passed to grant. The second test shows EDIT_PERMIT lets an existing record
     * save and NEW_PERMIT is needed for an unsaved one.
     */
    static final String NEW_PERMIT = "47156aff000000ac";
    static final String EDIT_PERMIT = "4715a0df000000ac";
    /**
     * The talent-map config used by every mapRow call below. It is built from SCORE for both axes
     * and a single ratio entry of 100%.
     */
    static final String MAP = config(SCORE, SCORE, "{\"ratio\":\"100%\"}");

    /**
     * Builds an unsaved record from name/value pairs through STORE.assign. It has no stored id, so
     * save treats it as new and requires NEW_PERMIT for it.
     */
    static DynamicObject newObj(String entity, Object... nameValues) {
        DynamicObject obj = new DynamicObject(STORE.type(entity));
        map(nameValues).forEach((key, value) -> STORE.assign(obj, key, value, new HashMap<>()));
        return obj;
    }

    /**
     * Stores one org permission row for user 1 on ACT. With allOrg true the row applies beyond its
     * own org, which is why the second test can grant with org 0.
     */
    static void grant(String permit, long org, boolean allOrg) {
        put("perm_orgperm", "user", 1L, "entitynumber", ACT, "permitem", permit, "org", org, "allorg", allOrg);
    }

    /**
     * Reads the stored activitynum. The record must exist, since load returns null otherwise.
     */
    private static int count(String entity, long id) {
        return load(entity, id).getInt("activitynum");
    }

    /**
     * Collects one long field over entry rows into a set, so duplicates and order do not matter.
     * It overloads the inherited ids(long...).
     */
    private static Set<Long> ids(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getLong(field)).collect(Collectors.toSet());
    }

    /**
     * Expected counts: the fresh activity adds 1 to the plan, taking it from 1 to 2. The loaded
     * activity leaves oldTpl, taking it from 2 to 1, and joins newTpl, taking it from 0 to 1. It
     * keeps the same plan, so the plan gains only once.
     */
    @Test
    void saveMovesReferenceCountsBuildsConfigAndBeforePositions() {
        long org = put("bos_adminorg", "name", "O");
        grant(NEW_PERMIT, org, false);
        grant(EDIT_PERMIT, org, false);
        long oldTpl = put("oatr_reacttpl", "activitynum", 2);
        long newTpl = put("oatr_reacttpl", "activitynum", 0);
        long plan = put("oatr_reviewplan", "activitynum", 1);
        long x = put("oatr_reviewdimension", "name", "X");
        long y = put("oatr_reviewdimension", "name", "Y");
        long act = put(ACT, "activitystatus", "A", "createorg", org, "activitytemplate", oldTpl, "reviewplan", plan,
                "dimesionentry", List.of(map("reviewdimension", x)),
                "talentmapentry", List.of(mapRow(null, null, x, y, MAP)));
        long group = put("oatr_reviewgroup", "reviewactivity", act);
        // The object holds dimension values 70 for x and 90 for y. From these the test expects a
        // before-position of 2,3 on the talent-map row whose axes are x and y.
        long obj = put(OBJ, "reviewactivity", act, "reviewgroup", group, "entryentity_dimension", List.of(
                map("dimension", x, "dimensionvalue", "70"), map("dimension", y, "dimensionvalue", "90")));
        // Loading the activity and then changing its template is what lets save see a move from
        // oldTpl to newTpl.
        DynamicObject changed = load(ACT, act);
        changed.set("activitytemplate", newTpl);

        // A single save carries both a new and an existing record, so the counts from both must be
        // applied in one run.
        OperationResult result = run(ACT, "save", new DynamicObject[]{
                newObj(ACT, "activitystatus", "A", "createorg", org, "reviewplan", plan), changed});

        assertTrue(result.isSuccess());
        assertEquals(1, count("oatr_reacttpl", oldTpl));
        assertEquals(1, count("oatr_reacttpl", newTpl));
        assertEquals(2, count("oatr_reviewplan", plan));
        // The questionnaire config is expected to be built from dimesionentry, whose only
        // dimension is x.
        assertTrue(load(ACT, act).getString("questionnaireconfig_tag").contains("\"dimensionId\":" + x));
        DynamicObject before = load(OBJ, obj).getDynamicObjectCollection("entryentity_mapbefore").get(0);
        // The before entry is keyed by the talent-map row id, which the test reads from changed
        // after the save.
        assertEquals(changed.getDynamicObjectCollection("talentmapentry").get(0).getString("id"), before.getString("mapbeforekey"));
        assertEquals("2,3", before.getString("mapbeforevalue"));
    }

    /**
     * Only org1 has EDIT_PERMIT and nobody has NEW_PERMIT. So only inOrg1 saves: inOrg2 fails on
     * its org and fresh fails on being new, which gives two messages.
     */
    @Test
    void saveNeedsCreateOrgPermissionOfNewOrExistingRecordsUnlessAllOrgs() {
        long org1 = put("bos_adminorg", "name", "O1");
        long org2 = put("bos_adminorg", "name", "O2");
        grant(EDIT_PERMIT, org1, false);
        long inOrg1 = put(ACT, "activitystatus", "A", "createorg", org1);
        long inOrg2 = put(ACT, "activitystatus", "A", "createorg", org2);
        DynamicObject fresh = newObj(ACT, "activitystatus", "A", "createorg", org1);

        OperationResult result = run(ACT, "save", new DynamicObject[]{load(ACT, inOrg1), load(ACT, inOrg2), fresh});

        assertEquals(List.of(inOrg1), result.getSuccessPkIds());
        assertEquals(2, result.getMessages().size());
        // Granting NEW_PERMIT for all orgs then lets fresh save on its own.
        grant(NEW_PERMIT, 0L, true);
        assertTrue(run(ACT, "save", new DynamicObject[]{fresh}).isSuccess());
    }

    /**
     * Without a restore, tpl would happen to end at 5+1-1=5, but tpl2 would end at 1 and the plan
     * at 4. The expected values of 0 and 3 prove that every recorded delta is undone, not just
     * some.
     */
    @Test
    void failingSaveRestoresEveryRecordedReferenceCount() {
        long org = put("bos_adminorg", "name", "O");
        grant(NEW_PERMIT, org, false);
        grant(EDIT_PERMIT, org, false);
        long tpl = put("oatr_reacttpl", "activitynum", 5);
        long tpl2 = put("oatr_reacttpl", "activitynum", 0);
        long plan = put("oatr_reviewplan", "activitynum", 3);
        DynamicObject switched = load(ACT, put(ACT, "activitystatus", "A", "createorg", org, "activitytemplate", tpl));
        switched.set("activitytemplate", tpl2);

        // The third record's questionnaireconfig_tag is not JSON, and the test expects this to
        // fail the whole save, including the two valid records.
        OperationResult result = run(ACT, "save", new DynamicObject[]{
                newObj(ACT, "activitystatus", "A", "createorg", org, "activitytemplate", tpl, "reviewplan", plan),
                switched,
                newObj(ACT, "activitystatus", "A", "createorg", org, "questionnaireconfig_tag", "not json")});

        assertFalse(result.isSuccess());
        assertEquals(5, count("oatr_reacttpl", tpl));
        assertEquals(0, count("oatr_reacttpl", tpl2));
        assertEquals(3, count("oatr_reviewplan", plan));
        // The switched activity must still point at tpl in the store, so its own change is rolled
        // back as well.
        assertEquals(tpl, load(ACT, switched.getLong("id")).getLong("activitytemplate_id"));
    }

    /**
     * The talent-map row leaves the first two mapRow arguments null and uses one dimension on both
     * axes. The going activity (B) fails save with a message containing 宫格类型, the waiting one (A)
     * still saves, and starting the waiting one is refused with the same text.
     */
    @Test
    void talentMapFieldsAreRequiredOnGoingActivitiesAndOnStart() {
        long org = put("bos_adminorg", "name", "O");
        grant(EDIT_PERMIT, org, true);
        long dim = put("oatr_reviewdimension", "name", "D");
        List<Object> gap = List.of(mapRow(null, null, dim, dim, MAP));
        long waiting = put(ACT, "activitystatus", "A", "talentmapentry", gap);
        long going = put(ACT, "activitystatus", "B", "talentmapentry", gap);

        OperationResult save = run(ACT, "save", ids(waiting, going));
        OperationResult start = run(ACT, "start", ids(waiting));

        // The save messages hold only the going activity's error, which is why the test reads
        // get(0).
        assertEquals(List.of(waiting), save.getSuccessPkIds());
        assertTrue(save.getMessages().get(0).text().contains("宫格类型"));
        assertTrue(start.getMessages().get(0).text().contains("宫格类型"));
        // A refused start leaves the status at A.
        assertEquals("A", load(ACT, waiting).getString("activitystatus"));
    }

    /**
     * Only the activity in status A is deleted, which matches ReviewActivityDeleteValidator's
     * rule. tpl drops from 2 to 1 because the going activity still references it. The plan drops
     * from 1 to 0.
     */
    @Test
    void deleteLowersCountsAndRemovesGroupsAndObjectsOfWaitingActivities() {
        long tpl = put("oatr_reacttpl", "activitynum", 2);
        long plan = put("oatr_reviewplan", "activitynum", 1);
        long waiting = put(ACT, "activitystatus", "A", "activitytemplate", tpl, "reviewplan", plan);
        long going = put(ACT, "activitystatus", "B", "activitytemplate", tpl);
        // The group and the object belong to the waiting activity and are expected to be deleted
        // with it.
        long group = put("oatr_reviewgroup", "reviewactivity", waiting);
        long obj = put(OBJ, "reviewactivity", waiting, "reviewgroup", group);

        OperationResult result = run(ACT, "delete", ids(waiting, going));

        assertEquals(List.of(waiting), result.getSuccessPkIds());
        assertNull(load(ACT, waiting));
        assertNull(load("oatr_reviewgroup", group));
        assertNull(load(OBJ, obj));
        assertEquals(1, count("oatr_reacttpl", tpl));
        assertEquals(0, count("oatr_reviewplan", plan));
    }

    /**
     * Start is expected to replace the dimension's evaluation items with the scheme's current
     * items: old is dropped and i1 and i2 are filled in.
     */
    @Test
    void startRefillsEvaluationItemsAndStartsWaitingObjects() {
        long i1 = put("oatr_evaitem", "name", "I1");
        long i2 = put("oatr_evaitem", "name", "I2");
        long old = put("oatr_evaitem", "name", "OLD");
        long scheme = put("oatr_evalscheme", "entryentity", List.of(map("evaluationitem", i1), map("evaluationitem", i2)));
        long act = put(ACT, "activitystatus", "A",
                "dimesionentry", List.of(map("evaluationscheme", scheme, "dimevaluation", List.of(old))));
        // ended (C) is refused, since ReviewActivityStartValidator accepts only A.
        long ended = put(ACT, "activitystatus", "C");
        long waitingObj = put(OBJ, "reviewactivity", act, "reviewstatus", "A");
        long stoppedObj = put(OBJ, "reviewactivity", act, "reviewstatus", "E");

        OperationResult result = run(ACT, "start", ids(act, ended));

        assertEquals(List.of(act), result.getSuccessPkIds());
        DynamicObject started = load(ACT, act);
        assertEquals("B", started.getString("activitystatus"));
        assertEquals(Set.of(i1, i2), ids(started.getDynamicObjectCollection("dimesionentry").get(0)
                .getDynamicObjectCollection("dimevaluation"), "fbasedataid_id"));
        // Only objects in status A are started. The object in status E keeps its status.
        assertEquals("B", load(OBJ, waitingObj).getString("reviewstatus"));
        assertEquals("E", load(OBJ, stoppedObj).getString("reviewstatus"));
    }

    /**
     * Stop applies only to the going activity; ended (C) is refused. Open objects move to F with
     * supervisor status D, and they snapshot their employee's org and position. Objects in status
     * G are left alone.
     */
    @Test
    void stopTakesSnapshotsStopsOpenObjectsAndStoresOrgTree() {
        long root = put("bos_adminorg", "name", "Root");
        // Because dept's parent is root, the org tree stored on the activity is expected to
        // include both levels.
        long dept = put("bos_adminorg", "name", "Dept", "parent", root);
        long position = put("hbpm_position", "name", "P");
        long user = put("bos_user", "name", "U");
        long emp = put("hrpi_employee", "user", user, "adminorg", dept, "position", position);
        long act = put(ACT, "activitystatus", "B");
        long ended = put(ACT, "activitystatus", "C");
        // The collaborator is user, who is the user of emp, so stop is expected to fill the
        // collaborator row's adminorg with emp's dept.
        long group = put("oatr_reviewgroup", "reviewactivity", act, "entryentity", List.of(map("collaborator", user)));
        long open = put(OBJ, "reviewactivity", act, "reviewgroup", group, "employee", emp,
                "reviewstatus", "B", "superevalstatus", "B");
        long notIn = put(OBJ, "reviewactivity", act, "employee", emp, "reviewstatus", "G");

        OperationResult result = run(ACT, "stop", ids(act, ended));

        assertEquals(List.of(act), result.getSuccessPkIds());
        assertEquals("D", load(ACT, act).getString("activitystatus"));
        DynamicObject stopped = load(OBJ, open);
        assertEquals(List.of("F", "D", dept, position), List.of(stopped.getString("reviewstatus"),
                stopped.getString("superevalstatus"), stopped.getLong("adminorg_id"), stopped.getLong("position_id")));
        assertEquals("G", load(OBJ, notIn).getString("reviewstatus"));
        assertEquals(dept, load("oatr_reviewgroup", group).getDynamicObjectCollection("entryentity").get(0).getLong("adminorg_id"));
        // reviewobjadminorg is expected to hold dept and its parent root.
        assertEquals(Set.of(dept, root), ids(load(ACT, act).getDynamicObjectCollection("reviewobjadminorg"), "fbasedataid_id"));
    }

    /**
     * act has only an ended session (C) and may end. calibrating has a going session (B) and is
     * refused with a message containing 校准会, which is the second message after waiting's refusal.
     */
    @Test
    void endRefusedWithGoingSessionElseEndsObjectsAndSyncsResults() {
        long act = put(ACT, "activitystatus", "B");
        long waiting = put(ACT, "activitystatus", "A");
        long calibrating = put(ACT, "activitystatus", "B");
        put("oatr_calibratesession", "reviewactivity", calibrating, "calibratestatus", "B");
        put("oatr_calibratesession", "reviewactivity", act, "calibratestatus", "C");
        DynamicObject actObj = load(ACT, act);
        // The talent-map row is added and saved first, so that its generated id can key both the
        // before entries and the online calibration.
        actObj.getDynamicObjectCollection("talentmapentry").addNew();
        STORE.save(actObj);
        String mapId = actObj.getDynamicObjectCollection("talentmapentry").get(0).getString("id");
        long group = put("oatr_reviewgroup", "reviewactivity", act);
        long emp = put("hrpi_employee", "name", "E");
        // calibrated has an online calibration result of 3,3, which is expected to replace its
        // before value of 1,1 in both mapvalue and reviewresult.
        long calibrated = put(OBJ, "reviewactivity", act, "reviewgroup", group, "employee", emp, "reviewstatus", "C",
                "entryentity_mapbefore", List.of(map("mapbeforekey", mapId, "mapbeforevalue", "1,1")));
        // plain has no calibration, so its result is expected to keep its before value of 2,2, and
        // its supervisor status moves from A to D.
        long plain = put(OBJ, "reviewactivity", act, "reviewgroup", group, "reviewstatus", "B", "superevalstatus", "A",
                "entryentity_mapbefore", List.of(map("mapbeforekey", mapId, "mapbeforevalue", "2,2")));
        long pool = put("tdcs_talentpool", "name", "Pool");
        long echelon = put("tdcs_echelon", "name", "Ech");
        // The calibration's talent pool and echelon are expected to produce one pool
        // recommendation and one echelon member for emp.
        put("oatr_onlinecalibration", "reviewactivity", act, "reviewobject", calibrated, "employee", emp, "talentmap", mapId,
                "calibrateresult", "3,3", "talentpool", pool, "toechelon_entry", List.of(map("echelontarget", echelon)));

        OperationResult result = run(ACT, "end", ids(act, waiting, calibrating));

        assertEquals(List.of(act), result.getSuccessPkIds());
        assertTrue(result.getMessages().get(1).text().contains("校准会"));
        assertEquals("C", load(ACT, act).getString("activitystatus"));
        assertNotNull(load(ACT, act).get("finishtime"));
        DynamicObject first = load(OBJ, calibrated);
        DynamicObject second = load(OBJ, plain);
        assertEquals(List.of("D", "3,3", "3,3"), List.of(first.getString("reviewstatus"),
                first.getDynamicObjectCollection("entryentity_map").get(0).getString("mapvalue"), first.getString("reviewresult")));
        assertEquals(List.of("D", "D", "2,2"), List.of(second.getString("reviewstatus"), second.getString("superevalstatus"),
                second.getString("reviewresult")));
        // STORE.load with a null filter reads every row of the entity. The store is cleared before
        // each test, so get(0) is the single row created by end.
        assertEquals(pool, STORE.load("tdcs_talentpoolrecommend", null).get(0).getLong("talentpool_id"));
        assertEquals(emp, STORE.load("tdcs_echelonmember", null).get(0).getLong("employee_id"));
        assertEquals(echelon, STORE.load("tdcs_echelonmember", null).get(0).getLong("echelon_id"));
    }
}
