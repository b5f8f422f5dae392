// Stand-in for the host platform's bill entity type (every entity type here is one); its bill type parameter form is "<entity>_param".
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    /** The form that holds this bill's per-bill-type parameters. */
    public String getBillTypePara() {
        return getName() + "_param";
    }
}
