package kd.fi.fr.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import standin.OperationRunner;

class TallyApplyBillSubmitValidatorTest {
    private static final String SALARY = "\u85aa\u916c\u8ba1\u63d0\u62a5\u8d26\u5355";
    private static final String TAX = "\u7a0e\u91d1\u8ba1\u63d0\u62a5\u8d26\u5355";
    private static final String GENERAL = "\u603b\u8d26\u8bb0\u8d26\u5355";

    private static final String POSITIVE = "\u7b2c%1$s\u884c\uff0c\u539f%2$s\u8bb0\u8d26\u91d1\u989d\u4e3a\u6b63\uff0c\u51b2\u9500\u91d1\u989d\u4e0d\u5141\u8bb8\u4e3a\u6b63\u3002";
    private static final String NEGATIVE = "\u7b2c%1$s\u884c\uff0c\u539f%2$s\u8bb0\u8d26\u91d1\u989d\u4e3a\u8d1f\uff0c\u51b2\u9500\u91d1\u989d\u4e0d\u5141\u8bb8\u4e3a\u8d1f\u3002";

    private static OperationRunner.Result result;

    @BeforeAll
    static void submit() throws Exception {
        result = OperationRunner.run("stubs/data/tallyapply.json", "fr_tallyapplybill", "submit",
                TallyApplyBillSubmitValidator.class.getName());
    }

    private static List<String> messages(String billNo) {
        return result.messages.stream().filter(m -> billNo.equals(m.getBillNo()))
                .peek(m -> assertEquals(ErrorLevel.Error, m.getLevel()))
                .map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static List<String> digits(String billNo) {
        return messages(billNo).stream().map(m -> m.replaceAll("\\D", "")).collect(Collectors.toList());
    }

    @Test
    void submitCheckPassesGoodBillsAndReportsTheOthers() {
        assertNull(result.endedWith);
        assertNull(result.successPkIds);
        // TA-001: business date equal to the tally date, a foreign row with a rate table, a non-reversal bill;
        // TA-005: no currency checks without iscurrency
        assertEquals(Collections.emptyList(), messages("TA-001"));
        assertEquals(Collections.emptyList(), messages("TA-005"));
        assertEquals(10, result.messages.size());
    }

    @Test
    void missingTallyDateOrOrgCurrencyGivesOneMessageAndSkipsRows() {
        assertEquals(Collections.singletonList("\u8bf7\u586b\u5199\u201c\u8bb0\u8d26\u65e5\u671f\u201d\u3002"),
                messages("TA-002"));
        assertEquals(Collections.singletonList("\u7ec4\u7ec7\u672c\u4f4d\u5e01\u4e0d\u80fd\u4e3a\u7a7a\u3002"),
                messages("TA-003"));
    }

    @Test
    void rowChecksNameTheirRows() {
        // row 2 no business date, row 3 after the tally date (that message names no row), row 4 no currency,
        // row 5 foreign currency without rate table; rows 1 and 6 pass
        List<String> rows = digits("TA-004");
        assertEquals(Arrays.asList("2", "", "4", "5"), rows);
        assertEquals("\u4e1a\u52a1\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u8bb0\u8d26\u65e5\u671f\u3002", messages("TA-004").get(1));
    }

    @Test
    void reversalRowsSharingTheSignAreReportedWithTheTitleOfTheBillType() {
        // D: row 1 both positive; opposite signs (rows 2, 3) and a zero unoffset amount (row 4) pass
        assertReversal("TA-006", "1", SALARY, POSITIVE);
        // E: both negative
        assertReversal("TA-007", "1", SALARY, NEGATIVE);
        // F: row 2 of two
        assertReversal("TA-008", "2", TAX, POSITIVE);
        // blank request bill type
        assertReversal("TA-009", "1", GENERAL, NEGATIVE);
    }

    private static void assertReversal(String billNo, String row, String title, String format) {
        assertEquals(Collections.singletonList(String.format(format, row, title)), messages(billNo), billNo);
    }
}
