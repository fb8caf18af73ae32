/*
 * Reports whether this is the first launch, using the "scan_config" preferences.
 */
package cn.ixvoza.cfgs;

import android.content.Context;
import android.content.SharedPreferences;

public class ScanConfig
{
    private boolean firstLaunch;

    /** 读取配置, 并记下已启动过. */
    public static ScanConfig loadConfig(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("scan_config", Context.MODE_PRIVATE);
        ScanConfig cfg = new ScanConfig();
        cfg.firstLaunch = sp.getBoolean("firstLaunch", true);
        // Only the first load writes false; that call still returns an object reporting true, and
        // every later load reports false.
        if (cfg.firstLaunch)
            sp.edit().putBoolean("firstLaunch", false).commit();
        return cfg;
    }

    public boolean isFirstLaunch()
    {
        return firstLaunch;
    }
}
