/*
 * Tests save and submit on grid templates, whose gridconfig_tag holds a JSON array of blocks built
 * by block(). Save accepts a template only when every block has a custom number, a name and a
 * description, and the test expects one message for each incomplete block. Submit also limits
 * names to 100 characters and descriptions to 255, and sets status "B" on templates that pass.
 */
package kd.tdc.oatr.opplugin.configure.gridtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class GridTemplateOpTest extends OpTestSupport {

    private static String block(String number, String name, String desc) {
        // A null number is written as a JSON null instead of a quoted string. Name and desc are
        // inserted unescaped, so they must not contain quotes or backslashes.
        return "{\"customNumber\":" + (number == null ? "null" : "\"" + number + "\"")
                + ",\"name\":{\"text\":\"" + name + "\"},\"desc\":{\"text\":\"" + desc + "\"}}";
    }

    @Test
    void saveAcceptsCompleteBlocksAndRefusesOthers() {
        long good = put("oatr_gridtemplate", "gridconfig_tag", "[" + block("1", "star", "top") + "]");
        long bad = put("oatr_gridtemplate", "gridconfig_tag",
                "[" + block(null, "star", "top") + "," + block("2", "", "x") + "," + block("3", "n", "d") + "]");

        OperationResult result = run("oatr_gridtemplate", "save", ids(good, bad));

        assertEquals(List.of(good), result.getSuccessPkIds());
        assertEquals(2, result.getMessages().size());
    }

    @Test
    void submitChecksLengthsAndSetsStatus() {
        // The lengths 100 and 255 sit exactly at the limits and pass; 101 and 256 are each refused
        // with one message.
        long good = put("oatr_gridtemplate", "gridconfig_tag", "[" + block("1", "n".repeat(100), "d".repeat(255)) + "]");
        long longName = put("oatr_gridtemplate", "gridconfig_tag", "[" + block("1", "n".repeat(101), "d") + "]");
        long longDesc = put("oatr_gridtemplate", "gridconfig_tag", "[" + block("1", "n", "d".repeat(256)) + "]");

        OperationResult result = run("oatr_gridtemplate", "submit", ids(good, longName, longDesc));

        assertEquals(List.of(good), result.getSuccessPkIds());
        assertEquals("B", load("oatr_gridtemplate", good).getString("status"));
        assertEquals(List.of(longName, longDesc), result.getMessages().stream().map(m -> m.pkValue()).toList());
    }
}
