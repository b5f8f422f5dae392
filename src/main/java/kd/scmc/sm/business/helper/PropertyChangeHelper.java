package kd.scmc.sm.business.helper;

import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description:字段改变是否停止触发的工具类
 */
public class PropertyChangeHelper {
    public static final String STOP= "stopChange";


    /**
     *  停止字段改变的触发，配套使用，请将后续代码放在 finally 中，或者使用 try finally 方式来释放
     * @param pageCache 前端页面缓存
     */
    public static void stopPropertyChange(IPageCache pageCache){
        // The flag sits in the page cache, so it stays set for later events on this page until it
        // is released.
        pageCache.put(STOP,"true");
    }

    /**
     *  释放字段改变的触发，配套使用，请将后续代码放在 finally 中，或者使用 try finally 方式来释放
     * @param pageCache 前端页面缓存
     */
    public static void releasePropertyChange(IPageCache pageCache){
        pageCache.put(STOP,"false");
    }

    /**
     * 是否暂停触发字段改变
     * @param pageCache 前端页面缓存
     * @return true表示不允许触发，false表示允许触发
     */
    @SdkDeprecated
    public static boolean isStopPropertyChange(IPageCache pageCache){
        String value = pageCache.get(STOP);
        // Only the exact string "true" stops changes; a missing key or "false" allows them.
        if ("true".equals(value)) {
            return true;
        }
        return false;
    }
}
