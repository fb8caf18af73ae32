/*
 * Background service that sets the static initialized flag checked by SgsRcv. It keeps an install
 * receiver registered for its lifetime and acts on start intents according to their extras. A
 * nonzero "adId" deletes that ad's stored notification record and ends handling. "readyPush"
 * fetches ads when push is enabled and schedules the next push. "getCfg" fetches the push config.
 * initEnvironment builds the shared AppContext when AdService has none and prepares the database,
 * user info and scan config.
 */
package cn.ixvoza.ps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.ixvoza.cfgs.PushConfig;
import cn.ixvoza.cfgs.ScanConfig;
import cn.ixvoza.db.NotificationDbProvider;
import cn.ixvoza.model.UserInfo;
import cn.wap3.base.AppContext;
import cn.wap3.base.SingletonAppContext;
import cn.wap3.base.SingletonAppContextBuilder;
import cn.wap3.base.util.LogUtils;

/**
 * 广告服务实现类.
 */ public class SgsSer extends Service
{
    /** 是否已初始化. */
    public static boolean initialized = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private InstallBroadcastReceiver installBroadcastReceiver;


    /**
     * Returns null, so the service can only be started, not bound.
     */
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        LogUtils.enableLogging(true);
        super.onCreate();
        // Never reset in this class, so it stays true after onDestroy for the rest of the process.
        initialized = true;
        LogUtils.d(AdService.tag, "AlarmService onCreate and ready to start....initialed ?" + initialized);
        // 注册应用安装和电池状态广播接收器.
        installBroadcastReceiver = new InstallBroadcastReceiver();
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        receiverFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        receiverFilter.addDataScheme("package");
        registerReceiver(installBroadcastReceiver, receiverFilter);
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(installBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        LogUtils.d(AdService.tag, "AlarmService start....");
        // The early return means an intent carrying a nonzero adId never also triggers a push or a
        // config fetch.
        synchronized (this)
        {
            if (intent != null)
            {
                int adIdToDel = intent.getIntExtra("adId", 0);

                if (adIdToDel != 0)
                {
                    delAd(adIdToDel);
                    return;
                }
            }
        }

        if (intent != null)
        {
            boolean readyPush = intent.getBooleanExtra("readyPush", false); // 是否推送广告.
            // The environment is prepared before either branch, so both the push and config paths
            // share one initialised AppContext.
            final AppContext appContext = initEnvironment(); // 初始化服务.
            if (readyPush)
            {
                LogUtils.d(AdService.tag, ".....readyPush  ? " + readyPush);
                PushConfig pushCfg = PushConfig.getConfig(appContext);
                MyLog.writeLog("准备获取推送广告.   是否推送？    " + pushCfg.isEnablePush());
                if (pushCfg.isEnablePush()) // 配置文件中，是否推送广告.
                {
                    // 从服务器获取推送广告.
                    SgsMan.getManager().getSuggestFromServer(appContext);
                    // The first-run flag is cleared and saved whether or not push is enabled.
                    pushCfg.setFirst(false);
                    pushCfg.saveConfig(appContext);
                }
                else
                {
                    if (pushCfg.isFirst())
                    {
                        pushCfg.setFirst(false);
                        pushCfg.saveConfig(appContext);
                    }
                }
                // The send interval is treated as minutes: 30 becomes 30 × 60000 = 1,800,000 ms.
                // The next push is scheduled even when push is disabled.
                SgsMan.getManager().ready2Push(getApplicationContext(), pushCfg.getSendInterval() * (1000 * 60));

            }
            // Checked independently of readyPush, so one intent can trigger both a push and a
            // config fetch.
            boolean readyGetCfg = intent.getBooleanExtra("getCfg", false);
            if (readyGetCfg)
            {
                LogUtils.d(AdService.tag, ".....ready getCfg ? " + readyGetCfg);
                SgsMan.getManager().getPushCfg(appContext, null);
            }
        }
    }

    /**
     * 初始化AppContext.
     *
     * @return Appcontext 配置信息
     */
    public AppContext initEnvironment()
    {
        // An AppContext already held by AdService is reused; only a missing one is built and
        // stored back.
        AppContext appContext = AdService.getInstance().getAppContext();
        if (appContext == null)
        {
            appContext = SingletonAppContextBuilder.getInstance();
            SingletonAppContext sac = (SingletonAppContext) appContext;
            sac.init(getApplicationContext());
            AdService.getInstance().setAppContext(appContext);
        }
        // These steps run on every call, even when the AppContext already existed.
        NotificationDbProvider.initDbProvider(appContext);
        UserInfo.scanPhone(appContext);
        ScanConfig.loadConfig(appContext);
        return appContext;
    }

    /**
     * 从数据库中删除指定广告的通知记录.
     *
     * @param adIdToDel 要删除的广告id.
     */
    private synchronized void delAd(int adIdToDel)
    {
        LogUtils.e(AdService.tag, "delete notification by adId = " + adIdToDel);
        AppContext appContext = AdService.getInstance().getAppContext();
        // When no AppContext exists, the singleton is initialised and AdService.init is called
        // with the application context, instead of storing the context with setAppContext as
        // initEnvironment does.
        if (appContext == null)
        {
            // 当服务未启动时，触发删除Ad操作. 需初始化服务.
            appContext = SingletonAppContextBuilder.getInstance();
            Context c = getApplicationContext();
            SingletonAppContext sac = (SingletonAppContext) appContext;
            sac.init(c);
            AdService.getInstance().init(c);
        }
        NotificationDbProvider ndbp = NotificationDbProvider.initDbProvider(appContext);

        ndbp.deleteByAdId(adIdToDel);
        // The existence check after deleting only feeds the log line.
        LogUtils.d(AdService.tag, adIdToDel + " exist?   " + ndbp.exist(adIdToDel));

    }

}
