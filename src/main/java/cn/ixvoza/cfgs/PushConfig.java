/*
 * Holds the push switch, a first-run flag and the push interval in minutes, read from and written
 * to the private "push_config" preferences. getConfig builds a new object on every call, so setter
 * changes stay local until saveConfig writes all three values back; two objects loaded before
 * either is saved overwrite each other's fields.
 */
package cn.ixvoza.cfgs;

import android.content.Context;
import android.content.SharedPreferences;

public class PushConfig
{
    private boolean enablePush;
    private boolean first;
    /** 推送间隔, 分钟. */
    private int sendInterval;

    public static PushConfig getConfig(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("push_config", Context.MODE_PRIVATE);
        PushConfig cfg = new PushConfig();
        cfg.enablePush = sp.getBoolean("enablePush", true);
        cfg.first = sp.getBoolean("first", true);
        cfg.sendInterval = sp.getInt("sendInterval", 60);
        return cfg;
    }

    public void saveConfig(Context context)
    {
        // commit writes synchronously, so a getConfig made right after this returns sees the new
        // values.
        context.getSharedPreferences("push_config", Context.MODE_PRIVATE).edit().putBoolean("enablePush", enablePush)
                .putBoolean("first", first).putInt("sendInterval", sendInterval).commit();
    }

    public boolean isEnablePush()
    {
        return enablePush;
    }

    public void setEnablePush(boolean enablePush)
    {
        this.enablePush = enablePush;
    }

    public boolean isFirst()
    {
        return first;
    }

    public void setFirst(boolean first)
    {
        this.first = first;
    }

    public int getSendInterval()
    {
        return sendInterval;
    }

    public void setSendInterval(int sendInterval)
    {
        this.sendInterval = sendInterval;
    }
}
