/*
 * Static pass-throughs to RemoteConfigMgr for typed value lookups by key and for starting a fetch.
 * They add no caching or defaults, so a missing key returns whatever the manager returns.
 */
package cn.garnovex.toolkit;

import com.fenvotor.game.sdklibrary.tools.RemoteConfigMgr;

// 远程配置（Remote Config）的读取与拉取
public class RemoteConfigLibrary {

    public static String getString(String key) {
        return RemoteConfigMgr.getString(key);
    }
    public static long   getLong(String key)    {
        return RemoteConfigMgr.getLong(key);
    }
    public static double getDouble(String key)  {
        return RemoteConfigMgr.getDouble(key);
    }
    public static boolean getBoolean(String key){
        return RemoteConfigMgr.getBoolean(key);
    }
    public static void fetch()                 {
        RemoteConfigMgr.fetch();
    }

}
