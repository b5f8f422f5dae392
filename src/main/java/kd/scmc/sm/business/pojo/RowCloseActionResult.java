/*
 * Collects the outcome of a batch of row close or open actions: ids of bills and entries that
 * succeeded, error messages keyed by bill number, and a list of DynamicObject orders.
 */
package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 行关闭、行打开结果
 */
@SdkDeprecated
public class RowCloseActionResult {

    private List<Long> successBillID;
    private List<Long> successEntryID;
    private Map<String, String> errorReslt;
    private List<DynamicObject> salOrders;

    public List<Long> getSuccessEntryID() {
        return successEntryID;
    }

    public List<Long> getSuccessBillID() {
        return successBillID;
    }

    public Map<String, String> getErrorReslt() {
        return errorReslt;
    }

    public List<DynamicObject> getSalOrders() {
        return salOrders;
    }
    public void setSalOrders(List<DynamicObject> salOrders) {
        this.salOrders = salOrders;
    }

    /**
     * All four collections start empty, so the getters and add methods need no null checks unless
     * setSalOrders is given null.
     */
    public RowCloseActionResult() {
        successBillID = new ArrayList<>();
        successEntryID = new ArrayList<>();
        errorReslt = new HashMap<>();
        salOrders = new ArrayList<>();
    }

    /**
     * A second message for the same bill number replaces the first.
     */
    public void putErrorMsg(String billNo, String msg) {
        getErrorReslt().put(billNo, msg);
    }

    public void addSuccessEntryID(Long entryID) {
        getSuccessEntryID().add(entryID);
    }
    public void addSuccessBillID(Long billID) {
        getSuccessBillID().add(billID);
    }
    /**
     * Builds one "key:value" line per error, each ending in a newline, e.g. "B1:msg\n"; HashMap
     * order means the lines come in no fixed order, and no errors give an empty string.
     */
    public String getErrorMsg() {
        StringBuilder msg = new StringBuilder();
        errorReslt.forEach((k, v) -> msg.append(k).append(':').append(v).append('\n'));
        return msg.toString();
    }

}
