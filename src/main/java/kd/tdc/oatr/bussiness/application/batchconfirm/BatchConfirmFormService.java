/*
 * Base class inherited unchanged by the batch start, end, stop, reposition and evaluation form
 * services, so each of them gets the same validate-only check, run from an operation plugin before
 * the transaction.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 批量确认表单服务：批量确认表单仅校验所选数据时（选项变量 batchconfirm_validate 为 "true"），
 * 取消本次操作，只返回校验结果。
 */
public abstract class BatchConfirmFormService {

    /**
     * 批量确认表单设置的选项变量
     */
    public static final String VALIDATE_ONLY = "batchconfirm_validate";

    public void cancelOpBeforeExecuteOperationTransaction(BeforeOperationArgs args, AbstractOperationServicePlugIn plugIn) {
        // Only the exact string "true" cancels; any other value lets the operation go on.
        if ("true".equals(plugIn.getOption().getVariableValue(VALIDATE_ONLY))) {
            args.setCancel(true);
        }
    }
}
