/*
 * Reads profit centres from their base data entity, either grouped by owning organisation from one
 * query or singly by id from cache.
 */
package kd.fi.fr.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心
 */
public class ProfitCenterHelper {
    private static final String ENTITY_PROFITCENTER = "bd_profitcenter";

    /**
     * 组织id对应的利润中心id（按id排序），没有利润中心的组织不在结果中
     */
    public static Map<Long, List<Long>> getProfitCenterIdsByUnitMapping(Set<Long> orgIds) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(ENTITY_PROFITCENTER, "id, org",
                new QFilter("org", "in", orgIds).toArray()));
        // Sorting by id before grouping makes each org's list ascending, so a caller taking the
        // first entry gets the lowest id; centres 9005 and 9002 of one org give [9002, 9005].
        rows.sort(Comparator.comparingLong(row -> row.getLong("id")));
        Map<Long, List<Long>> profitCenters = new LinkedHashMap<>(orgIds.size());
        for (DynamicObject row : rows) {
            profitCenters.computeIfAbsent(row.getLong("org"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        return profitCenters;
    }

    public static DynamicObject getProfitCenterById(Long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_PROFITCENTER);
    }
}
