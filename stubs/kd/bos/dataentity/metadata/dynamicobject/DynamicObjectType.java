/*
 * Stand-in for the host platform's entity type: the fields of one entity (or entry row) as the
 * schema file lists them. Not the host's code.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType implements Serializable {

    /** A plain value, a reference to an entity, or rows of an entry (multi-reference rows too). */
    public enum Kind { PLAIN, REF, ENTRY }

    private final String name;
    private final Map<String, Kind> kinds = new LinkedHashMap<>();
    private final Map<String, String> refTargets = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return new ArrayList<>(kinds.keySet());
    }

    public void addPlain(String prop) {
        kinds.put(prop, Kind.PLAIN);
    }

    public void addRef(String prop, String target) {
        kinds.put(prop, Kind.REF);
        refTargets.put(prop, target);
    }

    public void addEntry(String prop, DynamicObjectType rowType) {
        kinds.put(prop, Kind.ENTRY);
        entryTypes.put(prop, rowType);
    }

    public Kind getKind(String prop) {
        return kinds.get(prop);
    }

    public String getRefTarget(String prop) {
        return refTargets.get(prop);
    }

    public DynamicObjectType getEntryType(String prop) {
        return entryTypes.get(prop);
    }
}
