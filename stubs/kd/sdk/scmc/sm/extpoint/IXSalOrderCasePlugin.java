// Stand-in for the host platform's sales order extension point: syncs a bill's close status.
package kd.sdk.scmc.sm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

public interface IXSalOrderCasePlugin {
    boolean activeSynOrderBillStatus(DynamicObject srcBill);
}
