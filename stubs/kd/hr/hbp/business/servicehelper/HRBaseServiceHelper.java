/*
 * Stand-in for the HR base layer's data helper of one entity, over the in-memory store. Records
 * are always loaded whole, whatever fields are asked for.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Only queryOriginalArray passes the fields on, to DataStore.flatRows; loadOne turns the key into
 * an id filter, queryOne takes the first match or null, and deleteByFilter deletes each match by
 * its id.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] found = load(fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return DataStore.get().load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject loadOne(Object pk) {
        return queryOne("id", new QFilter[]{new QFilter("id", "=", DataStore.toLong(pk))});
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.get().load(entityName, filters).isEmpty();
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject found : DataStore.get().load(entityName, filters)) {
            DataStore.get().delete(entityName, found.getLong("id"));
        }
    }

    public void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.get().save(dataEntity);
        }
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return DataStore.get().flatRows(entityName, fields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(DataStore.get().type(entityName));
    }
}
