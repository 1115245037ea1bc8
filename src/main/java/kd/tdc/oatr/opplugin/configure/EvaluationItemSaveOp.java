/*
 * Runs when an evaluation item is saved. It loads the grade score field and, inside the
 * transaction, sets every empty grade score in the gradeentry rows to zero, so that saved rows
 * always carry a number.
 */
package kd.tdc.oatr.opplugin.configure;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public final class EvaluationItemSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);

        args.getFieldKeys().add("gradescore");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        for (DynamicObject data : e.getDataEntities()) {
            fillNullGradeScores(data);
        }
    }

    /**
     * 将等级分录中为空的等级分数填充为0
     */
    private void fillNullGradeScores(DynamicObject data) {
        DynamicObjectCollection gradeEntries = data.getDynamicObjectCollection("gradeentry");
        // A record without a gradeentry collection is left as it is.
        if (gradeEntries == null) {
            return;
        }

        for (DynamicObject entry : gradeEntries) {
            // Only null scores are replaced; an explicit 0 or any other entered value stays
            // unchanged.
            if (entry.getBigDecimal("gradescore") == null) {
                entry.set("gradescore", BigDecimal.ZERO);
            }
        }
    }
}
