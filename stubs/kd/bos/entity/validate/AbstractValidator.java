// Stand-in for the host platform's operation validator: the host hands it the bills, runs validate()
// and reads the error messages it added.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractValidator {
    private Map<String, Object> validation;
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private final List<String> errorMessages = new ArrayList<>();

    /** Checks the bills, calling addErrorMessage for each failure. */
    public abstract void validate();

    /** The validator's settings (e.g. a field mapping). */
    public void setValidation(Map<String, Object> validation) {
        this.validation = validation;
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    protected void addErrorMessage(DynamicObject dataEntity, String message) {
        errorMessages.add(message);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
