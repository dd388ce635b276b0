/*
 * Stand-in for the host platform's CloneUtils: a deep copy of a bill and its entry rows;
 * referenced objects keep their ids.
 */
package kd.bos.dataentity.entity;

public class CloneUtils {
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(DynamicObject dataEntity) {
        return dataEntity.copy(false);
    }
}
