/*
 * The host's part, as a stand-in for the host platform: loads the store and the bills of an
 * entity from a data file, then runs an operation plug-in's events or a validator over them and
 * prints the messages, the success pk ids and the bills after the operation.
 * Usage: OperationRunner DATAFILE ENTITY OPERATION CLASS
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperationRunner {

    /** What an operation left: its messages, the message that ended it, the success ids and the bills. */
    public static final class Result {
        public final List<ValidationErrorInfo> messages = new ArrayList<>();
        public String endedWith;
        /** The success ids of an operation plug-in; null when a validator ran alone. */
        public List<Object> successPkIds;
        public final List<DynamicObject> bills;

        Result(List<DynamicObject> bills) {
            this.bills = bills;
        }
    }

    private OperationRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: OperationRunner DATAFILE ENTITY OPERATION CLASS");
            System.exit(2);
        }
        Result result = run(args[0], args[1], args[2], args[3]);
        for (ValidationErrorInfo info : result.messages) {
            System.out.println("[" + info.getLevel() + "] " + info.getBillNo() + ": " + info.getMessage());
        }
        if (result.endedWith != null) {
            System.out.println("operation ended: " + result.endedWith);
        }
        if (result.successPkIds != null) {
            System.out.println("success pk ids: " + result.successPkIds);
        }
        JsonArray bills = new JsonArray();
        result.bills.forEach(bill -> bills.add(toJson(bill)));
        System.out.println(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(bills));
    }

    public static Result run(String dataFile, String entityName, String operation, String className)
            throws Exception {
        DataStore.load(dataFile);
        Result result = new Result(DataStore.load(entityName, new QFilter[0]));
        Object target = Class.forName(className).getDeclaredConstructor().newInstance();
        if (target instanceof AbstractValidator) {
            try {
                result.messages.addAll(validate((AbstractValidator) target, result.bills));
            } catch (KDBizException e) {
                result.endedWith = e.getMessage();
            }
            return result;
        }
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) target;
        OperationResult operationResult = plugIn.getOperationResult();
        Map<String, List<DynamicObject>> before = DataStore.snapshot();
        result.successPkIds = new ArrayList<>();
        // Only a KDBizException puts the store back here, while the platform rolls its transaction
        // back on any exception; other exceptions leave the saved bills in place and reach the
        // caller.
        try {
            execute(plugIn, operation, result.bills);
            result.successPkIds.addAll(operationResult.getSuccessPkIds());
        } catch (KDBizException e) {
            result.endedWith = e.getMessage();
            DataStore.restore(before);
        }
        operationResult.getValidateResult().getValidateErrors()
                .forEach(validateResult -> result.messages.addAll(validateResult.getAllErrorInfo()));
        return result;
    }

    private static void execute(AbstractOperationServicePlugIn plugIn, String operation, List<DynamicObject> bills) {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The entity type knows only the property names the loaded bills carry, while the
        // platform's comes from the entity's metadata.
        bills.forEach(bill -> bill.getValues().keySet().forEach(name -> fields.put(name, name)));
        plugIn.setBillEntityType(new MainEntityType(fields));
        // Fields the plug-in asks for here change nothing, since the bills were loaded whole; the
        // platform loads only the selected and prepared fields.
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        OperationResult operationResult = plugIn.getOperationResult();
        List<DynamicObject> remaining = new ArrayList<>(bills);
        for (AbstractValidator validator : validators.getValidators()) {
            ValidateResult validateResult = new ValidateResult();
            validate(validator, bills).forEach(validateResult::addErrorInfo);
            operationResult.getValidateResult().getValidateErrors().add(validateResult);
            for (ValidationErrorInfo info : validateResult.getAllErrorInfo()) {
                remaining.removeIf(bill -> Objects.equals(bill.getPkValue(), info.getPkValue()));
            }
        }
        DynamicObject[] dataEntities = remaining.toArray(new DynamicObject[0]);
        plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(dataEntities));
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
        // Only save and submit write the bills to the store here; platform operations such as
        // audit also persist what they change.
        if ("save".equals(operation) || "submit".equals(operation)) {
            SaveServiceHelper.save(dataEntities);
        }
        for (DynamicObject dataEntity : dataEntities) {
            operationResult.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
    }

    private static List<ValidationErrorInfo> validate(AbstractValidator validator, List<DynamicObject> bills) {
        ExtendedDataEntity[] dataEntities = bills.stream().map(ExtendedDataEntity::new)
                .toArray(ExtendedDataEntity[]::new);
        validator.setDataEntities(dataEntities);
        validator.validate();
        return validator.getValidateResult().getAllErrorInfo();
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof DynamicObject) {
            JsonObject object = new JsonObject();
            ((DynamicObject) value).getValues().forEach((name, v) -> object.add(name, toJson(v)));
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            ((List<?>) value).forEach(row -> array.add(toJson(row)));
            return array;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DataStore.DATE_FORMAT).format((Date) value));
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        return new JsonPrimitive(value.toString());
    }
}
