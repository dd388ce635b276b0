/*
 * Stand-in for the host platform's SystemParamServiceHelper: app parameters from the data file.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import standin.DataStore;

public class SystemParamServiceHelper {
    /** The parameter's value, or null when it is not set for the app and org. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return DataStore.appParam(param.getAppId(), param.getOrgId(), key);
    }
}
