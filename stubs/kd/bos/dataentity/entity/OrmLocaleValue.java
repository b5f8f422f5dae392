// Stand-in for the host platform's multi-language text: language -> text.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;

public class OrmLocaleValue extends LinkedHashMap<String, String> {

    /** True when no language has a non-blank text. */
    @Override
    public boolean isEmpty() {
        for (String text : values()) {
            if (text != null && !text.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The text of the current language ("" when it has none). */
    @Override
    public String toString() {
        String text = get(ResManager.getLanguage());
        return text == null ? "" : text;
    }
}
