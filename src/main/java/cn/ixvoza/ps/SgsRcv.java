/*
 * Handles broadcasts by first making sure the shared AppContext exists and is registered with
 * AdService. When a network connection is live, it reloads the scan config and reinitialises
 * SgsMan. Once SgsSer has been created, a connectivity-change broadcast also resumes or stops
 * DownloadManager's tasks, depending on whether the connection is up.
 */
package cn.ixvoza.ps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cn.ixvoza.cfgs.ScanConfig;
import cn.wap3.base.AppContext;
import cn.wap3.base.SingletonAppContext;
import cn.wap3.base.SingletonAppContextBuilder;
import cn.wap3.base.util.LogUtils;

public class SgsRcv extends BroadcastReceiver
{
    /*
     * 检测当前网络连接是否可用
     */
    public static boolean isConnect(Context context)
    {
        // Returns true only when an active network exists, reports isConnected, and is in state
        // CONNECTED. Any exception is logged and yields false.
        try
        {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null)
            {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected())
                {
                    if (info.getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.v("error", e.toString());
        }
        return false;
    }

    private static AppContext getAppContext(Context context)
    {
        // Runs on every broadcast: the singleton is re-initialised with the receiver's context and
        // handed to AdService. onReceive ignores the returned value.
        AppContext appContext = SingletonAppContextBuilder.getInstance();
        SingletonAppContext sac = (SingletonAppContext) appContext;
        sac.init(context);
        AdService.getInstance().setAppContext(appContext);
        return appContext;
    }

    public void onReceive(Context context, Intent intent)
    {
        LogUtils.i(AdService.tag, "action  " + intent.getAction());
        getAppContext(context);
        if (isConnect(context))
        {
            ScanConfig scanCfg = ScanConfig.loadConfig(context);
            LogUtils.i(AdService.tag, "net connected. first luanch? " + scanCfg.isFirstLaunch());


            // Reinitialisation happens on every connected broadcast, whatever its action.
            SgsMan.getManager().reInit(context, 2, 0);// 网络可用时，进行初始化.
            // SgsSer.initialized is set in SgsSer.onCreate, so download tasks are only touched
            // after that service has been created in this process.
            if (SgsSer.initialized)
            {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    DownloadManager.startTasks();
                }

            }


        }
        else
        {
            // 网络连接不可用.
            if (SgsSer.initialized)
            {
                // When the connection is lost, only a connectivity-change broadcast stops the
                // download tasks.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
                    DownloadManager.stopTasks();
            }

        }

    }
}
