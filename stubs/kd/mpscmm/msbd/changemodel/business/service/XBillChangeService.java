// Stand-in for the shared supply-chain base module's change bill service: the host asks a bill's
// change service which entry grids take part in a change and which fields stay editable.
package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class XBillChangeService {

    /** Entry name -> its grid settings (entity, toolbar and button keys, changetype, srcid, rowcancel). */
    public abstract Map<String, Map<String, String>> getXBillEntryAndOp();

    /** "enable" / "unenable" -> the fields of the change bill that stay editable / are locked. */
    public abstract Map<String, Set<String>> getXBillEnablePropertyList(DynamicObject xBill);
}
