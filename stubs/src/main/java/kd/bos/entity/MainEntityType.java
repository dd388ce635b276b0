/*
 * Stand-in for the host platform's MainEntityType: the bill entity's property names.
 */
package kd.bos.entity;

import java.util.Map;

public class MainEntityType {
    private final Map<String, Object> allFields;

    public MainEntityType(Map<String, Object> allFields) {
        this.allFields = allFields;
    }

    public Map<String, Object> getAllFields() {
        return allFields;
    }
}
