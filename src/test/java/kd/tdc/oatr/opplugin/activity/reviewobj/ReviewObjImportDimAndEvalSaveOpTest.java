/*
 * Tests the "importdimeval" operation, which writes imported dimension values, per-item evaluation
 * values, a derived dimension total and comprehensive fields onto an existing review object.
 * Before each test, data() builds one activity and one stored review object. The activity has four
 * dimensions, two evaluation items on PERF and a talent map of PERF against POT. Each test then
 * sends rows through importRows, which builds the operation parameters from row maps and two
 * column descriptions. It reads the results back through dim and eval, which reload the object
 * each time. MarkedDimPlugin shows how a dimension-value plugin changes only the dimension it
 * matches.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.DimValueConvertEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin;
import kd.tdc.oatr.OpTestSupport;
import kd.tdc.oatr.common.constants.enums.DevDirectionEnum;

public class ReviewObjImportDimAndEvalSaveOpTest extends OpTestSupport {

    /** 注册给所有测试的扩展：只转换编号为 EXT 的维度的值 */
    public static class MarkedDimPlugin implements IDimensionOriginalValueExtPlugin {
        @Override
        public void onDimValueConvert(DimValueConvertEventArgs args) {
            // The literal comes first, so a dimension without a number compares false instead of
            // throwing.
            if ("EXT".equals(args.getDimension().getString("number"))) {
                // The "L" prefix makes the conversion visible: EXT stores "L7" beside its original
                // "7", while other dimensions get no converted value from this plugin.
                args.setConvertedValue("L" + args.getOriginalValue());
            }
        }
    }

    /**
     * Primary keys returned by put; data() reassigns all of them before each test.
     */
    private long act;
    private long perf;
    private long pot;
    private long lead;
    private long ext;
    private long e1;
    private long e2;
    private long group;
    private long emp;
    private long obj;

    @BeforeEach
    void data() {
        perf = put("oatr_reviewdimension", "number", "PERF");
        pot = put("oatr_reviewdimension", "number", "POT");
        lead = put("oatr_reviewdimension", "number", "LEAD");
        ext = put("oatr_reviewdimension", "number", "EXT");
        e1 = put("oatr_evaitem", "number", "E01");
        e2 = put("oatr_evaitem", "number", "E02");
        // Only the PERF dimension row carries evaluation items (E01 and E02). The talent map
        // divides PERF scores at 100 and 200 and POT grades into low and high; against these
        // scales, the first test expects cell "2,2" for a total of 170 and grade "high".
        act = put("oatr_reviewactivity", "activitystatus", "B", "dimesionentry", List.of(
                map("reviewdimension", perf, "dimevaluation", List.of(e1, e2)), map("reviewdimension", pot),
                map("reviewdimension", lead), map("reviewdimension", ext)), "talentmapentry", List.of(map(
                "xaxisdim", perf, "yaxisdim", pot, "talentmapconfig_tag", "{\"xAxisInfo\":{\"valueType\":{\"type\":"
                + "\"score\"},\"divideScale\":{\"values\":[\"100\",\"200\"]}},\"yAxisInfo\":{\"valueType\":"
                + "{\"type\":\"grade\"},\"divideScale\":{\"values\":[\"low\",\"high\"]}}}")));
        group = put("oatr_reviewgroup", "number", "G01", "reviewactivity", act);
        emp = put("hrpi_employee", "name", "Ann");
        // The stored object starts with advantage "calm", POT value "old" and an E01 evaluation of
        // "50". Tests can therefore tell overwritten values from kept ones, and rows that already
        // exist from rows that are added.
        obj = put("oatr_reviewobject", "employee", emp, "reviewactivity", act, "reviewgroup", group,
                "reviewstatus", "B", "advantage", "calm",
                "entryentity_dimension", List.of(map("dimension", pot, "dimensionvalue", "old")),
                "entryentity_dimeval", List.of(map("evaldim", perf, "dimevalitem", e1, "dimevalvalue", "50")));
    }

    /**
     * Describes one import column for an evaluation item under PERF, with its weight, total rule,
     * decimal places and grades A and B scoring 95 and 80. The keyMap ties the column to the
     * dimension id and the item number, which is how row maps keyed by "E01"/"E02" find it.
     */
    private Map<String, Object> col(String key, long item, String num, String weight, String rule, String places) {
        return map("key", key, "evalItemId", item, "dimId", "" + perf, "totalRule", rule, "decimalPlaces", places,
                "keyMap", map("dimId", "" + perf, "evaluationItemNum", num), "weight", weight,
                "gradeOptions", List.of("A", "B"), "gradeScores", List.of("95", "80"));
    }

    /**
     * Produces {"data":{"oatr_reviewobject":{...,"employee":{"id":employee}}}}. importRows both
     * serialises this shape as billData and reads the employee id back from it.
     */
    private static Map<String, Object> row(long employee, Object... nameValues) {
        Map<String, Object> fields = map(nameValues);
        fields.put("employee", map("id", employee));
        return map("data", map("oatr_reviewobject", fields));
    }

    /**
     * Each row becomes a bare DynamicObject that holds only its employee. The whole row list goes
     * in as the billData JSON array, next to columns c1 (E01, weight 30) and c2 (E02, weight 70),
     * the activity id, and the group id as a one-element JSON array.
     */
    private OperationResult importRows(String type, String rule, String places, Map<?, ?>... rows) {
        DynamicObject[] data = Arrays.stream(rows).map(r -> {
            DynamicObject o = new DynamicObject(STORE.type("oatr_reviewobject"));
            // Reads the id through fastjson along data → oatr_reviewobject → employee → id, the
            // same nesting that row() writes.
            o.set("employee", JSON.parseObject(JSON.toJSONString(r)).getJSONObject("data")
                    .getJSONObject("oatr_reviewobject").getJSONObject("employee").getLong("id"));
            return o;
        }).toArray(DynamicObject[]::new);
        String fields = JSON.toJSONString(List.of(col("c1", e1, "E01", "30", rule, places),
                col("c2", e2, "E02", "70", rule, places)));
        return run("oatr_reviewobject", "importdimeval", data, "billData", JSON.toJSONString(List.of(rows)),
                "importtype", type, "activityId", "" + act, "fieldInfo", fields, "groupId", "[" + group + "]");
    }

    /**
     * Returns "dimensionvalue/dimorigvalue" for the first matching dimension row, or null when the
     * object has none for that dimension.
     */
    private String dim(long dimension) {
        return load("oatr_reviewobject", obj).getDynamicObjectCollection("entryentity_dimension").stream()
                .filter(r -> r.getLong("dimension_id") == dimension).findFirst()
                .map(r -> r.getString("dimensionvalue") + "/" + r.getString("dimorigvalue")).orElse(null);
    }

    /**
     * Returns the stored value of the first evaluation row for the item, or null when there is no
     * row.
     */
    private String eval(long item) {
        return load("oatr_reviewobject", obj).getDynamicObjectCollection("entryentity_dimeval").stream()
                .filter(r -> r.getLong("dimevalitem_id") == item).findFirst()
                .map(r -> r.getString("dimevalvalue")).orElse(null);
    }

    @Test
    void importWritesDimensionsEvaluationsTotalAndComprehensiveFields() {
        OperationResult result = importRows("updateandnew", "", "", row(emp, "POT", "high",
                "" + perf, map("E01", 80, "E02", 90), "devplanexp", "coach"));

        assertEquals(List.of(obj), result.getSuccessPkIds());
        assertEquals("high/high", dim(pot));
        assertEquals("80", eval(e1));
        assertEquals("90", eval(e2));
        assertEquals("170/170", dim(perf));
        DynamicObject stored = load("oatr_reviewobject", obj);
        assertEquals("coach", stored.getString("devplanexp"));
        DynamicObject before = stored.getDynamicObjectCollection("entryentity_mapbefore").get(0);
        long map = load("oatr_reviewactivity", act).getDynamicObjectCollection("talentmapentry").get(0).getLong("id");
        assertEquals(map + "/2,2", before.getString("mapbeforekey") + "/" + before.getString("mapbeforevalue"));
    }

    @ParameterizedTest
    @CsvSource(value = {"new, x/x, 90, 170/170", "update, -, -, 80/80", "updateandnew, x/x, 90, 170/170"},
            nullValues = "-")
    void importTypeDecidesWhichRowsAreAdded(String type, String leadValue, String e2Value, String total) {
        importRows(type, "", "", row(emp, "POT", "x", "LEAD", "x", "c1", 80, "c2", 90));

        assertEquals("x/x", dim(pot));
        assertEquals("80", eval(e1));
        assertEquals(leadValue, dim(lead));
        assertEquals(e2Value, eval(e2));
        assertEquals(total, dim(perf));
    }

    @ParameterizedTest
    @CsvSource({"1, 2, 81.67", "'', 1, 165.6", "'', '', 166"})
    void totalIsWeightedOrPlainWithGradeScoresAndDecimals(String rule, String places, String total) {
        importRows("new", rule, places, row(emp, "" + perf, map("E01", "85.55", "E02", "B")));

        assertEquals("B", eval(e2));
        assertEquals(total + "/" + total, dim(perf));
    }

    @Test
    void devDirectionNameBecomesCodeAndBlankCellKeepsStoredValue() {
        importRows("new", "", "", row(emp, "devdirection", DevDirectionEnum.PROFESSIONAL.getName(), "advantage", ""));

        DynamicObject stored = load("oatr_reviewobject", obj);
        assertEquals(DevDirectionEnum.PROFESSIONAL.getCode(), stored.getString("devdirection"));
        assertEquals("calm", stored.getString("advantage"));
    }

    @Test
    void extensionConvertsItsDimensionAndRawValueStandsElsewhere() {
        importRows("new", "", "", row(emp, "EXT", "7", "LEAD", "7"));

        assertEquals("L7/7", dim(ext));
        assertEquals("7/7", dim(lead));
    }

    @Test
    void stoppedObjectIsNotImported() {
        DynamicObject stopped = load("oatr_reviewobject", obj);
        stopped.set("reviewstatus", "E");
        STORE.save(stopped);

        importRows("new", "", "", row(emp, "LEAD", "7"));

        assertNull(dim(lead));
    }
}
