/*
 * Stand-in for the talent base's employee service: whether each employee is still employed, read
 * from the hrpi_employee records in the store (empstatus "1" = employed).
 */
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return empIds -> {
            Map<Long, Boolean> employed = new HashMap<>();
            for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee")
                    .query("empstatus", new QFilter[]{new QFilter("id", "in", empIds)})) {
                employed.put(employee.getLong("id"), "1".equals(employee.getString("empstatus")));
            }
            return employed;
        };
    }

    Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> empIds);
}
