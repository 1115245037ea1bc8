/*
 * Stand-in for the host platform's database: an in-memory store with one table per entity, typed
 * by the schema file src/main/resources/oatr_schema.json. Records keep references as ids and
 * entries as lists of rows. Operations run in transactions that are restored on an exception;
 * writes made in a requires-new transaction survive that restore. The runner reads and writes the
 * whole store as one JSON file.
 */
package kd.bos.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Kind;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    public static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, DynamicObjectType> types = new HashMap<>();
    private final Map<String, String> tableOf = new HashMap<>();
    private Map<String, TreeMap<Long, Map<String, Object>>> tables = new TreeMap<>();
    private final Deque<Map<String, TreeMap<Long, Map<String, Object>>>> snapshots = new ArrayDeque<>();
    private int requiresNewDepth;
    private long seq = 1000L;

    private DataStore() {
        try (InputStream in = DataStore.class.getResourceAsStream("/oatr_schema.json")) {
            Map<String, Object> schema = JSON.readValue(in, Map.class);
            schema.forEach((entity, spec) -> {
                if (spec instanceof Map) {
                    types.put(entity, buildType(entity, (Map<String, Object>) spec));
                    tableOf.put(entity, entity);
                }
            });
            schema.forEach((entity, spec) -> {
                if (spec instanceof String) {
                    types.put(entity, buildType(entity, (Map<String, Object>) schema.get(spec)));
                    tableOf.put(entity, (String) spec);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DataStore get() {
        return INSTANCE;
    }

    /** Field spec: "" plain, "entity" reference, ["entity"] multi-reference rows, {...} entry rows. */
    private DynamicObjectType buildType(String name, Map<String, Object> spec) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addPlain("id");
        spec.forEach((prop, kind) -> {
            if (kind instanceof Map) {
                type.addEntry(prop, buildType(prop, (Map<String, Object>) kind));
            } else if (kind instanceof List) {
                DynamicObjectType row = new DynamicObjectType(prop);
                row.addPlain("id");
                row.addRef("fbasedataid", (String) ((List<?>) kind).get(0));
                type.addEntry(prop, row);
            } else if ("".equals(kind)) {
                type.addPlain(prop);
            } else {
                type.addRef(prop, (String) kind);
            }
        });
        return type;
    }

    public DynamicObjectType type(String entity) {
        DynamicObjectType type = types.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("entity not in schema: " + entity);
        }
        return type;
    }

    private TreeMap<Long, Map<String, Object>> table(String entity) {
        type(entity);
        return tables.computeIfAbsent(tableOf.get(entity), k -> new TreeMap<>());
    }

    // ---- the store file -------------------------------------------------------------------

    public void clear() {
        tables = new TreeMap<>();
        snapshots.clear();
        seq = 1000L;
    }

    public void read(Path file) throws IOException {
        clear();
        Map<String, List<Map<String, Object>>> content = JSON.readValue(file.toFile(), Map.class);
        content.forEach((entity, records) -> records.forEach(record -> put(entity, record)));
    }

    public void write(Path file) throws IOException {
        Map<String, Collection<Map<String, Object>>> content = new TreeMap<>();
        tables.forEach((entity, records) -> content.put(entity, records.values()));
        Files.writeString(file, JSON.writeValueAsString(content));
    }

    /** Puts a record given as stored values, giving it and its rows ids where they have none. */
    public long put(String entity, Map<String, Object> record) {
        DynamicObject obj = new DynamicObject(type(entity));
        record.forEach((key, value) -> assign(obj, key, value, new HashMap<>()));
        return save(obj);
    }

    // ---- objects from and to records --------------------------------------------------------

    /** Sets a field of an object from its stored form: ids for references, row lists for entries. */
    public void assign(DynamicObject obj, String key, Object value, Map<String, DynamicObject> cache) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Kind kind = type.getKind(key);
        if (kind == Kind.REF) {
            long id = toLong(value);
            String target = type.getRefTarget(key);
            obj.set(key, id == 0L ? null : cache.computeIfAbsent(tableOf.get(target) + "#" + id,
                    k -> DynamicObject.reference(type(target), id)));
        } else if (kind == Kind.ENTRY) {
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key));
            for (Object rowValue : value == null ? List.of() : (List<?>) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                Map<String, Object> rowRecord = rowValue instanceof Map
                        ? (Map<String, Object>) rowValue : Map.of("fbasedataid", rowValue);
                rowRecord.forEach((k, v) -> assign(row, k, v, cache));
                rows.add(row);
            }
            obj.set(key, rows);
        } else {
            obj.set(key, value);
        }
    }

    private DynamicObject toObject(String entity, Map<String, Object> record, Map<String, DynamicObject> cache) {
        DynamicObject obj = new DynamicObject(type(entity));
        record.forEach((key, value) -> assign(obj, key, value, cache));
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** Fills a reference object with the fields of the record it points at. */
    public void fill(DynamicObject ref) {
        String entity = ref.getDynamicObjectType().getName();
        Map<String, Object> record = table(entity).get(toLong(ref.getValues().get("id")));
        if (record != null) {
            toObject(entity, record, new HashMap<>()).getValues().forEach(ref.getValues()::putIfAbsent);
        }
    }

    /** A fresh id for a new record. */
    public long newId() {
        return ++seq;
    }

    private Map<String, Object> toRecord(DynamicObject obj) {
        Map<String, Object> record = new LinkedHashMap<>();
        long id = toLong(obj.getValues().get("id"));
        if (id == 0L) {
            obj.set("id", newId());
        }
        seq = Math.max(seq, id);
        obj.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toRecord(row)));
                record.put(key, rows);
            } else if (value instanceof DynamicObject) {
                record.put(key, toLong(((DynamicObject) value).getValues().get("id")));
            } else {
                record.put(key, key.equals("id") ? toLong(value) : value);
            }
        });
        return record;
    }

    // ---- reads and writes --------------------------------------------------------------------

    public List<DynamicObject> load(String entity, QFilter[] filters) {
        Map<String, DynamicObject> cache = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : table(entity).values()) {
            if (matches(entity, record, filters)) {
                result.add(toObject(entity, record, cache));
            }
        }
        return result;
    }

    /** Flat rows keyed by the asked dotted names, one per row of the entry they go through. */
    public List<DynamicObject> flatRows(String entity, String fields, QFilter[] filters) {
        String[] names = fields.split(",");
        DynamicObjectType flat = new DynamicObjectType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : table(entity).values()) {
            if (!matches(entity, record, filters)) {
                continue;
            }
            String entry = null;
            for (String name : names) {
                String head = name.trim().split("\\.")[0];
                if (type(entity).getKind(head) == Kind.ENTRY) {
                    entry = head;
                }
            }
            List<Map<String, Object>> rows = entry == null ? null : (List<Map<String, Object>>) record.get(entry);
            List<Map<String, Object>> each = rows == null || rows.isEmpty() ? Collections.singletonList(null) : rows;
            for (Map<String, Object> row : each) {
                DynamicObject obj = new DynamicObject(flat);
                for (String name : names) {
                    String trimmed = name.trim();
                    List<Object> values;
                    if (entry != null && trimmed.startsWith(entry + ".")) {
                        values = row == null ? List.of() : values(type(entity).getEntryType(entry), row, trimmed.substring(entry.length() + 1));
                    } else {
                        values = values(type(entity), record, trimmed);
                    }
                    obj.set(trimmed, values.isEmpty() ? null : values.get(0));
                }
                result.add(obj);
            }
        }
        return result;
    }

    /** Saves an object over its stored record; fields the object does not carry are kept. */
    public long save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        Map<String, Object> record = toRecord(obj);
        long id = toLong(record.get("id"));
        Map<String, Object> stored = table(entity).get(id);
        Map<String, Object> merged = stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
        merged.putAll(record);
        write(entity, id, merged);
        obj.getDataEntityState().setFromDatabase(true);
        return id;
    }

    public void delete(String entity, long id) {
        write(entity, id, null);
    }

    private void write(String entity, long id, Map<String, Object> record) {
        List<Map<String, TreeMap<Long, Map<String, Object>>>> targets = new ArrayList<>();
        targets.add(tables);
        if (requiresNewDepth > 0) {
            targets.addAll(snapshots);
        }
        for (Map<String, TreeMap<Long, Map<String, Object>>> target : targets) {
            TreeMap<Long, Map<String, Object>> table = target.computeIfAbsent(tableOf.get(entity), k -> new TreeMap<>());
            if (record == null) {
                table.remove(id);
            } else {
                table.put(id, (Map<String, Object>) copy(record));
            }
        }
    }

    /**
     * The entity and field of a stored record of another table that references the record, through a
     * reference, multi-reference or entry-row field, or null; tables of the ignored entities are skipped.
     */
    public String[] referrer(String entity, long id, Collection<String> ignored) {
        String table = tableOf.get(entity);
        for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> other : tables.entrySet()) {
            if (other.getKey().equals(table) || ignored.stream().anyMatch(e -> other.getKey().equals(tableOf.get(e.trim())))) {
                continue;
            }
            for (Map<String, Object> record : other.getValue().values()) {
                String field = referringField(type(other.getKey()), record, table, id);
                if (field != null) {
                    return new String[]{other.getKey(), field};
                }
            }
        }
        return null;
    }

    private String referringField(DynamicObjectType type, Map<String, Object> record, String table, long id) {
        for (String prop : type.getProperties()) {
            if (type.getKind(prop) == Kind.REF && table.equals(tableOf.get(type.getRefTarget(prop))) && toLong(record.get(prop)) == id) {
                return prop;
            }
            if (type.getKind(prop) == Kind.ENTRY && record.get(prop) != null) {
                for (Map<String, Object> row : (List<Map<String, Object>>) record.get(prop)) {
                    String field = referringField(type.getEntryType(prop), row, table, id);
                    if (field != null) {
                        return prop + "." + field;
                    }
                }
            }
        }
        return null;
    }

    // ---- transactions ------------------------------------------------------------------------

    public void begin() {
        snapshots.push((Map<String, TreeMap<Long, Map<String, Object>>>) copy(tables));
    }

    public void commit() {
        snapshots.pop();
    }

    public void rollback() {
        tables = snapshots.pop();
    }

    /** Writes made until the matching {@link #endRequiresNew()} outlive a rollback. */
    public void beginRequiresNew() {
        requiresNewDepth++;
    }

    public void endRequiresNew() {
        requiresNewDepth--;
    }

    private static Object copy(Object value) {
        if (value instanceof TreeMap) {
            TreeMap<Object, Object> copy = new TreeMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copy.put(k, copy(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            ((List<?>) value).forEach(v -> copy.add(copy(v)));
            return copy;
        }
        return value;
    }

    // ---- filters -----------------------------------------------------------------------------

    private boolean matches(String entity, Map<String, Object> record, QFilter[] filters) {
        return matches(type(entity), record, filters == null ? List.of() : Arrays.stream(filters).filter(Objects::nonNull).toList());
    }

    /** Filters through the same entry must all hold on one of its rows, as a database join gives. */
    private boolean matches(DynamicObjectType type, Map<String, Object> record, List<QFilter> filters) {
        Map<String, List<QFilter>> rowFilters = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            int dot = filter.getProperty().indexOf('.');
            String head = dot < 0 ? null : filter.getProperty().substring(0, dot);
            if (head != null && type.getKind(head) == Kind.ENTRY) {
                rowFilters.computeIfAbsent(head, k -> new ArrayList<>()).add(
                        new QFilter(filter.getProperty().substring(dot + 1), filter.getCP(), filter.getValue()));
            } else if (!matches(values(type, record, filter.getProperty()), filter)) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : rowFilters.entrySet()) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) record.get(entry.getKey());
            if (rows == null || rows.stream().noneMatch(row -> matches(type.getEntryType(entry.getKey()), row, entry.getValue()))) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(List<Object> values, QFilter filter) {
        Object expected = filter.getValue();
        for (Object value : values) {
            boolean hit;
            switch (filter.getCP()) {
                case "=":
                    hit = eq(value, expected);
                    break;
                case "!=":
                case "<>":
                    hit = !eq(value, expected);
                    break;
                case "in":
                    hit = in(value, expected);
                    break;
                case "not in":
                    hit = !in(value, expected);
                    break;
                // Any operator other than =, !=, <>, in and not in throws here, whereas the
                // platform's queries also accept others such as > and like.
                default:
                    throw new IllegalArgumentException("unsupported compare: " + filter.getCP());
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    private static boolean in(Object value, Object expected) {
        Collection<?> options = expected instanceof Object[] ? List.of((Object[]) expected) : (Collection<?>) expected;
        return options.stream().anyMatch(option -> eq(value, option));
    }

    private static boolean eq(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        // Null and the empty string compare equal here, unlike SQL, where a comparison with NULL
        // is never true.
        return Objects.equals(a == null ? "" : a.toString(), b == null ? "" : b.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return value == null ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Values at a dotted path of a record, through references and entry rows; a reference gives its id. */
    private List<Object> values(DynamicObjectType type, Map<String, Object> record, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (head.endsWith("_id") && type.getKind(head.substring(0, head.length() - 3)) == Kind.REF) {
            head = head.substring(0, head.length() - 3);
        }
        Object value = record.get(head);
        List<Object> result = new ArrayList<>();
        if (type.getKind(head) == Kind.REF) {
            long id = toLong(value);
            Map<String, Object> target = id == 0L ? null : table(type.getRefTarget(head)).get(id);
            if (rest == null || "id".equals(rest)) {
                // "<ref>.id" is the stored id itself, also when the record it points at is gone
                result.add(id);
            } else if (target != null) {
                result.addAll(values(type(type.getRefTarget(head)), target, rest));
            }
        } else if (type.getKind(head) == Kind.ENTRY) {
            for (Map<String, Object> row : value == null ? List.<Map<String, Object>>of() : (List<Map<String, Object>>) value) {
                result.addAll(rest == null ? List.of(row.get("id")) : values(type.getEntryType(head), row, rest));
            }
        } else if (rest == null) {
            result.add(value);
        }
        return result;
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }
}
