/*
 * Attaches the application context on the first init; later calls, with any context, change
 * nothing.
 */
package cn.wap3.base;

import android.content.Context;

public class SingletonAppContext extends AppContext
{
    /** 绑定应用的Context, 只有第一次有效. */
    public synchronized void init(Context context)
    {
        if (getBaseContext() == null)
            attachBaseContext(context.getApplicationContext());
    }
}
