/*
 * Maps the active network to a small code: a null context or no connected network gives 0, Wi-Fi
 * gives 1, and any other connected type gives 3 when its extra info equals "cmwap" ignoring case,
 * otherwise 2.
 */
package cn.wap3.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetManager
{
    /** 网络类型: 0 无网络, 1 wifi, 2 移动网络, 3 cmwap代理. */
    public static int checkNetworkType(Context context)
    {
        if (context == null)
            return 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return 1;
        return "cmwap".equalsIgnoreCase(info.getExtraInfo()) ? 3 : 2;
    }
}
