/*
 * Runs save and delete on oatr_reviewgroup through the OpTestSupport harness and checks
 * notifications, the activity's collaborator count and refusals. Save is given group objects plus
 * an activityId option. The tests then read the msg_message rows in store order to see who was
 * notified. Delete is checked against a review object that points at one of the groups.
 */
package kd.tdc.oatr.opplugin.activity;

import static kd.tdc.oatr.opplugin.activity.ReviewActivityOpTest.newObj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.tdc.oatr.OpTestSupport;

class ReviewGroupOpTest extends OpTestSupport {

    static final String GROUP = "oatr_reviewgroup";

    /**
     * Returns the receivers of every stored message in the order the store returns them, one value
     * per message.
     */
    private static List<Object> receivers() {
        return STORE.load("msg_message", null).stream().map(msg -> msg.get("receivers")).toList();
    }

    @Test
    void saveNotifiesNewlyCollaboratingUsersAndCountsCollaborators() {
        long act = put("oatr_reviewactivity", "name", "Act", "activitystatus", "B");
        // old starts with user 7 already collaborating (colstatus "1").
        long old = put(GROUP, "reviewactivity", act, "entryentity", List.of(map("collaborator", 7L, "colstatus", "1")));
        DynamicObject changed = STORE.load(GROUP, null).get(0);
        // Adding user 8 and setting its colstatus to "1" makes 8 the only newly collaborating user
        // in the changed group.
        changed.getDynamicObjectCollection("entryentity").addNew().set("collaborator", 8L);
        changed.getDynamicObjectCollection("entryentity").get(1).set("colstatus", "1");
        // In the new group only user 9 collaborates. User 7 has colstatus "0" here, so 7 is
        // notified by neither group.
        DynamicObject fresh = newObj(GROUP, "name", "G2", "reviewactivity", act,
                "entryentity", List.of(map("collaborator", 9L, "colstatus", "1"), map("collaborator", 7L, "colstatus", "0")));

        OperationResult result = run(GROUP, "save", new DynamicObject[]{changed, fresh}, "activityId", String.valueOf(act));

        assertEquals(2, result.getSuccessPkIds().size());
        // One message per saved group: [8] for changed and [9] for fresh.
        assertEquals(List.of(List.of(8L), List.of(9L)), receivers());
        assertTrue(STORE.load("msg_message", null).get(1).getString("content").contains("“Act”中盘点组“G2”"));
        // Users 7, 8 and 9 collaborate across the activity's groups, which gives 3.
        assertEquals(3, load("oatr_reviewactivity", act).getInt("collaboratornum"));

        // With formstatus addnew, the reloaded old group counts as new, so both of its
        // collaborating users, 7 and 8, receive a third message.
        run(GROUP, "save", new DynamicObject[]{load(GROUP, old)}, "activityId", String.valueOf(act), "formstatus", "addnew");
        assertEquals(List.of(7L, 8L), receivers().get(2));
    }

    @Test
    void saveRefusedOnEndedActivity() {
        // An activity in status "D" makes the save fail, so the rename is not stored.
        long act = put("oatr_reviewactivity", "activitystatus", "D");
        long group = put(GROUP, "reviewactivity", act, "name", "G");
        DynamicObject changed = load(GROUP, group);
        changed.set("name", "renamed");

        OperationResult result = run(GROUP, "save", new DynamicObject[]{changed}, "activityId", String.valueOf(act));

        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("G", load(GROUP, group).getString("name"));
    }

    @Test
    void deleteRemovesEmptyGroupsAndRefusesGroupsObjectsStillUse() {
        long group = put(GROUP, "name", "G");
        long used = put(GROUP, "name", "U");
        put("oatr_reviewobject", "reviewgroup", used);

        OperationResult result = run(GROUP, "delete", ids(group, used));

        assertEquals(List.of(group), result.getSuccessPkIds());
        assertNull(load(GROUP, group));
        // The refusal text names the referencing entity and field.
        assertEquals("“oatr_reviewobject”的字段“reviewgroup”引用了此数据，不能被删除。", result.getMessages().get(0).text());
    }
}
