package kd.tdc.oatr.opplugin.reviewplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class ReviewPlanOpTest extends OpTestSupport {

    @Test
    void startMovesWaitingPlanToGoingAndRefusesOthers() {
        long waiting = put("oatr_reviewplan", "name", "P1", "planstatus", "A");
        long going = put("oatr_reviewplan", "name", "P2", "planstatus", "B");

        OperationResult result = run("oatr_reviewplan", "start", ids(waiting, going));

        assertEquals(List.of(waiting), result.getSuccessPkIds());
        assertEquals("B", load("oatr_reviewplan", waiting).getString("planstatus"));
        assertEquals(1, result.getMessages().size());
        assertEquals(going, result.getMessages().get(0).pkValue());
    }
}
