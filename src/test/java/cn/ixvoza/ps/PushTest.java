/*
 * Checks the push flow under Robolectric against a local HTTP server on port 8089 that serves
 * files from stubs/ads and records every request URI. Tests observe effects through shadows of the
 * alarm and notification managers, the shared database and the recorded requests. The request list
 * is never cleared, so tests compare with a count taken before acting or look for an adId used
 * only by that test. post inserts an ad and posts its notification the way saveSuggests does, and
 * config writes PushConfig with the first flag reset.
 */
package cn.ixvoza.ps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import cn.ixvoza.cfgs.PushConfig;
import cn.ixvoza.db.NotificationDbProvider;
import cn.ixvoza.model.Suggest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    private static final String SERVER = "http://127.0.0.1:8089/";
    /**
     * Concurrent because the server thread adds to it while tests read it.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Where a game.apk URL is expected to be downloaded to.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "wap3/game.apk");

    /** 广告服务器, apk延迟半秒. */
    @BeforeClass
    public static void serve() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // Each request path maps to a file under stubs/ads and the query is ignored, so a stat
        // request reads the file "stat".
        server.createContext("/", ex ->
        {
            requests.add(ex.getRequestURI().toString());
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".apk"))
                LockSupport.parkNanos(500000000L);
            // Length 0 selects chunked encoding, so the body can be of any size.
            ex.sendResponseHeaders(200, 0);
            Files.copy(new File("stubs/ads" + path).toPath(), ex.getResponseBody());
            ex.close();
        });
        server.start();
    }

    private static long count(String part)
    {
        // Matches the substring anywhere in the path or query.
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    private static NotificationDbProvider db()
    {
        return NotificationDbProvider.initDbProvider(Launch.app());
    }

    private static Notification post(int adId, String url) throws Exception
    {
        // Only adId, url and pkg are set; Suggest turns the other fields into empty strings.
        Suggest sg = new Suggest(new JSONObject().put("adId", adId).put("url", url).put("pkg", "cn.test.app" + adId));
        db().insert(sg);
        SgsMan.getManager().createNotification(sg, Launch.app(), Notification.FLAG_AUTO_CANCEL, adId, null);
        // Returns the notification as built, taken from SgsMan's map rather than from the
        // manager's shadow.
        return SgsMan.findNotifyById(adId);
    }

    private static void config(boolean enablePush, int sendInterval)
    {
        PushConfig cfg = PushConfig.getConfig(Launch.app());
        cfg.setEnablePush(enablePush);
        // Reset to true so a test can see the service clear it.
        cfg.setFirst(true);
        cfg.setSendInterval(sendInterval);
        cfg.saveConfig(Launch.app());
    }

    @Test
    public void networkUpSchedulesServiceAndDownStopsDownloads() throws Exception
    {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Launch.broadcast(change);
        ShadowAlarmManager am = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Two alarms are expected: the getCfg one next, and a second firing about 120000 ms from
        // now, within 5000 ms.
        assertEquals(2, am.getScheduledAlarms().size());
        assertTrue(shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent().getBooleanExtra("getCfg", false));
        assertEquals(System.currentTimeMillis() + 120000, am.getScheduledAlarms().get(1).triggerAtTime, 5000);

        Launch.runService(new Intent());
        // Deleted first, so a later exists check proves this run's download.
        apk.delete();
        Launch.load(Launch.open(new Intent().putExtra("url", SERVER + "game.apk")), false);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // A null active network reads as disconnected, so the broadcast should stop the running
        // download before its rename.
        shadowOf(cm).setActiveNetworkInfo(null);
        Launch.broadcast(change);
        // The downloading set empties when the thread ends, although the stopped job is still
        // pending.
        assertTrue(Launch.await(PushPageView.getDownloadingApkSet()::isEmpty));
        assertFalse(apk.exists());
        // Restoring the network and broadcasting again is expected to restart the pending job,
        // which now completes.
        shadowOf(cm).setActiveNetworkInfo(up);
        Launch.broadcast(change);
        assertTrue(Launch.await(apk::exists));
    }

    @Test
    public void readyPushFetchesOnlyWhenEnabledAndSchedulesNext() throws Exception
    {
        Intent push = new Intent().putExtra("readyPush", true);
        config(false, 60);
        // Taken first because requests pile up across tests.
        long pushes = count("/push");
        Launch.runService(push);
        // With push disabled no request may start; the pause gives any started thread time to
        // reach the server before counting.
        Thread.sleep(300);
        assertEquals(pushes, count("/push"));
        // The first flag is cleared even when push is disabled.
        assertFalse(PushConfig.getConfig(Launch.app()).isFirst());

        config(true, 60);
        Launch.app().getNotificationManager().cancelAll();
        // Removing ads 7 and 8 makes saveSuggests treat them as new, since ads already stored are
        // not posted again.
        db().deleteByAdId(7);
        db().deleteByAdId(8);
        ShadowNotificationManager nm = shadowOf(Launch.app().getNotificationManager());
        Launch.runService(push);
        // Ad 8 is awaited and ad 7 checked right after, relying on both coming from the same
        // answer.
        assertTrue(Launch.await(() -> nm.getNotification(8) != null));
        assertNotNull(nm.getNotification(7));
        assertFalse(PushConfig.getConfig(Launch.app()).isFirst());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With sendInterval 60 the next push alarm is expected 3600000 ms ahead, within 5000 ms.
        assertEquals(System.currentTimeMillis() + 3600000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime, 5000);

        Launch.app().getNotificationManager().cancelAll();
        // Only ad 8 is removed, so ad 7 stays stored and is skipped, which the null check below
        // proves.
        db().deleteByAdId(8);
        Launch.runService(push);
        assertTrue(Launch.await(() -> nm.getNotification(8) != null));
        assertNull(nm.getNotification(7));
    }

    @Test
    public void getCfgSavesServerConfig() throws Exception
    {
        // Stores values opposite to the served config, so the await passes only when the server's
        // values were saved.
        config(false, 5);
        Launch.runService(new Intent().putExtra("getCfg", true));
        assertTrue(Launch.await(() -> PushConfig.getConfig(Launch.app()).getSendInterval() == 60));
        assertTrue(PushConfig.getConfig(Launch.app()).isEnablePush());
    }

    @Test
    public void dismissedNotificationRemovesAd() throws Exception
    {
        // Runs the service with the notification's delete intent, as the system would on
        // dismissal.
        Launch.runService(shadowOf(post(24, SERVER + "page.html").deleteIntent).getSavedIntent());
        assertFalse(db().exist(24));
    }

    @Test
    public void installedPushedAppSendsStatAndRemovesAd() throws Exception
    {
        Launch.runService(new Intent());
        post(23, SERVER + "page.html");
        // The package that was never pushed must send no stat; the exact counts below prove only
        // one stat went out.
        Launch.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cn.test.other")));
        Launch.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cn.test.app23")));
        // The stat request runs on its own thread, so it is awaited before exact counts are
        // checked.
        assertTrue(Launch.await(() -> count("type=4") > 0));
        assertEquals(1, count("type=4"));
        // The query must carry type 4, from 2 and the ad's id, in this order.
        assertEquals(1, count("type=4&from=2&adId=23"));
        assertFalse(db().exist(23));
    }

    @Test
    public void pageLoadsUrlSendsShowStatAndPostsNotificationAgain() throws Exception
    {
        Intent tap = shadowOf(post(21, SERVER + "page.html").contentIntent).getSavedIntent();
        // Cancelled so the next check only sees a notification that the page posts again.
        Launch.app().getNotificationManager().cancel(21);
        PushPageView page = Launch.open(tap);
        assertEquals(SERVER + "page.html", Launch.load(page, false));
        // The page is expected to repost notification 21 with flags 0, so a tap no longer clears
        // it.
        assertEquals(0, shadowOf(Launch.app().getNotificationManager()).getNotification(21).flags);
        // A new intent with another url reuses the activity and loads that url.
        page.onNewIntent(new Intent().putExtra("url", SERVER + "cfg"));
        assertEquals(SERVER + "cfg", Launch.load(page, false));
        // Opening again from the banner is expected to send a stat with from 1, while the one type
        // 6 stat from 2 comes from the first open.
        Launch.open(tap.putExtra("from", PushPageView.FROM_BANNER));
        assertTrue(Launch.await(() -> count("type=2&from=1&adId=21") > 0));
        assertEquals(1, count("type=6&from=2&adId=21"));
    }

    @Test
    public void apkUrlDownloadsOnceWithStatAndInstallNotification() throws Exception
    {
        // The query holds a slash, yet the test expects the saved file to be game.apk.
        String url = SERVER + "game.apk?r=/";
        apk.delete();
        PushPageView page = Launch.open(shadowOf(post(22, url).contentIntent).getSavedIntent());
        Launch.load(page, false);
        // A second load while the first download is still delayed is expected to show the toast
        // and start nothing.
        Launch.load(page, false);
        assertEquals("正在下载，请稍后...", ShadowToast.getTextOfLatestToast());
        assertTrue(Launch.await(PushPageView.getDownloadingApkSet()::isEmpty));
        // The final notification replaces the start one under url.hashCode(), the id
        // DownloadManager uses.
        Notification end = shadowOf(Launch.app().getNotificationManager()).getNotification(url.hashCode());
        Intent install = shadowOf(end.contentIntent).getSavedIntent();
        // The install intent must point at the renamed file, not at the temp file.
        assertEquals(apk.getCanonicalPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(Launch.await(() -> count("type=3&from=2&adId=22") > 0));
    }

    @Test
    public void loadErrorShowsErrorText()
    {
        PushPageView page = Launch.open(new Intent().putExtra("url", SERVER + "page.html"));
        // true makes load report a connect error before the page finishes.
        Launch.load(page, true);
        // After the error the content view is expected to be a TextView holding this text.
        assertEquals("无法加载应用信息.\n请检查您的网络连接", ((TextView) shadowOf(page).getContentView()).getText().toString());
    }
}
