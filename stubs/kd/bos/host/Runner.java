/*
 * Stand-in for the host's part of running an operation from a form, as a command line:
 *   Runner STORE.json ENTITY OPERATION DATA.json [NAME=VALUE...]
 * It loads the store file, builds the records of DATA.json (a record with an id is loaded from the
 * store and the given fields are set over it; one without is new), runs the operation with the
 * NAME=VALUE pairs as option variables, prints the result and writes the store back. The current
 * user id is the system property kd.currUserId.
 */
package kd.bos.host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: Runner STORE.json ENTITY OPERATION DATA.json [NAME=VALUE...]");
            System.exit(2);
        }
        DataStore store = DataStore.get();
        Path storeFile = Path.of(args[0]);
        store.read(storeFile);
        String entity = args[1];
        List<Map<String, Object>> records = DataStore.JSON.readValue(Path.of(args[3]).toFile(), List.class);
        // One load for all stored records, so references to one record share an instance.
        List<Object> ids = records.stream().map(record -> record.get("id")).filter(Objects::nonNull).toList();
        List<DynamicObject> stored = store.load(entity, new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> data = new ArrayList<>();
        for (Map<String, Object> record : records) {
            DynamicObject obj = stored.stream().filter(o -> record.get("id") != null
                    && o.getLong("id") == DataStore.toLong(record.get("id"))).findFirst().orElse(null);
            if (obj == null) {
                obj = new DynamicObject(store.type(entity));
            }
            DynamicObject target = obj;
            record.forEach((key, value) -> store.assign(target, key, value, new HashMap<>()));
            data.add(obj);
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], entity, data.toArray(new DynamicObject[0]), option);
        System.out.println("success: " + result.isSuccess() + ", done: " + result.getSuccessPkIds());
        result.getMessages().forEach(m -> System.out.println("record " + m.pkValue() + " [" + m.level() + "] " + m.text()));
        if (result.getMessage() != null) {
            System.out.println("failed: " + result.getMessage());
        }
        result.getBillNos().forEach((k, v) -> System.out.println("bill no: " + v));
        store.write(storeFile);
    }
}
