package kd.fi.fr.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.fi.fr.opplugin.validator.ManualTallyBillSubmitValidator;
import standin.DataStore;
import standin.OperationRunner;

class ManualTallyBillImportVerifyPluginTest {
    private static final String ENTITY = "fr_manualtallybill";
    private static final String PLUGIN = "kd.fi.fr.opplugin.ManualTallyBillImportVerifyPlugin";
    private static final String SUBMIT = "kd.fi.fr.opplugin.validator.ManualTallyBillSubmitValidator";
    private static final String IMPORT_FIRST = "请先执行导入校验";

    private static OperationRunner.Result run(String file, String className) throws Exception {
        return OperationRunner.run("stubs/data/" + file, ENTITY, "importverify", className);
    }

    /** Stored verify tags by bill number. */
    private static Map<String, String> storedTags() {
        return DataStore.load(ENTITY, null).stream()
                .collect(Collectors.toMap(b -> b.getString("billno"), b -> b.getString("verifytag")));
    }

    /** Messages by bill number (the plug-in's own messages have bill number ""). */
    private static Map<String, List<String>> byBill(List<ValidationErrorInfo> messages) {
        return messages.stream().collect(Collectors.groupingBy(ValidationErrorInfo::getBillNo,
                Collectors.mapping(ValidationErrorInfo::getMessage, Collectors.toList())));
    }

    @Test
    void importVerifySavesPassingBillOnly() throws Exception {
        OperationRunner.Result result = run("importverify.json", PLUGIN);
        assertNull(result.endedWith);
        assertEquals(Arrays.asList(1L, 3L, 4L), result.successPkIds);
        assertEquals("Y", storedTags().get("MT-001"));
    }

    @Test
    void onlyImportedUnverifiedSavedBillsAreVerified() throws Exception {
        OperationRunner.Result result = run("importverify.json", PLUGIN);
        Map<String, List<String>> messages = byBill(result.messages);
        Map<String, String> tags = storedTags();
        assertEquals("N", tags.get("MT-002"));
        // the failing bill also goes back to "N" in the operation's own data
        assertEquals("N", result.bills.get(1).getString("verifytag"));
        // not imported: would turn "Y" if verified
        assertEquals("N", tags.get("MT-003"));
        // already verified but unbalanced: would turn "N" if verified again
        assertEquals("Y", tags.get("MT-004"));
        // not in status "A": the validator's message, dropped before the plug-in runs
        assertEquals("N", tags.get("MT-005"));
        assertEquals(1, messages.get("MT-005").size());
        assertTrue(messages.get("MT-005").get(0).contains("MT-005"));
        assertFalse(result.successPkIds.contains(5L));
        // one summary: the failing bill named, the passing one and the skipped ones not
        assertEquals(1, messages.get("").size());
        String summary = messages.get("").get(0);
        assertTrue(summary.contains("MT-002: "));
        for (String billNo : new String[] { "MT-001", "MT-003", "MT-004", "MT-005" }) {
            assertFalse(summary.contains(billNo), billNo);
        }
        assertTrue(result.messages.stream().allMatch(m -> m.getLevel() == ErrorLevel.Error));
    }

    @Test
    void submitAsksForImportVerificationOnlyBeforeIt() throws Exception {
        Map<String, List<String>> before = byBill(run("importverify.json", SUBMIT).messages);
        assertTrue(before.get("MT-001").get(0).contains(IMPORT_FIRST));
        assertFalse(before.containsKey("MT-003"));
        // verified (unbalanced): passes the import check, stopped by a later one
        assertFalse(before.get("MT-004").get(0).contains(IMPORT_FIRST));

        run("importverify.json", PLUGIN);
        ManualTallyBillSubmitValidator validator = new ManualTallyBillSubmitValidator();
        validator.setDataEntities(DataStore.load(ENTITY, null).stream().map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new));
        validator.validate();
        Map<String, List<String>> after = byBill(validator.getValidateResult().getAllErrorInfo());
        assertFalse(after.containsKey("MT-001"));
        assertTrue(after.get("MT-002").get(0).contains(IMPORT_FIRST));
    }

    @Test
    void rowLimitAndEmptySelectionVerifyNothing() throws Exception {
        // entryimportlimit 1: MT-011/012 have 2 rows, MT-013 has 1, MT-014 (2 rows) is not imported
        OperationRunner.Result limited = run("importverify_limit.json", PLUGIN);
        assertNull(limited.endedWith);
        assertEquals(1, limited.messages.size());
        String message = limited.messages.get(0).getMessage();
        assertTrue(message.contains("MT-011") && message.contains("MT-012"));
        assertFalse(message.contains("MT-013") || message.contains("MT-014"));
        assertEquals(Arrays.asList("N", "N", "N", "N"), storedTags().values().stream().collect(Collectors.toList()));

        // no imported unverified bill: the verification runs over no bills without failing
        OperationRunner.Result none = run("importverify_none.json", PLUGIN);
        assertNull(none.endedWith);
        assertEquals(Arrays.asList(21L), none.successPkIds);
        assertEquals("N", storedTags().get("MT-021"));
    }
}
