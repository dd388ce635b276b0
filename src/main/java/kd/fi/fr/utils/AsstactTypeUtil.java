/*
 * Reads an org's app parameter as a boolean and falls back to the default when the value is
 * missing or of another type.
 */
package kd.fi.fr.utils;

/**
 * 核算维度相关参数
 */
public class AsstactTypeUtil {
    /**
     * 参数值为布尔值时返回该值，否则返回默认值
     */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        Object value = BaseDataHelper.getFrParam(key, orgId);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
