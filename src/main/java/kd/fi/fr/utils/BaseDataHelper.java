/*
 * Reads one parameter of a fixed application for an organisation through the system parameter
 * cache and returns whatever object is stored under the key.
 */
package kd.fi.fr.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 基础资料及参数读取
 */
public class BaseDataHelper {
    /** 财务共享应用的应用ID */
    private static final String FR_APP_ID = "83bfebc8000017ac";

    /**
     * 读取组织的应用参数，未设置时返回null
     */
    public static Object getFrParam(String key, Long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(FR_APP_ID, orgId), key);
    }
}
