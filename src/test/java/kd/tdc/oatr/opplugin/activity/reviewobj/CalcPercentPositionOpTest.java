/*
 * Checks the calcpercentposition operation on review objects and
 * ReviewTalentMapConfigApplicationService.getTalentMapGridPosition, which place objects in
 * talent-map grid cells from their dimension values. The activity has two maps: score against
 * grade, and perf on a percent axis against score. Objects carry score and perf in dimensionvalue,
 * and grade only in dimorigvalue. Positions are "x,y" segment numbers counted from 1. They are
 * written into entryentity_mapbefore keyed by the map entry id and read back through positions.
 */
package kd.tdc.oatr.opplugin.activity.reviewobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;

class CalcPercentPositionOpTest extends OpTestSupport {

    /**
     * Score segments: 1 up to 60, 2 up to 80, and 3 up to the max of 100, since the last value is
     * empty.
     */
    private static final String SCORE = "{\"valueType\":{\"type\":\"score\"},\"divideScale\":{\"values\":[\"60\",\"80\",\"\"],\"max\":\"100\"}}";
    /**
     * Grade segments by listed grade: C is 1, B is 2, and either A or S is 3.
     */
    private static final String GRADE = "{\"valueType\":{\"type\":\"grade\"},\"divideScale\":{\"values\":[\"C\",\"B\",\"A,S\"]}}";
    /**
     * Perf shares: segments 1, 2 and 3 take 20%, 50% and 30% of the run's objects, ranked from the
     * lowest value.
     */
    private static final String PERCENT = "{\"valueType\":{\"type\":\"percent\"},\"divideScale\":{\"values\":[\"20%\",\"50%\",\"30%\"]}}";

    private long score;
    private long grade;
    private long perf;
    private long activity;
    private long scoreGradeMap;
    private long percentScoreMap;

    @BeforeEach
    void activity() {
        score = put("oatr_reviewdimension", "name", "score");
        grade = put("oatr_reviewdimension", "name", "grade");
        perf = put("oatr_reviewdimension", "name", "perf");
        activity = activity("B");
        List<DynamicObject> rows = load("oatr_reviewactivity", activity).getDynamicObjectCollection("talentmapentry");
        scoreGradeMap = rows.get(0).getLong("id");
        percentScoreMap = rows.get(1).getLong("id");
    }

    private long activity(String status) {
        return put("oatr_reviewactivity", "activitystatus", status, "talentmapentry", List.of(
                map("xaxisdim", score, "yaxisdim", grade, "talentmapconfig_tag", config(SCORE, GRADE)),
                map("xaxisdim", perf, "yaxisdim", score, "talentmapconfig_tag", config(PERCENT, SCORE))));
    }

    private static String config(String x, String y) {
        return "{\"xAxisInfo\":" + x + ",\"yAxisInfo\":" + y + "}";
    }

    private long object(String status, String scoreValue, String gradeValue, String perfValue) {
        return put("oatr_reviewobject", "reviewactivity", activity, "reviewstatus", status, "entryentity_dimension", List.of(
                map("dimension", score, "dimensionvalue", scoreValue),
                map("dimension", grade, "dimensionvalue", "", "dimorigvalue", gradeValue),
                map("dimension", perf, "dimensionvalue", perfValue)));
    }

    private static Map<String, String> positions(long object) {
        Map<String, String> positions = new HashMap<>();
        load("oatr_reviewobject", object).getDynamicObjectCollection("entryentity_mapbefore")
                .forEach(row -> positions.put(row.getString("mapbeforekey"), row.getString("mapbeforevalue")));
        return positions;
    }

    private OperationResult calc(long... objects) {
        return run("oatr_reviewobject", "calcpercentposition", objects, "reviewactivity", String.valueOf(activity));
    }

    @Test
    void calcWritesBeforePositionsOfEveryMap() {
        long first = object("B", "70", "S", "10");
        long second = object("C", "90", "C", "40");

        OperationResult result = calc(first, second);

        assertEquals(List.of(first, second), result.getSuccessPkIds());
        // first: score 70 is segment 2 and S is segment 3, giving "2,3". Its perf 10 ranks below
        // 40 and lands in segment 2, with score 70 in 2, giving "2,2".
        assertEquals(Map.of(String.valueOf(scoreGradeMap), "2,3", String.valueOf(percentScoreMap), "2,2"), positions(first));
        // second: 90 is segment 3 and C is segment 1. Its perf 40 takes segment 3 and score 90 is
        // in 3. Its status "C" is accepted too.
        assertEquals(Map.of(String.valueOf(scoreGradeMap), "3,1", String.valueOf(percentScoreMap), "3,3"), positions(second));
    }

    @Test
    void scoreBoundsAreInclusiveAndGradesMatchTheirSegment() {
        long onBound = object("B", "60", "B", "1");
        long emptyLast = object("B", "100", "A", "2");
        long aboveMax = object("B", "101", "X", "3");

        calc(onBound, emptyLast, aboveMax);

        // 60 equals the first bound and stays in segment 1, and B is segment 2.
        assertEquals("1,2", positions(onBound).get(String.valueOf(scoreGradeMap)));
        // 100 falls in the last segment, whose empty value is bounded by the max of 100.
        assertEquals("3,3", positions(emptyLast).get(String.valueOf(scoreGradeMap)));
        // 101 is above the max and X matches no grade. Both maps use score, so no position is
        // written.
        assertTrue(positions(aboveMax).isEmpty());
    }

    @Test
    void percentAxisRanksLowestFirstBySharesAndTiesShareASegment() {
        long[] objects = {object("B", "50", "B", "90"), object("B", "50", "B", "10"), object("B", "50", "B", "70"),
                object("B", "50", "B", "30"), object("B", "50", "B", "50"), object("B", "50", "B", "50")};

        calc(objects);

        // Sorted perf values are 10, 30, 50, 50, 70, 90. 10 takes segment 1; 30 and both 50s take
        // segment 2; 70 and 90 take segment 3, so the tied 50s share a segment. Score 50 puts
        // every y at 1.
        String[] expected = {"3", "1", "3", "2", "2", "2"};
        for (int i = 0; i < objects.length; i++) {
            assertEquals(expected[i] + ",1", positions(objects[i]).get(String.valueOf(percentScoreMap)));
        }
    }

    @Test
    void percentAxesAreLeftOutUnlessAsked() {
        Map<String, Map<Long, Object>> data = Map.of("7", Map.of(score, "70", grade, "A", perf, "5"));

        // Passing false leaves out the map with a percent axis, so object "7" gets only the
        // score-grade position "2,3".
        Map<Long, String> positions = new ReviewTalentMapConfigApplicationService()
                .getTalentMapGridPosition(data, activity, false).get("7");

        assertEquals(Map.of(scoreGradeMap, "2,3"), positions);
    }

    @Test
    void refusesMissingPercentValueWrongStatusAndActivityNotGoing() {
        // noPerf lacks the perf value that the percent map needs, and waiting has review status
        // "A".
        long noPerf = object("B", "70", "A", "");
        long waiting = object("A", "70", "A", "5");
        long fine = object("B", "70", "A", "5");

        OperationResult result = calc(noPerf, waiting, fine);

        assertEquals(List.of(fine), result.getSuccessPkIds());
        assertTrue(result.getMessages().get(0).text().contains("perf"));
        // No position is written for a refused object, not even on the score-grade map it could
        // fill.
        assertTrue(positions(noPerf).isEmpty());

        // With a new activity in status "C", the same object that passed is now refused.
        activity = activity("C");
        assertEquals(List.of(), calc(fine).getSuccessPkIds());
    }
}
