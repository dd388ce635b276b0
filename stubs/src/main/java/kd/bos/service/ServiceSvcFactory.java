/*
 * Stand-in for the host platform's ServiceSvcFactory: serves the parameter service over the data
 * file's parameter root org.
 */
package kd.bos.service;

import kd.bos.param.service.IParameterHelperService;
import standin.DataStore;

public class ServiceSvcFactory {
    public static Object getService(Class<?> serviceType) {
        if (serviceType == IParameterHelperService.class) {
            return (IParameterHelperService) DataStore::paramRootOrgId;
        }
        throw new IllegalArgumentException("no stand-in for service " + serviceType.getName());
    }
}
