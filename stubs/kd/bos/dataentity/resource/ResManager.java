// Stand-in for the host platform's resource manager: texts are not translated, the given text is returned.
package kd.bos.dataentity.resource;

import kd.bos.context.RequestContext;

public class ResManager {

    /** The text itself; callers format their placeholders afterwards. */
    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }

    /** The language of the current request context, "zh_CN" when none is set. */
    public static String getLanguage() {
        RequestContext context = RequestContext.get();
        return context == null ? "zh_CN" : context.getLang();
    }
}
