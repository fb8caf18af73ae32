/*
 * Wraps android.util.Log behind one static switch that starts off, so nothing is logged until
 * enableLogging(true) runs; the switch is shared by all callers.
 */
package cn.wap3.base.util;

import android.util.Log;

public class LogUtils
{
    private static boolean logging;

    public static void enableLogging(boolean enable)
    {
        logging = enable;
    }

    public static void i(String tag, String msg)
    {
        if (logging)
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg)
    {
        if (logging)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        if (logging)
            Log.e(tag, msg);
    }
}
