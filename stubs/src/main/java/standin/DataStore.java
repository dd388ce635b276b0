/*
 * Stand-in for the host platform's database: one in-memory store of records by entity name, the
 * app parameters and the parameter root org, loaded from a JSON data file. Loads give copies, so
 * only a save changes the store.
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;

public final class DataStore {
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    private static Map<String, List<DynamicObject>> records = new HashMap<>();
    private static final Map<String, Object> appParams = new HashMap<>();
    private static long paramRootOrgId;

    private DataStore() {
    }

    /**
     * Reads a data file: {"records": {entity: [record, ...]}, "appParams": [{"appId", "orgId",
     * "key", "value"}], "paramRootOrgId": id}. It empties the caches of the earlier store.
     */
    public static void load(String dataFile) throws IOException {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        records = new HashMap<>();
        for (Map.Entry<String, JsonElement> entity : root.getAsJsonObject("records").entrySet()) {
            records.put(entity.getKey(), toRows(entity.getKey(), entity.getValue()));
        }
        appParams.clear();
        if (root.has("appParams")) {
            for (JsonElement param : root.getAsJsonArray("appParams")) {
                JsonObject p = param.getAsJsonObject();
                JsonPrimitive value = p.getAsJsonPrimitive("value");
                Object v = value.isBoolean() ? value.getAsBoolean()
                        : value.isNumber() ? (Object) value.getAsInt() : value.getAsString();
                appParams.put(paramKey(p.get("appId").getAsString(), p.get("orgId").getAsLong(),
                        p.get("key").getAsString()), v);
            }
        }
        paramRootOrgId = root.has("paramRootOrgId") ? root.get("paramRootOrgId").getAsLong() : 0L;
        ThreadCache.clear();
        EntityLocalCacheService.clearAll();
    }

    /** The store's own records of an entity, not copies. */
    public static List<DynamicObject> records(String entityName) {
        return records.getOrDefault(entityName, new ArrayList<>());
    }

    /** Copies of the records that match every filter. */
    public static List<DynamicObject> load(String entityName, QFilter[] filters) {
        return records(entityName).stream().filter(record -> matches(record, filters))
                .map(record -> record.copy(true)).collect(Collectors.toList());
    }

    /**
     * Flat rows keyed as selected: one per record, or one per entry row when a selected field or a
     * filter names an entry ("entry.field"). A selected referenced object gives its id.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).filter(f -> !f.isEmpty())
                .collect(Collectors.toList());
        List<String> names = new ArrayList<>(fields);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            filter.collectProperties(names);
        }
        String entry = names.stream().filter(name -> name.indexOf('.') > 0)
                .map(name -> name.substring(0, name.indexOf('.')))
                .filter(prefix -> records(entityName).stream()
                        .anyMatch(record -> record.get(prefix) instanceof DynamicObjectCollection))
                .findFirst().orElse(null);
        DynamicObjectCollection result = new DynamicObjectCollection(entityName);
        for (DynamicObject record : records(entityName)) {
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(entityName);
                    view.getValues().putAll(record.getValues());
                    row.getValues().forEach((key, value) -> view.set(entry + "." + key, value));
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (matches(view, filters)) {
                    DynamicObject flat = new DynamicObject(entityName);
                    for (String field : fields) {
                        Object value = view.get(field);
                        flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    result.add(flat);
                }
            }
        }
        return result;
    }

    /** Stores a copy of the bill in place of the record with its id, or adds it. */
    public static void save(DynamicObject bill) {
        // Unlike the platform, which gives a new bill an id when it saves it, this stub keeps the
        // pk as it is, so bills whose pk is null replace one another.
        List<DynamicObject> list = records.computeIfAbsent(bill.getEntityName(), k -> new ArrayList<>());
        list.removeIf(record -> Objects.equals(record.getPkValue(), bill.getPkValue()));
        list.add(bill.copy(true));
    }

    public static Object appParam(String appId, Long orgId, String key) {
        return orgId == null ? null : appParams.get(paramKey(appId, orgId, key));
    }

    public static long paramRootOrgId() {
        return paramRootOrgId;
    }

    public static Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new HashMap<>();
        records.forEach((entity, list) -> copy.put(entity,
                list.stream().map(record -> record.copy(true)).collect(Collectors.toList())));
        return copy;
    }

    public static void restore(Map<String, List<DynamicObject>> snapshot) {
        records = snapshot;
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(record));
    }

    private static String paramKey(String appId, long orgId, String key) {
        return appId + "|" + orgId + "|" + key;
    }

    private static List<DynamicObject> toRows(String entityName, JsonElement array) {
        List<DynamicObject> rows = new ArrayList<>();
        for (JsonElement element : array.getAsJsonArray()) {
            rows.add(toObject(entityName, element.getAsJsonObject()));
        }
        return rows;
    }

    private static DynamicObject toObject(String entityName, JsonObject json) {
        DynamicObject object = new DynamicObject(entityName);
        for (Map.Entry<String, JsonElement> property : json.entrySet()) {
            object.set(property.getKey(), toValue(property.getKey(), property.getValue()));
        }
        return object;
    }

    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return toObject(name, json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (DynamicObject row : toRows(name, json)) {
                if (!row.containsProperty("seq")) {
                    row.set("seq", Long.valueOf(rows.size() + 1));
                }
                rows.add(row);
            }
            return rows;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        // Any text shaped like yyyy-MM-dd becomes a Date, even in a field meant for text; the
        // platform types each value by the field its metadata defines.
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return text;
    }
}
