/*
 * Batch readers for accounts, cash flow items and account books, each turning a set of ids into a
 * map from one cached load. The account and cash flow lookups share load, which returns nothing
 * for an empty id set. The two required-dimension counters share countRequiredCheckItems. Ids not
 * found in the data are absent from the maps rather than mapped to a default.
 */
package kd.fi.fr.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 科目、现金流量项目和会计账簿信息的批量读取
 */
public class AccountBookUtil {
    private static final String ENTITY_ACCOUNT = "bd_accountview";
    private static final String ENTITY_CASHFLOWITEM = "gl_cashflowitem";
    private static final String ENTITY_ACCOUNTBOOK = "gl_accountbook";
    /** 科目未设置方向控制时视为不控制 */
    private static final int ACCOUNT_DIRECTION_NOCONTROL = 1;

    /**
     * 科目方向控制：1不控制，2仅借方，3仅贷方
     */
    public static Map<Long, Integer> getAccountDirection(Set<Long> accountIds) {
        Map<Long, Integer> directions = new HashMap<>(accountIds.size());
        for (DynamicObject account : load(ENTITY_ACCOUNT, "id,directioncontrol", accountIds)) {
            int direction = account.getInt("directioncontrol");
            // An unset direction reads as 0 and is reported as 1, so a stored 0 gives 1 and a
            // stored 3 stays 3; callers never see 0.
            directions.put(account.getLong("id"), direction == 0 ? ACCOUNT_DIRECTION_NOCONTROL : direction);
        }
        return directions;
    }

    /**
     * 科目是否核算外币
     */
    public static Map<Long, Boolean> isSupportOtherCurrency(Set<Long> accountIds) {
        Map<Long, Boolean> supports = new HashMap<>(accountIds.size());
        for (DynamicObject account : load(ENTITY_ACCOUNT, "id,foreigncurrency", accountIds)) {
            supports.put(account.getLong("id"), account.getBoolean("foreigncurrency"));
        }
        return supports;
    }

    /**
     * 科目必录核算维度的个数
     */
    public static Map<Long, Integer> getAllCheckitementry(Set<Long> accountIds) {
        return countRequiredCheckItems(ENTITY_ACCOUNT, accountIds);
    }

    /**
     * 主表项目必录核算维度的个数
     */
    public static Map<Long, Integer> getAllMaincfItemCheckitementry(Set<Long> maincfItemIds) {
        return countRequiredCheckItems(ENTITY_CASHFLOWITEM, maincfItemIds);
    }

    /**
     * 核算组织+账簿类型对应的期间类型（bookInfo）及当前期间开始日期（dateInfo），键为"组织id_账簿类型id"
     */
    public static Map<String, Map<String, Object>> getAllPeriodWithBook(Set<Long> orgIds, Set<Long> bookTypeIds) {
        Map<String, Map<String, Object>> allBookInfo = new HashMap<>(2);
        // When either set is empty the result has neither inner key, so callers must allow for
        // missing bookInfo and dateInfo.
        if (orgIds.isEmpty() || bookTypeIds.isEmpty()) {
            return allBookInfo;
        }
        Map<String, Object> bookInfo = new HashMap<>(16);
        Map<String, Object> dateInfo = new HashMap<>(16);
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("booktype", "in", bookTypeIds));
        for (DynamicObject book : BusinessDataServiceHelper
                .loadFromCache(ENTITY_ACCOUNTBOOK, "org,booktype,periodtype,curperiod", filter.toArray()).values()) {
            // For example, org 100 with book type 7 gives the key 100_7; a second book with the
            // same pair overwrites the first.
            String uniqueId = book.getLong("org_id") + "_" + book.getLong("booktype_id");
            bookInfo.put(uniqueId, book.getLong("periodtype_id"));
            // This is the begin date of the book's current period, read through the curperiod
            // reference.
            dateInfo.put(uniqueId, book.getDate("curperiod.begindate"));
        }
        allBookInfo.put("bookInfo", bookInfo);
        allBookInfo.put("dateInfo", dateInfo);
        return allBookInfo;
    }

    /**
     * 数量核算科目的计量单位id，非数量核算科目返回0
     */
    public static Long getUnitIdBasedAccountSubject(DynamicObject account) {
        // An account with isqty true and unit 55 gives 55; any non-quantity account gives 0
        // whatever unit it holds.
        return account.getBoolean("isqty") ? account.getLong("measureunit_id") : 0L;
    }

    private static Map<Long, Integer> countRequiredCheckItems(String entityName, Set<Long> ids) {
        Map<Long, Integer> counts = new HashMap<>(ids.size());
        for (DynamicObject item : load(entityName, "id,checkitementry.isrequire", ids)) {
            // Only dimension rows flagged required are counted, so an item with none maps to 0
            // instead of being absent.
            int count = 0;
            for (DynamicObject checkItem : item.getDynamicObjectCollection("checkitementry")) {
                if (checkItem.getBoolean("isrequire")) {
                    count++;
                }
            }
            counts.put(item.getLong("id"), count);
        }
        return counts;
    }

    private static Collection<DynamicObject> load(String entityName, String selectFields, Set<Long> ids) {
        if (ids.isEmpty()) {
            // An empty id set returns an empty list without querying.
            return Collections.emptyList();
        }
        return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, new QFilter("id", "in", ids).toArray())
                .values();
    }
}
