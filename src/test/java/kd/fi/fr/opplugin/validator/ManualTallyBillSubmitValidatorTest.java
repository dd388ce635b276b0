package kd.fi.fr.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import standin.OperationRunner;

/**
 * Runs ManualTallyBillSubmitValidator over stubs/data/manualtally.json (one bill per scenario) and
 * the two files whose bill ends the whole run.
 */
class ManualTallyBillSubmitValidatorTest {
    private static OperationRunner.Result result;
    private static final Map<String, String> messages = new HashMap<>();

    private static OperationRunner.Result run(String dataFile) throws Exception {
        return OperationRunner.run("stubs/data/" + dataFile, "fr_manualtallybill", "submit",
                ManualTallyBillSubmitValidator.class.getName());
    }

    @BeforeAll
    static void runMainFile() throws Exception {
        result = run("manualtally.json");
        for (ValidationErrorInfo info : result.messages) {
            assertEquals(ErrorLevel.Error, info.getLevel());
            assertNull(messages.put(info.getBillNo(), info.getMessage()), "one message per bill");
        }
    }

    private static DynamicObjectCollection rows(String billNo) {
        return result.bills.stream().filter(bill -> billNo.equals(bill.getString("billno"))).findFirst().get()
                .getDynamicObjectCollection("tallyentryentity");
    }

    private static void assertMessage(String billNo, String... fragments) {
        String message = messages.get(billNo);
        assertTrue(message != null, billNo + " has no message");
        for (String fragment : fragments) {
            assertTrue(message.contains(fragment), billNo + ": " + message);
        }
    }

    @Test
    void goodBillPassesWithItsAccountRemappedToTheVersionValidAtPeriodEnd() {
        assertNull(result.endedWith);
        // MT-OK also holds the passing side of checks 3-13 (e.g. row 8, a foreign-currency quantity
        // account, is checked against its row price, not its base price).
        assertFalse(messages.containsKey("MT-OK"));
        DynamicObject bank = rows("MT-OK").get(0).getDynamicObject("account");
        assertEquals(10022L, bank.getLong("id"));
        assertTrue(bank.getBoolean("isbank"), "the row holds the whole account record");
        assertEquals(19, messages.size());
    }

    @Test
    void versionChangeRemapsByPeriodEndAndRebuildsDimensionsAndUnit() {
        // The closed-period bill (period end 2023-12-31) goes back to the older version.
        assertEquals(10021L, rows("MT-CLOSEDPERIOD").get(0).getLong("account.id"));
        DynamicObjectCollection ok = rows("MT-OK");
        // Shared, private (createorg) and assigned (t_bd_account_u) accounts all resolve.
        assertEquals(6001L, ok.get(1).getLong("account.id"));
        assertEquals(2202L, ok.get(6).getLong("account.id"));
        assertEquals(1122L, ok.get(5).getLong("account.id"));
        // Dimension rows are rebuilt from the new account's check items, keeping the old values.
        DynamicObject dimension = ok.get(0).getDynamicObjectCollection("asstactentry").get(0);
        assertEquals(901L, dimension.getLong("fieldname_id"));
        assertTrue(dimension.getBoolean("isrequire"));
        assertEquals(5001L, dimension.getLong("value_id"));
        assertEquals(7001L, ok.get(5).getDynamicObjectCollection("asstactentry").get(0).getLong("value_id"));
        // A quantity account brings its measure unit; other rows get none.
        assertEquals(31L, ok.get(4).getLong("unit"));
        assertNull(ok.get(3).get("unit"));
    }

    @Test
    void eachBillStopsAtItsFirstFailingCheck() {
        assertMessage("MT-IMPORT", "导入校验");
        assertMessage("MT-NOAMOUNT", "第3行", "借贷金额");
        assertMessage("MT-DIR-CREDIT", "第2行", "2202", "贷方");
        assertMessage("MT-DIR-DEBIT", "第1行", "1405", "借方");
        assertMessage("MT-UNBALANCED", "借方金额合计不等于贷方金额合计");
        assertMessage("MT-PRICE", "单价应该大于0");
        assertMessage("MT-PRODUCT", "第1行单价*数量与实际发生额不符");
        assertMessage("MT-BIZDATE", "业务日期不能晚于记账日期");
        assertMessage("MT-NOEXPIRE", "到期日不能为空");
        assertMessage("MT-EXPIRED", "到期日不能早于业务日期");
        // Without a business date there is nothing to hold the expiry date against.
        assertFalse(messages.containsKey("MT-NOBIZDATE"));
        assertMessage("MT-DIMENSION", "第2行", "核算维度存在未填写必录项");
        assertFalse(messages.get("MT-DIMENSION").contains("主表"));
        assertMessage("MT-MAINDIM", "第2行", "主表核算维度存在未填写必录项");
        // Outside the book's open periods, and outside the bill's own period.
        assertMessage("MT-CLOSEDPERIOD", "记账期间范围");
        assertMessage("MT-OTHERPERIOD", "记账期间范围");
        // Only one check's text per bill: the later failures of MT-OTHERPERIOD's rows are not reached.
        assertEquals(messages.get("MT-CLOSEDPERIOD"), messages.get("MT-OTHERPERIOD"));
    }

    @Test
    void orgParametersSwitchTheBalanceAndQuantityChecks() {
        // An imbalance on off-balance accounts only is tolerated unless checkbwaccount is on.
        assertFalse(messages.containsKey("MT-BW-TOLERATED"));
        assertMessage("MT-BW-CHECKED", "借方金额合计不等于贷方金额合计");
        // ignoreqpaconsistent (org 200) lets MT-CF-OK's quantity x price mismatch through.
        assertFalse(messages.containsKey("MT-CF-OK"));
    }

    @Test
    void cashFlowChecks() {
        // checkmaincf "2": a bill with cash rows needs a main item on some non-cash row.
        assertMessage("MT-NOMAINCF", "主表项目未指定");
        // Cash net 100 against an inflow item of 60; MT-OK balances an outflow item negated.
        assertMessage("MT-MAINCFAMT", "“40.00”");
        // Cash-flow original currency on (org 200 from 2024-01-15): every non-cash row needs a
        // cash-flow currency, and the original amounts balance per currency.
        assertMessage("MT-CFCURRENCY", "第2行现金流量币种不可为空");
        assertFalse(messages.get("MT-CFCURRENCY").contains("第1行"));
        assertMessage("MT-CFORIAMT", "USD", "100.00", "80.00", "20.00");
        // Booked before the setting's start date, the bill is checked without it.
        assertFalse(messages.containsKey("MT-CF-NOTYET"));
    }

    @Test
    void errorsThatEndTheWholeRun() throws Exception {
        // 1131's only version valid at the period end that the org may use is missing: the others
        // are expired, private to or assigned to org 300, in another table or not audited.
        OperationRunner.Result noVersion = run("manualtally_no_version.json");
        assertTrue(noVersion.endedWith.contains("1131"), noVersion.endedWith);
        assertTrue(noVersion.messages.isEmpty());
        // The bill's cash-flow original currency flag differs from the account book's setting.
        OperationRunner.Result changed = run("manualtally_cf_changed.json");
        assertTrue(changed.endedWith.contains("现金流量原币启用发生变更"), changed.endedWith);
        assertTrue(changed.messages.isEmpty());
    }
}
