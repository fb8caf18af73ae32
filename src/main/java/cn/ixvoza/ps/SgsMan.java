/*
 * Drives the push cycle: it schedules alarms that start SgsSer with a "readyPush" or "getCfg"
 * extra, calls the server named by the PS_SERVER manifest metadata, and posts one notification per
 * new ad. Each request runs on its own thread; a "cfg" answer is stored in PushConfig, a "push"
 * answer becomes database rows and notifications, and any other answer is ignored. A given Handler
 * always gets an empty message when the request ends, even after a failure. Posted notifications
 * are also kept in a static map for lookup by id.
 */
package cn.ixvoza.ps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;

import cn.ixvoza.cfgs.PushConfig;
import cn.ixvoza.db.NotificationDbProvider;
import cn.ixvoza.model.StatInfo;
import cn.ixvoza.model.Suggest;
import cn.ixvoza.model.UserInfo;
import cn.wap3.base.AppContext;
import cn.wap3.base.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** 推送管理: 定时启动服务, 请求广告服务器, 发出通知. */
public class SgsMan
{
    private static SgsMan manager = new SgsMan();
    /**
     * Holds the last notification posted under each pushId; nothing here removes entries.
     */
    private static Map<Integer, Notification> notifications = new HashMap<Integer, Notification>();

    public static SgsMan getManager()
    {
        return manager;
    }

    /** 定时获取推送广告和推送配置, 延迟以分钟计. */
    public void reInit(Context context, int pushDelay, int cfgDelay)
    {
        // Minutes become milliseconds in long arithmetic, so 60 becomes 3600000; the push and
        // config alarms are set independently.
        ready2Push(context, pushDelay * 60000L);
        alarm(context, "getCfg", cfgDelay * 60000L);
    }

    public void ready2Push(Context context, long delayMs)
    {
        alarm(context, "readyPush", delayMs);
    }

    /** 定时以extra启动服务, 不同extra的定时互不替换. */
    private void alarm(Context context, String extra, long delayMs)
    {
        Intent i = new Intent(context, SgsSer.class).putExtra(extra, true);
        // Rescheduling the same extra yields the same PendingIntent, so AlarmManager replaces the
        // earlier alarm instead of adding one.
        PendingIntent pi = PendingIntent.getService(context, extra.hashCode(), i, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device when it fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
    }

    public void getPushCfg(AppContext appContext, Handler handler)
    {
        request(appContext, "cfg", handler);
    }

    public void getSuggestFromServer(AppContext appContext)
    {
        request(appContext, "push", null);
    }

    public void commitStatisticsInfo(StatInfo info, Handler handler, AppContext appContext)
    {
        // For type 4, from 2 and adId 23 the path is "stat?type=4&from=2&adId=23"; the answer body
        // is fetched but not used.
        request(appContext, "stat?type=" + info.type + "&from=" + info.from + "&adId=" + info.adId, handler);
    }

    /** 在后台请求服务器并处理应答. */
    private void request(final AppContext appContext, final String path, final Handler handler)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    String answer = get(appContext, path);
                    // Only the exact paths "cfg" and "push" are parsed; stat paths begin with
                    // "stat?" and fall through.
                    if (path.equals("cfg"))
                        saveCfg(appContext, new JSONObject(answer));
                    else if (path.equals("push"))
                        saveSuggests(appContext, new JSONArray(answer));
                }
                catch (Exception e)
                {
                    // Manifest, network and JSON failures all end here; nothing is saved and the
                    // handler is still notified.
                    LogUtils.e(AdService.tag, path + " failure " + e);
                }
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /** GET请求manifest中PS_SERVER的服务器. */
    private static String get(Context context, String path) throws Exception
    {
        // The URL is PS_SERVER followed directly by the path, so PS_SERVER must end with a slash;
        // then comes '?', or '&' when the path already has a query as stat paths do, then
        // UserInfo.params.
        String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("PS_SERVER") + path + (path.indexOf('?') < 0 ? "?" : "&") + UserInfo.params;
        // The \A delimiter makes next() return the whole body as one token; an empty body yields
        // an empty string, which the JSON parsers reject.
        Scanner s = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
        try
        {
            return s.hasNext() ? s.next() : "";
        }
        finally
        {
            s.close();
        }
    }

    private void saveCfg(Context context, JSONObject o) throws JSONException
    {
        // Loads the stored config first so the first flag is kept; both keys are required, and a
        // missing one throws before anything is saved.
        PushConfig cfg = PushConfig.getConfig(context);
        cfg.setEnablePush(o.getBoolean("enablePush"));
        cfg.setSendInterval(o.getInt("sendInterval"));
        cfg.saveConfig(context);
    }

    /** 保存并通知新的推送广告. */
    private void saveSuggests(AppContext appContext, JSONArray a) throws JSONException
    {
        NotificationDbProvider db = NotificationDbProvider.initDbProvider(appContext);
        for (int i = 0; i < a.length(); i++)
        {
            Suggest sg = new Suggest(a.getJSONObject(i));
            // Ads already in the database are skipped, so a repeated answer neither reinserts nor
            // renotifies them; deleting a row lets the same ad be posted again.
            if (!db.exist(sg.adId))
            {
                db.insert(sg);
                // The adId doubles as the notification id and as the PendingIntent request code.
                createNotification(sg, appContext, Notification.FLAG_AUTO_CANCEL, sg.adId, null);
            }
        }
    }

    /** 点击打开详细页面, 清除时删除广告记录. */
    public void createNotification(Suggest sg, AppContext appContext, int flags, int pushId, Bitmap icon)
    {
        // pushId as request code keeps each notification's PendingIntents apart, since extras
        // alone don't make two PendingIntents differ.
        Intent page = new Intent(appContext, PushPageView.class).putExtra("url", sg.url)
                .putExtra("appName", sg.appName).putExtra("pushId", pushId).putExtra("adId", sg.adId)
                .putExtra("from", PushPageView.FROM_LIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Dismissing starts SgsSer with only the adId extra; PushTest expects that to delete the
        // ad's row.
        Intent del = new Intent(appContext, SgsSer.class).putExtra("adId", sg.adId);
        Notification n = new Notification.Builder(appContext).setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(sg.title).setContentText(sg.content).setLargeIcon(icon)
                .setContentIntent(PendingIntent.getActivity(appContext, pushId, page, 0))
                .setDeleteIntent(PendingIntent.getService(appContext, pushId, del, 0)).build();
        // Extra flags are OR-ed in after build, e.g. FLAG_AUTO_CANCEL so a tap also clears the
        // notification.
        n.flags |= flags;
        // Stored before posting, so findNotifyById already sees it when it appears; a later post
        // under the same pushId replaces the entry.
        notifications.put(pushId, n);
        appContext.getNotificationManager().notify(pushId, n);
    }

    public static Notification findNotifyById(int pushId)
    {
        return notifications.get(pushId);
    }
}
