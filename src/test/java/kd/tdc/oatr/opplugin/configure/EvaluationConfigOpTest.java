/*
 * Tests save and delete on evaluation items and schemes. The item save fills empty grade scores.
 * The scheme save clears values that the chosen evaltype and dimevalmethod combination leaves
 * unused, and reports each broken rule as its own message keyed by scheme id. A scheme delete is
 * refused while an activity or a review activity template references the scheme.
 */
package kd.tdc.oatr.opplugin.configure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class EvaluationConfigOpTest extends OpTestSupport {

    @Test
    void itemSaveFillsEmptyGradeScoresWithZero() {
        long item = put("oatr_evaitem", "name", "drive", "gradeentry",
                List.of(map("gradename", "A", "gradescore", 90), map("gradename", "B")));

        run("oatr_evaitem", "save", ids(item));

        List<DynamicObject> grades = load("oatr_evaitem", item).getDynamicObjectCollection("gradeentry");
        assertEquals(0, new BigDecimal("90").compareTo(grades.get(0).getBigDecimal("gradescore")));
        assertEquals(0, BigDecimal.ZERO.compareTo(grades.get(1).getBigDecimal("gradescore")));
    }

    @Test
    void schemeSaveClearsValuesTheChosenModeLeavesUnused() {
        long item = put("oatr_evaitem", "name", "drive");
        long scheme = put("oatr_evalscheme", "evaltype", "1", "dimevalmethod", "1", "totalrule", "2",
                "decimalplaces", 2, "scorelower", 0, "scoreupper", 100,
                "schemegradeentry", List.of(map("gradename", "A")),
                "entryentity", List.of(map("evaluationitem", item, "weight", 100)));

        assertEquals(List.of(scheme), run("oatr_evalscheme", "save", ids(scheme)).getSuccessPkIds());

        DynamicObject saved = load("oatr_evalscheme", scheme);
        assertTrue(saved.getDynamicObjectCollection("schemegradeentry").isEmpty());
        assertNull(saved.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("weight"));
        assertEquals(2, saved.getInt("decimalplaces"));
    }

    @Test
    void schemeSaveByDimensionWithGradesDropsDetailsAndBounds() {
        long scheme = put("oatr_evalscheme", "evaltype", "2", "dimevalmethod", "2", "totalrule", "1",
                "decimalplaces", 2, "scorelower", 0, "scoreupper", 100,
                "entryentity", List.of(map("weight", 100)));

        run("oatr_evalscheme", "save", ids(scheme));

        DynamicObject saved = load("oatr_evalscheme", scheme);
        assertTrue(saved.getDynamicObjectCollection("entryentity").isEmpty());
        assertNull(saved.get("totalrule"));
        assertNull(saved.get("scoreupper"));
    }

    @Test
    void schemeSaveReportsEveryBrokenRule() {
        long noDetail = put("oatr_evalscheme", "evaltype", "1", "dimevalmethod", "1", "scorelower", 60, "scoreupper", 60);
        long badWeights = put("oatr_evalscheme", "evaltype", "1", "totalrule", "1",
                "entryentity", List.of(map("weight", 40), map("weight", 50), map()));
        long twinGrades = put("oatr_evalscheme", "evaltype", "2", "dimevalmethod", "2",
                "schemegradeentry", List.of(map("gradename", "A"), map("gradename", "A"), map("gradename", "A")));
        long external = put("oatr_evalscheme", "evaltype", "1", "datasource", "2", "totalrule", "1");

        OperationResult result = run("oatr_evalscheme", "save", ids(noDetail, badWeights, twinGrades, external));

        assertEquals(List.of(external), result.getSuccessPkIds());
        assertEquals(List.of(noDetail, noDetail, badWeights, twinGrades),
                result.getMessages().stream().map(m -> m.pkValue()).toList());
    }

    @Test
    void schemeDeleteRefusedWhileActivityOrTemplateUsesIt() {
        long free = put("oatr_evalscheme", "name", "free");
        long byActivity = put("oatr_evalscheme", "name", "activity");
        long byTemplate = put("oatr_evalscheme", "name", "template");
        put("oatr_reviewactivity", "dimesionentry", List.of(map("evaluationscheme", byActivity)));
        put("oatr_reacttpl", "dimesionentry", List.of(map("evaluationscheme", byTemplate)));

        OperationResult result = run("oatr_evalscheme", "delete", ids(free, byActivity, byTemplate));

        assertEquals(List.of(free), result.getSuccessPkIds());
        assertNull(load("oatr_evalscheme", free));
        assertNotNull(load("oatr_evalscheme", byTemplate));
    }
}
