/*
 * Runs the payment bill submit operation through an operation runner on JSON data files, then
 * reloads bills from the data store to see what was saved. One test checks the amounts and profit
 * centres written on accepted bills. Another checks each validator's messages by bill number and
 * level. The third checks that a blank payee account aborts the whole batch with nothing
 * persisted.
 */
package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.OperationRunner;

class GLReimPayBillSubmitPluginTest {
    private static final String ENTITY = "fr_glreim_paybill";
    private static final String PLUGIN = GLReimPayBillSubmitPlugin.class.getName();

    /**
     * Runs submit with the plugin on one data file and returns the successful ids, the messages
     * and any message that ended the operation.
     */
    private static OperationRunner.Result submit(String dataFile) throws Exception {
        return OperationRunner.run("stubs/data/" + dataFile, ENTITY, "submit", PLUGIN);
    }

    private static DynamicObject stored(long id) {
        List<DynamicObject> found = DataStore.load(ENTITY, new QFilter("id", "=", id).toArray());
        // Expects the bill with that id to exist; get(0) throws if it is absent.
        return found.get(0);
    }

    private static List<String> messages(OperationRunner.Result result, String billNo, ErrorLevel level) {
        // Keeps only messages for one bill number at one error level, so the counts below are per
        // bill and level.
        return result.messages.stream().filter(m -> billNo.equals(m.getBillNo()) && m.getLevel() == level)
                .map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    /** Digits of a message without its bill number: the row numbers it names. */
    private static String digits(String message, String billNo) {
        // For PAY-009 with a message naming rows 2 and 3 this gives 23, because the bill number's
        // own digits are removed first.
        return message.replace(billNo, "").replaceAll("\\D", "");
    }

    @Test
    void submitSavesGoodBillsWithAmountsAndProfitCentres() throws Exception {
        OperationRunner.Result result = submit("paybill.json");
        // Only these three bills pass; the rest of the batch is refused by the validators checked
        // in the next test.
        assertEquals(Arrays.asList(1L, 2L, 11L), result.successPkIds);

        DynamicObject single = stored(1);
        // The unpaid amount copies the plan's pay amount on submit.
        assertEquals(new BigDecimal("100.00"), single.getDynamicObjectCollection("paymentplan").get(0).get("unpayamt"));
        DynamicObjectCollection tallys = single.getDynamicObjectCollection("tallydetails");
        assertEquals(new BigDecimal("70.00"), tallys.get(0).get("unreceiveamt"));
        // Only the first tally row gets an unreceived amount; the second stays null.
        assertNull(tallys.get(1).get("unreceiveamt"));
        assertEquals(9001L, single.getDynamicObject("cprofitcenter").getPkValue());

        DynamicObjectCollection plans = stored(2).getDynamicObjectCollection("paymentplan");
        assertEquals(new BigDecimal("20.00"), plans.get(2).get("unpayamt"));
        // customer -> org 300 (first of 9002/9005 by id), org payee 200 -> 9001, unlinked supplier -> none
        assertEquals(9002L, plans.get(0).getDynamicObject("paymentcprofitcenter").getPkValue());
        assertEquals(9001L, plans.get(1).getDynamicObject("paymentcprofitcenter").getPkValue());
        // A payee supplier with no linked organisation leaves the plan's profit centre empty
        // without failing the bill.
        assertNull(plans.get(2).get("paymentcprofitcenter"));
        assertEquals(new BigDecimal("100.00"),
                stored(2).getDynamicObjectCollection("tallydetails").get(0).get("unreceiveamt"));

        assertEquals(new BigDecimal("300.00"), stored(11).getDynamicObjectCollection("paymentplan").get(0).get("unpayamt"));
        // a refused bill stays as it was
        assertNull(stored(3).getDynamicObjectCollection("paymentplan").get(0).get("unpayamt"));
    }

    @Test
    void submitValidatorsReportEachBrokenRule() throws Exception {
        OperationRunner.Result result = submit("paybill.json");
        for (String good : new String[] { "PAY-001", "PAY-002", "PAY-011" }) {
            // Passing bills must have no messages at all, at any level.
            assertTrue(result.messages.stream().noneMatch(m -> good.equals(m.getBillNo())), good);
        }
        // GLReimPayBillSubmitValidator: totals, cash account (no bank checks), bank account and bank
        assertEquals(Collections.singletonList("\u8bb0\u8d26\u660e\u7ec6\u603b\u91d1\u989d\u3001\u4ed8\u6b3e\u8ba1\u5212\u603b\u91d1\u989d\u5fc5\u987b\u76f8\u7b49\u3002"),
                messages(result, "PAY-003", ErrorLevel.FatalError));
        assertEquals(Collections.singletonList("\u4ed8\u6b3e\u73b0\u91d1\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\u3002"),
                messages(result, "PAY-004", ErrorLevel.FatalError));
        // Both messages for this bill are expected in exactly this order.
        assertEquals(Arrays.asList("\u4ed8\u6b3e\u94f6\u884c\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                "\u4ed8\u6b3e\u94f6\u884c\u4e0d\u80fd\u4e3a\u7a7a\u3002"), messages(result, "PAY-005", ErrorLevel.FatalError));
        // disabled payee bank: header bank, and plan row 3 (row 1 has no bank)
        List<String> single = messages(result, "PAY-006", ErrorLevel.Error);
        // A single Error-level message naming the bill number is expected for the header case.
        assertEquals(1, single.size());
        assertTrue(single.get(0).contains("PAY-006"));
        List<String> multi = messages(result, "PAY-007", ErrorLevel.Error);
        assertEquals(1, multi.size());
        assertTrue(multi.get(0).contains("PAY-007"));
        // Only row 3 is named, so the message's digits reduce to 3.
        assertEquals("3", digits(multi.get(0), "PAY-007"));
        // account characters: header account, then plan rows 2 and 3 in one message
        assertEquals(1, messages(result, "PAY-008", ErrorLevel.Error).size());
        assertTrue(messages(result, "PAY-008", ErrorLevel.Error).get(0).contains("收款账号"));
        assertEquals(Collections.singletonList("23"),
                messages(result, "PAY-009", ErrorLevel.Error).stream().map(m -> digits(m, "PAY-009"))
                        .collect(Collectors.toList()));
        // pushed from a receipt bill: only row 2 (350.00 against unpaid 300.00) is over
        List<String> pushed = messages(result, "PAY-010", ErrorLevel.Error);
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).contains("第2行") && pushed.get(0).contains("300.00"));
        // Nine messages across the batch: one each for PAY-003, 004, 006, 007, 008, 009 and 010,
        // and two for PAY-005.
        assertEquals(9, result.messages.size());
    }

    @Test
    void blankPayeeAccountEndsTheOperationAndSavesNothing() throws Exception {
        OperationRunner.Result result = submit("paybill_blank_account.json");
        // The message that ended the operation names the bill and the plan row, and neither
        // validation messages nor successes are reported.
        assertTrue(result.endedWith.contains("PAY-002") && result.endedWith.contains("第2行"), result.endedWith);
        assertTrue(result.messages.isEmpty());
        assertTrue(result.successPkIds.isEmpty());
        // the good bill before it was handled, but the store was rolled back
        assertNull(stored(1).getDynamicObjectCollection("paymentplan").get(0).get("unpayamt"));
    }
}
