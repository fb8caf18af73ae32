/*
 * Holds the one AppContext the push code uses for notifications, databases and system services.
 * init wraps the shared SingletonAppContext around the application context only while none is set,
 * setAppContext can replace it, and getAppContext returns null until one of them has run.
 */
package cn.ixvoza.ps;

import android.content.Context;

import cn.wap3.base.AppContext;
import cn.wap3.base.SingletonAppContext;
import cn.wap3.base.SingletonAppContextBuilder;

public class AdService
{
    public static final String tag = "AdService";
    private static AdService instance = new AdService();
    private AppContext appContext;

    public static AdService getInstance()
    {
        return instance;
    }

    /** 尚无AppContext时, 用应用的Context初始化. */
    public void init(Context context)
    {
        if (appContext == null)
        {
            SingletonAppContext sac = (SingletonAppContext) SingletonAppContextBuilder.getInstance();
            sac.init(context);
            appContext = sac;
        }
    }

    public AppContext getAppContext()
    {
        return appContext;
    }

    public void setAppContext(AppContext appContext)
    {
        this.appContext = appContext;
    }
}
