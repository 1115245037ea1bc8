package kd.tdc.oatr;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of the operation tests: an empty store before each test, records put as stored values
 * (references as ids, entries as row lists), and operations run through the engine.
 */
public abstract class OpTestSupport {

    protected static final DataStore STORE = DataStore.get();

    @BeforeEach
    void clearStore() {
        STORE.clear();
        System.setProperty("kd.currUserId", "1");
    }

    /** Stores a record from name/value pairs and returns its id. */
    protected static long put(String entity, Object... nameValues) {
        return STORE.put(entity, map(nameValues));
    }

    protected static Map<String, Object> map(Object... nameValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }

    protected static DynamicObject load(String entity, long id) {
        return STORE.load(entity, new QFilter[]{new QFilter("id", "=", id)}).stream().findFirst().orElse(null);
    }

    /** Runs an operation on stored records, with option variables given as name/value pairs. */
    protected static OperationResult run(String entity, String operation, long[] ids, String... options) {
        // One load, as the host loads the selected records, so references to one record share an instance.
        List<DynamicObject> loaded = STORE.load(entity, new QFilter[]{new QFilter("id", "in", Arrays.stream(ids).boxed().toList())});
        DynamicObject[] data = Arrays.stream(ids).mapToObj(id -> loaded.stream().filter(o -> o.getLong("id") == id)
                .findFirst().orElseThrow()).toArray(DynamicObject[]::new);
        return run(entity, operation, data, options);
    }

    protected static OperationResult run(String entity, String operation, DynamicObject[] data, String... options) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate(operation, entity, data, option);
    }

    protected static long[] ids(long... ids) {
        return ids;
    }
}
