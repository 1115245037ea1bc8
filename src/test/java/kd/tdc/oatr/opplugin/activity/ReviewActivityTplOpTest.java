/*
 * Drives the oatr_reacttpl template operations save, submit, enable and delete through the
 * OpTestSupport harness and checks their results, messages and stored rows. Each test seeds rows
 * with put, builds talent-map configs as JSON strings from the static helpers, runs one operation
 * on a list of ids, and reloads rows to compare stored fields. Rows in one run are judged one by
 * one, so a single call can hold both accepted and refused rows, and the tests compare the success
 * id list against the expected subset. The delete test changes the kd.currUserId system property
 * and ends by setting it to 1.
 */
package kd.tdc.oatr.opplugin.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class ReviewActivityTplOpTest extends OpTestSupport {

    static final String TPL = "oatr_reacttpl";
    /**
     * Score axis split at 60 and 80. The empty third value leaves the top segment open up to the
     * max of 100.
     */
    static final String SCORE = "{\"valueType\":{\"type\":\"score\"},\"divideScale\":{\"values\":[\"60\",\"80\",\"\"],\"max\":\"100\"}}";
    /**
     * The single grid block placed in every config. Its customNumber and name are filled, and its
     * description text is empty.
     */
    static final String BLOCK = "{\"customNumber\":\"1\",\"name\":{\"text\":\"Star\"},\"desc\":{\"text\":\"\"}}";

    /** The validator's message for percents that do not add up to 100. */
    static final String PERCENT_SUM_MESSAGE = "\u5212\u7ebf\u6807\u51c6\u767e\u5206\u6bd4\u5408\u8ba1\u5e94\u4e3a100%\u3002";

    /** A talent-map config with these axes, ratios and one grid block. */
    static String config(String x, String y, String ratios) {
        return "{\"xAxisInfo\":" + x + ",\"yAxisInfo\":" + y + ",\"distributionRatio\":{\"values\":[" + ratios
                + "]},\"gridData\":{\"gridBlocks\":[" + BLOCK + "]}}";
    }

    /**
     * Score axis whose cut values fastjson serialises into a JSON array. Unlike SCORE, it has no
     * max.
     */
    static String scores(String... values) {
        return "{\"valueType\":{\"type\":\"score\"},\"divideScale\":{\"values\":" + JSON.toJSONString(values) + "}}";
    }

    /**
     * Same as scores but with the percent value type, so the values are shares such as "12.5%".
     */
    static String percents(String... values) {
        return "{\"valueType\":{\"type\":\"percent\"},\"divideScale\":{\"values\":" + JSON.toJSONString(values) + "}}";
    }

    /** A talent-map row; null leaves that field empty. */
    static Object mapRow(Object strategy, Object grid, Object x, Object y, String config) {
        return map("referstrategy", strategy, "gridtemplate", grid, "xaxisdim", x, "yaxisdim", y, "talentmapconfig_tag", config);
    }

    /**
     * Joins every message of a result into one string, so a test can search for a text without
     * knowing which row raised it.
     */
    private static String messages(OperationResult result) {
        return result.getMessages().toString();
    }

    @Test
    void saveStampsTimeAndRebuildsQuestionnaireKeepingItemSettings() {
        long dim1 = put("oatr_reviewdimension", "name", "D1");
        long dim2 = put("oatr_reviewdimension", "name", "D2");
        long scheme = put("oatr_evalscheme", "name", "S");
        long item = put("oatr_evaitem", "name", "I");
        // The stored questionnaire has an item for dim1 with required false, dim2 has no item, and
        // comprehensiveeval is on.
        long tpl = put(TPL, "name", "T", "comprehensiveeval", "1",
                "questionnaireconfig_tag", "[{\"key\":\"dimension_" + dim1 + "\",\"required\":false}]",
                "dimesionentry", List.of(map("reviewdimension", dim1, "evaluationscheme", scheme, "dimevaluation", List.of(item)),
                        map("reviewdimension", dim2)));

        OperationResult result = run(TPL, "save", ids(tpl));

        assertEquals(List.of(tpl), result.getSuccessPkIds());
        assertNotNull(load(TPL, tpl).get("contentchangetime"));
        // Three items result. The dim1 item keeps required false and gains its dimension, scheme
        // and item ids. The new dim2 item has required true. A "comprehensive" item comes last
        // because comprehensiveeval is "1".
        JSONArray items = JSON.parseArray(load(TPL, tpl).getString("questionnaireconfig_tag"));
        assertEquals(3, items.size());
        assertEquals(JSON.parseObject("{\"key\":\"dimension_" + dim1 + "\",\"dimensionId\":" + dim1 + ",\"evaluationSchemeId\":"
                + scheme + ",\"evaluationItemIds\":[" + item + "],\"required\":false}"), items.get(0));
        assertEquals(true, items.getJSONObject(1).get("required"));
        assertEquals("comprehensive", items.getJSONObject(2).get("key"));
    }

    @Test
    void saveChecksRequiredMapFieldsOnlyWhenTemplateConfigIsEnabledButValuesAlways() {
        // ok leaves strategy, grid and both axes empty but has valid scales and a single 60%
        // distribution ratio.
        String ok = config(SCORE, SCORE, "{\"ratio\":\"60%\"}");
        long incomplete = put(TPL, "talentmapentry", List.of(mapRow(null, null, null, null, ok)));
        long notAscending = put(TPL, "talentmapentry", List.of(mapRow(null, null, null, null,
                config(scores("80", "60"), SCORE, "{\"ratio\":\"60%\"}"))));
        long overHundred = put(TPL, "talentmapentry", List.of(mapRow(null, null, null, null,
                config(SCORE, SCORE, "{\"ratio\":\"60%\"},{\"ratio\":\"50%\"}"))));
        long decimalPercents = put(TPL, "talentmapentry", List.of(mapRow(null, null, null, null,
                config(percents("12.5%", "37.5%", "50%"), SCORE, "{\"ratio\":\"60%\"}"))));
        long decimalPercentsUnder = put(TPL, "talentmapentry", List.of(mapRow(null, null, null, null,
                config(percents("12.5%", "37.5%", "40%"), SCORE, "{\"ratio\":\"60%\"}"))));

        OperationResult result = run(TPL, "save", ids(incomplete, notAscending, overHundred, decimalPercents, decimalPercentsUnder));

        // Only incomplete and decimalPercents pass. In notAscending, 80 comes before 60. In
        // overHundred, the ratios 60% + 50% make 110%. In decimalPercentsUnder, 12.5 + 37.5 + 40
        // makes 90%. In decimalPercents, 12.5 + 37.5 + 50 makes 100%, so decimal shares are
        // accepted.
        assertEquals(List.of(incomplete, decimalPercents), result.getSuccessPkIds());
        assertTrue(messages(result).contains("从小到大"));
        assertTrue(messages(result).contains("不能超过100%"));
        // The percent-sum message is picked by matching its pkValue to that row's id, so its text
        // is checked for that row alone.
        assertEquals(PERCENT_SUM_MESSAGE, result.getMessages().stream().filter(m -> Long.valueOf(decimalPercentsUnder)
                .equals(m.pkValue())).findFirst().orElseThrow().text());

        // Once a base-data config row enables this entity, the empty required map fields are
        // refused on save, and the row that passed above now fails.
        put("hbp_basedataconfig", "entitynumber", TPL, "enablestatus", "1");
        assertTrue(messages(run(TPL, "save", ids(incomplete))).contains("宫格类型"));
    }

    @Test
    void submitAndEnableRequireEveryMapFieldAndEnableAlsoTheStrategy() {
        long dim = put("oatr_reviewdimension", "name", "D");
        long grid = put("oatr_gridtemplate", "name", "G");
        String ok = config(SCORE, SCORE, "{\"ratio\":\"100%\"}");
        // The empty middle value leaves a gap between 60 and 90.
        String gap = config(scores("60", "", "90"), SCORE, "{\"ratio\":\"100%\"}");
        // Rows start at status "A". A successful submit leaves them at "B".
        long complete = put(TPL, "status", "A", "talentmapentry", List.of(mapRow("1", grid, dim, dim, ok)));
        long noAxes = put(TPL, "status", "A", "talentmapentry", List.of(mapRow("1", grid, null, null, ok)));
        long scaleGap = put(TPL, "status", "A", "talentmapentry", List.of(mapRow("1", grid, dim, dim, gap)));
        // noStrategy lacks only referstrategy and starts with enable "0". It is only run through
        // enable, not submit.
        long noStrategy = put(TPL, "enable", "0", "talentmapentry", List.of(mapRow(null, grid, dim, dim, ok)));

        OperationResult submit = run(TPL, "submit", ids(complete, noAxes, scaleGap));
        OperationResult enable = run(TPL, "enable", ids(complete, noStrategy));

        assertEquals(List.of(complete), submit.getSuccessPkIds());
        assertEquals("B", load(TPL, complete).getString("status"));
        // The messages come in row order here: the first belongs to noAxes and the second to
        // scaleGap.
        assertTrue(submit.getMessages().get(0).text().contains("“横轴”、“纵轴”"));
        assertTrue(submit.getMessages().get(1).text().contains("划线标准"));
        assertEquals(List.of(complete), enable.getSuccessPkIds());
        assertEquals("1", load(TPL, complete).getString("enable"));
        assertTrue(messages(enable).contains("是否允许在盘点活动中调整"));
    }

    @Test
    void deleteRefusedWhileAnActivityTheUserCollaboratesOnUsesIt() {
        long used = put(TPL, "name", "used");
        long free = put(TPL, "name", "free");
        long activity = put("oatr_reviewactivity", "activitytemplate", used);
        // The activity uses the used template. In its group, user 1 has colstatus "0" and user 2
        // has colstatus "1".
        put("oatr_reviewgroup", "reviewactivity", activity, "entryentity", List.of(map("collaborator", 1L, "colstatus", "0"),
                map("collaborator", 2L, "colstatus", "1")));
        // As user 2, whose colstatus is "1", the delete of used is refused. free, which no
        // activity uses, is deleted.
        System.setProperty("kd.currUserId", "2");

        OperationResult result = run(TPL, "delete", ids(used, free));

        assertEquals(List.of(free), result.getSuccessPkIds());
        assertNull(load(TPL, free));
        assertNotNull(load(TPL, used));
        // As user 1, whose entry has colstatus "0", the same delete succeeds. The refusal
        // therefore depends on the current user's own collaboration status.
        System.setProperty("kd.currUserId", "1");
        assertEquals(List.of(used), run(TPL, "delete", ids(used)).getSuccessPkIds());
    }
}
