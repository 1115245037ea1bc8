/*
 * Runs the delete, start, stop and end operations of oatr_reviewplan against plans and activities
 * seeded through the inherited put, load and run helpers. After each run it checks which ids the
 * result lists as succeeded, how many messages it carries and which plan status is read back from
 * the store. Each test seeds its own records, so each expected outcome follows only from the
 * status codes and linked activities set up just before the run.
 */
package kd.tdc.oatr.opplugin.reviewplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class ReviewPlanOpTest extends OpTestSupport {

    /**
     * Seeds a plan with the given planstatus code and returns its new id; the name just repeats
     * the code.
     */
    private static long plan(String status) {
        return put("oatr_reviewplan", "name", "plan " + status, "planstatus", status);
    }

    private static long activity(long plan, String status) {
        // Links an activity to the plan through the reviewplan reference, which makes the plan
        // count as used in the delete tests.
        return put("oatr_reviewactivity", "reviewplan", plan, "activitystatus", status);
    }

    private static String status(long plan) {
        return load("oatr_reviewplan", plan).getString("planstatus");
    }

    @Test
    void deleteRemovesOnlyUnusedWaitingPlans() {
        long unused = plan("A");
        long used = plan("A");
        activity(used, "A");
        long going = plan("B");

        // Only the plan in status A with no activity is expected to go; a refused plan must still
        // load afterwards.
        OperationResult result = run("oatr_reviewplan", "delete", ids(unused, used, going));

        assertEquals(List.of(unused), result.getSuccessPkIds());
        assertNull(load("oatr_reviewplan", unused));
        assertNotNull(load("oatr_reviewplan", used));
        assertNotNull(load("oatr_reviewplan", going));
    }

    @Test
    void deleteReportsBothRulesOnOnePlan() {
        long plan = plan("B");
        activity(plan, "B");

        // A plan that breaks both the status rule and the activity rule should get one message per
        // rule, not just the first.
        assertEquals(2, run("oatr_reviewplan", "delete", ids(plan)).getMessages().size());
    }

    @Test
    void startMovesWaitingPlanToGoingAndRefusesOthers() {
        long waiting = plan("A");
        long going = plan("B");

        OperationResult result = run("oatr_reviewplan", "start", ids(waiting, going));

        assertEquals(List.of(waiting), result.getSuccessPkIds());
        assertEquals("B", status(waiting));
        // The first message must name the refused plan's id, not the plan that was started.
        assertEquals(going, result.getMessages().get(0).pkValue());
    }

    @Test
    void batchCheckRunOnlyValidates() {
        long waiting = plan("A");
        long ended = plan("C");

        // With batchconfirm_validate set to true, the validators still run, so plan C yields its
        // one message, but plan A is not started and keeps status A.
        OperationResult result = run("oatr_reviewplan", "start", ids(waiting, ended), "batchconfirm_validate", "true");

        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(1, result.getMessages().size());
        assertEquals("A", status(waiting));
    }

    @Test
    void stopNeedsOpenPlanWithoutRunningActivities() {
        long quiet = plan("B");
        // Activities in A or D must not block stop, while the busy plan's activity in B should.
        activity(quiet, "A");
        activity(quiet, "D");
        long busy = plan("A");
        activity(busy, "B");
        long ended = plan("C");

        OperationResult result = run("oatr_reviewplan", "stop", ids(quiet, busy, ended));

        assertEquals(List.of(quiet), result.getSuccessPkIds());
        assertEquals("D", status(quiet));
        assertEquals("A", status(busy));
        assertEquals("C", status(ended));
    }

    @Test
    void endNeedsGoingPlanWithOnlyClosedActivities() {
        long done = plan("B");
        activity(done, "C");
        activity(done, "D");
        long open = plan("B");
        activity(open, "C");
        activity(open, "A");
        long waiting = plan("A");

        // The waiting plan fails on its status and the open plan fails on its activity in A, so
        // the run should give two messages.
        OperationResult result = run("oatr_reviewplan", "end", ids(done, open, waiting));

        assertEquals(List.of(done), result.getSuccessPkIds());
        assertEquals("C", status(done));
        assertEquals("B", status(open));
        assertEquals(2, result.getMessages().size());
    }
}
