/*
 * Lists change types with their stored single-letter codes and turns a code into a localised
 * display name.
 */
package kd.scmc.sm.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更类型：新增、修改、作废
 */
public enum ChangeTypeEnum {
    ADD("A"),
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 变更类型名称；未知编码返回空字符串
     */
    public static String getName(String value) {
        // Calling equals on the constant's code lets a null argument fall through to the empty
        // string.
        if (ADD.value.equals(value)) {
            // The second and third arguments are the resource key and project used to look up the
            // translation.
            return ResManager.loadKDString("新增", "ChangeTypeEnum_0", "scmc-sm-common");
        }
        if (UPDATE.value.equals(value)) {
            return ResManager.loadKDString("修改", "ChangeTypeEnum_1", "scmc-sm-common");
        }
        if (CANCEL.value.equals(value)) {
            return ResManager.loadKDString("作废", "ChangeTypeEnum_2", "scmc-sm-common");
        }
        return "";
    }
}
