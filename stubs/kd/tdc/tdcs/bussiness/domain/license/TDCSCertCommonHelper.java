/*
 * Stand-in for the licence server: it always refuses (STATE FORBID with a DATA message). There is
 * no key, setting or path that passes it.
 */
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.List;
import java.util.Map;

public final class TDCSCertCommonHelper {

    private TDCSCertCommonHelper() {
    }

    public static Map<String, Object> verifyCertByEmployeeIds(String productCode, String billNumber, List<Long> empIds) {
        return Map.of("STATE", "FORBID", "DATA", Map.of("message", "No product licence is available for " + billNumber + "."));
    }
}
