/*
 * Stand-in for the host platform's operation engine. It looks the plug-in of an entity's operation
 * up in src/main/resources/oatr_operations.json and calls its events in the host's order:
 * onPreparePropertys, onAddValidators, each validator (a record with a message of any level leaves
 * the operation; a delete ends with the host's reference check), beforeExecuteOperationTransaction
 * (which may cancel), then in a transaction beginOperationTransaction, the operation's own action
 * unless the plug-in cancelled it, and endOperationTransaction; on an exception the store is restored
 * and rollbackOperation is called; after a committed transaction, afterExecuteOperationTransaction.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.DataStore;

public final class OperationServiceHelper {

    private static final Map<String, Map<String, Map<String, Object>>> REGISTRY = readRegistry();

    private OperationServiceHelper() {
    }

    private static Map<String, Map<String, Map<String, Object>>> readRegistry() {
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/oatr_operations.json")) {
            return DataStore.JSON.readValue(in, Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static OperationResult executeOperate(String operateKey, String entityNumber,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        Map<String, Object> operation = REGISTRY.getOrDefault(entityNumber, Map.of()).get(operateKey);
        if (operation == null) {
            throw new IllegalArgumentException("no operation " + operateKey + " on " + entityNumber);
        }
        OperationResult result = new OperationResult();
        AbstractOperationServicePlugIn plugIn;
        try {
            plugIn = (AbstractOperationServicePlugIn) Class.forName((String) operation.get("plugin"))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugIn.init(option, operateKey, result);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorsArgs);
        if ("delete".equals(operation.get("type"))) {
            validatorsArgs.addValidator(referenceValidator(entityNumber, option));
        }

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            valid.add(new ExtendedDataEntity(dataEntity));
        }
        Map<ExtendedDataEntity, Boolean> failed = new IdentityHashMap<>();
        for (AbstractValidator validator : validatorsArgs.getValidators()) {
            if (valid.isEmpty()) {
                break;
            }
            validator.init(valid.toArray(new ExtendedDataEntity[0]), option, operateKey, result, failed);
            validator.validate();
            valid.removeIf(failed::containsKey);
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(valid);
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        DynamicObject[] data = beforeArgs.getDataEntities();
        if (beforeArgs.isCancel() || data.length == 0) {
            return result;
        }
        DataStore store = DataStore.get();
        store.begin();
        try {
            // New records of a save get their ids before the transaction events, as the host gives them.
            for (DynamicObject dataEntity : "save".equals(operation.get("type")) ? data : new DynamicObject[0]) {
                if (dataEntity.getLong("id") == 0L) {
                    dataEntity.set("id", store.newId());
                }
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(data);
            plugIn.beginOperationTransaction(beginArgs);
            if (!beginArgs.isCancelOperation()) {
                act(operation, data);
            }
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(data));
            store.commit();
        } catch (RuntimeException e) {
            store.rollback();
            plugIn.rollbackOperation(new RollbackOperationArgs(data));
            result.setSuccess(false);
            result.setMessage(String.valueOf(e));
            return result;
        }
        for (DynamicObject dataEntity : data) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(data));
        return result;
    }

    /**
     * The host's check of a delete, after the plug-in's validators: a record that a stored record of another
     * entity still references is refused, unless that entity is named in the option "ignorerefentityids".
     */
    private static AbstractValidator referenceValidator(String entityNumber, OperateOption option) {
        List<String> ignored = List.of(option.getVariableValue("ignorerefentityids", "").split(","));
        return new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    String[] referrer = DataStore.get().referrer(entityNumber, dataEntity.getDataEntity().getLong("id"), ignored);
                    if (referrer != null) {
                        addErrorMessage(dataEntity, "“" + referrer[0] + "”的字段“" + referrer[1] + "”引用了此数据，不能被删除。");
                    }
                }
            }
        };
    }

    /** The operation's own action: save (after setting the registry's field values), delete or nothing. */
    private static void act(Map<String, Object> operation, DynamicObject[] data) {
        String type = (String) operation.get("type");
        Map<String, Object> values = (Map<String, Object>) operation.getOrDefault("set", Map.of());
        for (DynamicObject dataEntity : data) {
            values.forEach(dataEntity::set);
            if ("save".equals(type)) {
                DataStore.get().save(dataEntity);
            } else if ("delete".equals(type)) {
                DataStore.get().delete(dataEntity.getDataEntityType().getName(), dataEntity.getLong("id"));
            }
        }
    }
}
