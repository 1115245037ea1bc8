/*
 * Tests the "import" operation that creates review objects for an activity. data() makes one org
 * and two employees with talent files: Ann has empstatus "1" and Bob "0". importRows passes both
 * employees, assigns Ann to group G01 and Bob to G02 by group number through successData, and
 * passes the talent file ids. One test uses an activity without a person scope; the other uses a
 * scoped activity in which Bob already has an object without a group.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.OpTestSupport;

class ReviewObjImportSaveOpTest extends OpTestSupport {

    private long org;
    private long ann;
    private long bob;
    private long annFile;
    private long bobFile;

    @BeforeEach
    void data() {
        org = put("bos_adminorg", "number", "O1");
        ann = put("hrpi_employee", "name", "Ann", "empstatus", "1", "adminorg", org);
        bob = put("hrpi_employee", "name", "Bob", "empstatus", "0", "adminorg", org);
        annFile = put("tdcs_talentfile", "employee", ann, "adminorg", org, "datastatus", "1");
        bobFile = put("tdcs_talentfile", "employee", bob, "adminorg", org, "datastatus", "1");
    }

    private static long group(long act, String number) {
        return put("oatr_reviewgroup", "number", number, "reviewactivity", act);
    }

    /**
     * The data objects carry only the employee. The group is resolved from the group number in
     * successData, and the talent file from the talentFiles list.
     */
    private OperationResult importRows(long act) {
        DynamicObject[] data = Arrays.stream(new long[]{ann, bob}).mapToObj(emp -> {
            DynamicObject row = new DynamicObject(STORE.type("oatr_reviewobject"));
            row.set("employee", emp);
            return row;
        }).toArray(DynamicObject[]::new);
        String successData = JSON.toJSONString(List.of(
                map("employee", map("id", ann), "reviewgroup", map("number", "G01")),
                map("employee", map("id", bob), "reviewgroup", map("number", "G02"))));
        return run("oatr_reviewobject", "import", data, "activityId", "" + act, "successData", successData,
                "talentFiles", JSON.toJSONString(List.of(annFile, bobFile)));
    }

    private static List<DynamicObject> objects(long act) {
        // Collects every review object of the activity, whichever import created it.
        return STORE.load("oatr_reviewobject", new QFilter[]{new QFilter("reviewactivity", "=", act)});
    }

    private static DynamicObject objectOf(long act, long emp) {
        // orElseThrow fails the test when the employee has no object in the activity.
        return objects(act).stream().filter(o -> o.getLong("employee_id") == emp).findFirst().orElseThrow();
    }

    @Test
    void importMakesGroupedObjectsAndMarksQuitEmployees() {
        long act = put("oatr_reviewactivity", "activitystatus", "A");
        long g1 = group(act, "G01");
        long g2 = group(act, "G02");

        assertEquals(true, importRows(act).isSuccess());

        assertEquals(2, objects(act).size());
        DynamicObject a = objectOf(act, ann);
        DynamicObject b = objectOf(act, bob);
        assertEquals(g1, a.getLong("reviewgroup_id"));
        assertEquals(g2, b.getLong("reviewgroup_id"));
        assertEquals("A", a.getString("reviewstatus"));
        assertEquals("A", a.getString("superevalstatus"));
        assertEquals(annFile, a.getLong("talentfile_id"));
        assertEquals(0, a.getDynamicObjectCollection("errormsgentry").size());
        assertEquals("objNotPersonScope", b.getDynamicObjectCollection("errormsgentry").get(0).getString("errormsgtype"));
        assertEquals(1, load("oatr_reviewgroup", g1).getInt("reviewobjnum"));
        assertEquals(2, load("oatr_reviewactivity", act).getInt("reviewpersonnum"));
    }

    @Test
    void scopedActivityReusesGroupLessObjectWithoutRepeatingQuitMark() {
        long act = put("oatr_reviewactivity", "activitystatus", "B", "perscopefilter_tag", "{\"datastatus\":\"1\"}",
                "perscopeorg", List.of(org));
        long g1 = group(act, "G01");
        group(act, "G02");
        long kept = put("oatr_reviewobject", "employee", bob, "talentfile", bobFile, "reviewactivity", act,
                "reviewstatus", "G", "errormsgentry", List.of(map("errormsgtype", "objNotPersonScope")));

        importRows(act);

        assertEquals(2, objects(act).size());
        DynamicObject b = load("oatr_reviewobject", kept);
        assertEquals("G02", b.getString("reviewgroup.number"));
        assertEquals("B", b.getString("reviewstatus"));
        assertEquals(1, b.getDynamicObjectCollection("errormsgentry").size());
        assertEquals(g1, objectOf(act, ann).getLong("reviewgroup_id"));
    }
}
