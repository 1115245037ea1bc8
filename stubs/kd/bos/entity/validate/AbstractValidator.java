/*
 * Stand-in for the host platform's validator base: the engine hands it the records still valid,
 * the option and the operation key; a message of any level takes its record out of the operation.
 */
package kd.bos.entity.validate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private OperationResult result;
    private Map<ExtendedDataEntity, Boolean> failed;

    /** Called by the engine before {@link #validate()}. */
    public void init(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey,
                     OperationResult result, Map<ExtendedDataEntity, Boolean> failed) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.result = result;
        this.failed = failed;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        result.addMessage(dataEntity.getBillPkId(), message, level);
        failed.put(dataEntity, Boolean.TRUE);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
