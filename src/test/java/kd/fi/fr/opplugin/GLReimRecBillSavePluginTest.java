package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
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

class GLReimRecBillSavePluginTest {
    private static final String ENTITY = "fr_glreim_recbill";

    private static OperationRunner.Result save() throws Exception {
        return OperationRunner.run("stubs/data/recbill.json", ENTITY, "save", GLReimRecBillSavePlugin.class.getName());
    }

    private static DynamicObject stored(long id) {
        return DataStore.load(ENTITY, new QFilter("id", "=", id).toArray()).get(0);
    }

    private static List<String> messages(OperationRunner.Result result, String billNo) {
        return result.messages.stream().filter(m -> billNo.equals(m.getBillNo()))
                .peek(m -> assertEquals(ErrorLevel.Error, m.getLevel()))
                .map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void saveSetsDeptTrimsAccountsAndResetsUnpaidAmounts() throws Exception {
        OperationRunner.Result result = save();
        assertEquals(Arrays.asList(1L, 5L, 6L), result.successPkIds);
        assertNull(result.endedWith);

        DynamicObject good = stored(1);
        assertEquals(301L, good.get("dept"));
        DynamicObjectCollection rows = good.getDynamicObjectCollection("settleentry");
        // only leading and trailing spaces go
        assertEquals("6222 0001", rows.get(0).get("payeraccount"));
        assertEquals("6222-0002", rows.get(1).get("payeraccount"));
        // an earlier unpaid amount is overwritten, a missing one is set
        assertEquals(new BigDecimal("500.00"), rows.get(0).get("unpayamt"));
        assertEquals(new BigDecimal("-20.00"), rows.get(1).get("unpayamt"));
        assertEquals(302L, stored(5).get("dept"));
        assertEquals(new BigDecimal("60.00"), stored(5).getDynamicObjectCollection("settleentry").get(0).get("unpayamt"));

        // refused bills are neither changed nor saved
        assertNull(stored(3).getDynamicObjectCollection("settleentry").get(0).get("unpayamt"));
        assertNull(stored(4).get("dept"));
    }

    @Test
    void saveCheckAndTallyAmountCheckRefuseBrokenBills() throws Exception {
        OperationRunner.Result result = save();
        // save check: no settlement rows; zero amounts named by seq in one message
        List<String> empty = messages(result, "REC-002");
        assertEquals(1, empty.size());
        assertTrue(empty.get(0).contains("结算明细"), empty.get(0));
        List<String> zero = messages(result, "REC-003");
        assertEquals(1, zero.size());
        assertTrue(zero.get(0).contains("第2,3行"), zero.get(0));

        // salary substitute bill: only the pay type "A" row 2 (-50.00 against approved 100.00) is reported,
        // the pay type "B" row 1 is not checked
        List<String> tally = messages(result, "REC-004");
        assertEquals(1, tally.size());
        assertTrue(tally.get(0).startsWith("\u4ed8\u6b3e\u660e\u7ec6\u5206\u5f55\u884c\u53f72\uff1a"), tally.get(0));
        // fund substitute bill with the sign kept (REC-005) and a provision bill (REC-006) pass
        assertEquals(3, result.messages.size());
    }
}
