/*
 * Drives the push code under Robolectric as if it were the system, against an ad server started
 * beforehand. start sends a connectivity broadcast, runs the service for every alarm that
 * broadcast scheduled, waits for the request threads, opens the page behind each notification,
 * waits for downloads to end, and prints the notifications and downloaded files. The static
 * helpers are shared with PushTest and cover how Robolectric builds services and activities and
 * drives the WebView.
 */
package cn.ixvoza.ps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.wap3.base.AppContext;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * 启动, 不是测试: 扮演Android系统, 先要启动广告服务器替身.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void start() throws Exception
    {
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            runService(shadowOf(alarm.operation).getSavedIntent());
        // A fixed pause, since the request threads post their notifications without any completion
        // signal.
        Thread.sleep(2000);
        // 点击每个通知.
        for (Notification n : shadowOf(app().getNotificationManager()).getAllNotifications())
            System.out.println("页面: " + load(open(shadowOf(n.contentIntent).getSavedIntent()), false));
        // Waits until every download started from the pages has ended, whether it succeeded or
        // failed.
        await(PushPageView.getDownloadingApkSet()::isEmpty);
        for (Notification n : shadowOf(app().getNotificationManager()).getAllNotifications())
            System.out.println("通知: " + n.extras.get(Notification.EXTRA_TITLE) + " - " + n.extras.get(Notification.EXTRA_TEXT));
        System.out.println("wap3/: " + Arrays.toString(new File(Environment.getExternalStorageDirectory(), "wap3").list()));
    }

    static AppContext app()
    {
        // init attaches only once, so every call returns the same AppContext.
        AdService.getInstance().init(RuntimeEnvironment.getApplication());
        return AdService.getInstance().getAppContext();
    }

    static void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Receivers run on the main looper, so idling it delivers the broadcast before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runService(Intent intent)
    {
        // Each call builds a new service instance, then runs create and one start command with
        // start id 1.
        Robolectric.buildService(SgsSer.class, intent).create().startCommand(0, 1);
    }

    static PushPageView open(Intent intent)
    {
        // setup brings the activity up to visible, so its content view already exists.
        return Robolectric.buildActivity(PushPageView.class, intent).setup().get();
    }

    /** 扮演WebView载入页面的url. */
    static String load(PushPageView page, boolean error)
    {
        // The content view must still be the WebView at this point.
        WebView wv = (WebView) shadowOf(page).getContentView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        String url = shadowOf(wv).getLastLoadedUrl();
        // The Robolectric WebView loads nothing, so the client callbacks are called by hand in the
        // order of a real load: started, optional error, finished.
        client.onPageStarted(wv, url, null);
        if (error)
            client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "", url);
        client.onPageFinished(wv, url);
        return url;
    }

    /** 等待后台线程, 最多10秒. */
    static boolean await(Callable<Boolean> done) throws Exception
    {
        // Polls every 100 ms up to 100 times; the last call gives the caller the result even when
        // the limit was reached.
        for (int i = 0; i < 100 && !done.call(); i++)
            Thread.sleep(100);
        return done.call();
    }
}
