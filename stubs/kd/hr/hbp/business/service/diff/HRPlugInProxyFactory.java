/*
 * Stand-in for the HR base layer's extension plug-in factory: the plug-ins of an extension point
 * are the implementations registered with java.util.ServiceLoader (META-INF/services).
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(Object owner, Class<T> type, String extPointName, Object filter) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return new HRPluginProxy<>(plugins);
    }
}
