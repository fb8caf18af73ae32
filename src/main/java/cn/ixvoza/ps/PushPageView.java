/*
 * Shows a pushed ad's web page in a WebView and turns any navigation to a URL containing ".apk"
 * into a background file download. onCreate builds the WebView, its client and a spinner dialog,
 * then initView reads the launching intent's extras (url, appName, pushId, adId, from), loads the
 * page, records a view statistic and re-posts the push notification. onNewIntent reruns initView
 * with the new intent. MyWebViewClient routes every link back through loadUrl, so onPageStarted
 * sees each URL and hands apk URLs to startDown, which derives file name, ad id and title from the
 * URL and passes the job to DownloadManager.
 */
package cn.ixvoza.ps;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvoza.cfgs.ScanConfig;
import cn.ixvoza.db.NotificationDbProvider;
import cn.ixvoza.model.StatInfo;
import cn.ixvoza.model.Suggest;
import cn.ixvoza.model.UserInfo;
import cn.wap3.base.AppContext;
import cn.wap3.base.net.FileDownloadJob;
import cn.wap3.base.net.NetManager;
import cn.wap3.base.util.LogUtils;
import cn.wap3.base.util.StringUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

/**
 * 推送广告详细信息界面.
 * 包括可以直接下载应用的apk，以及下载其他应用推送广的指引界面
 */ public class PushPageView extends Activity
{
    /** 从push列表.展现统计分类. */
    public static int FROM_LIST = 2;
    /** 从存在的Banner上面点击统计分类. */
    public static int FROM_BANNER = 1;
    /**
     * Static, so every instance shares it; this class only reads it, and a URL already in it gets
     * a toast instead of a second download. setDownloadingApkSet can swap in a different set.
     */
    private static Set<String> downloadingApkSet = new HashSet<String>();
    /** 客户端推送广告，从哪个入口点进入的. */
    private int from = FROM_LIST;
    /**
     * Spinner shown at every page start, hidden at every page finish, and dismissed in onDestroy.
     */
    private ProgressDialog pd;
    /** 推送广告的id. */
    private int pushId;
    /** 应用名称. */
    private String appName;
    /** 广告id. */
    private int adId;
    private WebView wv;
    private AppContext appContext;
    /**
     * Last URL taken from an intent; reloaded when a later intent has no "url" extra or no extras
     * at all.
     */
    private String currentUrl;
    /**
     * Filled lazily: the AppContext's manager is preferred, and the system NOTIFICATION_SERVICE is
     * the fallback.
     */
    private NotificationManager nm;
    private Context context;
    /** 核心服务. */
    private AdService adService;

    /**
     * Replaces the whole content view, WebView included, with a plain message; called from
     * onPageFinished once a load error has been flagged.
     */
    public void onErrorInPage()
    {
        TextView tv = new TextView(this);
        tv.setText("无法加载应用信息.\n请检查您的网络连接");
        tv.setTextSize(20);
        tv.setBackgroundColor(Color.WHITE);
        tv.setTextColor(Color.BLACK);
        setContentView(tv);
    }

    /**
     * 启动下载APK文件
     *
     * @param url 下载APK文件地址
     */
    private void startDown(String url)
    {
        FileDownloadJob task = new FileDownloadJob();
        task.setFileUrl(url);
        int i = url.lastIndexOf("?");
        if (i >= 0)
            task.setFileName(url.substring(url.lastIndexOf("/", i) + 1, i));
        else
            task.setFileName(url.substring(url.lastIndexOf("/") + 1));
        // The first "adid=" is used and its value runs to the next "&", so the example above gives
        // "7". A non-numeric value leaves the job's ad id unset. This ad id comes from the URL,
        // while the Suggest lookup and statistic below use the adId field from the intent.
        i = url.indexOf("adid=");
        if (i >= 0)
        {
            String adid = url.substring(i + 5);
            i = adid.indexOf("&");
            if (i > 0)
            {
                adid = adid.substring(0, i);
            }
            try
            {
                task.setAdId(Integer.parseInt(adid));
            }
            catch (NumberFormatException e)
            {
                // 如果no adid, 不进行任何处理.
            }

        }
        // An appName from the intent wins. Otherwise the URL-decoded "appname" parameter is used,
        // and if neither exists no title is set.
        if (StringUtils.isBlank(appName))
        {
            i = url.indexOf("appname=");
            if (i >= 0)
            {
                // Local variable that shadows the appName field, so the field stays blank.
                String appName = url.substring(i + 8);
                i = appName.indexOf("&");
                if (i > 0)
                {
                    appName = appName.substring(0, i);
                }
                task.setFileTitle(URLDecoder.decode(appName));
            }
        }
        else
            task.setFileTitle(appName);

        // 创建临时文件.
        try
        {
            // Files go to "wap3/" under external storage. An IOException is only printed, and the
            // job is still started.
            task.setPath(Environment.getExternalStorageDirectory().getCanonicalPath() + "/wap3/");
            task.init();
        }
        catch (IOException e)
        {
            // 暂时不处理.
            e.printStackTrace();
        }
        if (adService.getAppContext() != null)
        {
            nm = adService.getAppContext().getNotificationManager();
        }
        if (nm == null)
        {
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // The stored Suggest for the intent's adId supplies both the progress notification and the
        // task's ad details.
        NotificationDbProvider db = NotificationDbProvider.initDbProvider(appContext);
        Suggest sg = db.queryByAdId(adId);

        Notification n = DownloadManager.initNotification(sg);
        task.setNotification(n);

        DownloadManager.startTask(task, sg);
        // The download statistic is sent after the task is started, tagged with the entry point
        // kept in from.
        StatInfo statInfo = new StatInfo(3, from, adId);
        SgsMan.getManager().commitStatisticsInfo(statInfo, null, appContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("");
        // requestWindowFeature must come before setContentView, which is why it precedes the
        // WebView being attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any setup failure is only logged, leaving the activity with whatever content view was
        // set before the exception.
        try
        {
            adService = AdService.getInstance();
            appContext = adService.getAppContext();
            // The shared AppContext's application context is preferred, so AdService.init gets the
            // same context other components use.
            if (appContext != null)
                context = appContext.getApplicationContext();
            else
                context = getApplicationContext();
            adService.init(context);
            wv = new WebView(this);

            wv.setWebViewClient(new MyWebViewClient());
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wv.getSettings().setJavaScriptEnabled(true);
            // 网络类型为3时，为代理主机设置认证信息.
            if (NetManager.checkNetworkType(appContext) == 3)
            {
                wv.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
            }
            setContentView(wv);
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage("载入中，请稍候...");

            // Cancelable, so Back dismisses the spinner without stopping the page load.
            pd.setCancelable(true);
            initView();
        }
        catch (Exception e)
        {
            LogUtils.d(AdService.tag, "onCreate failure");
        }
    }

    /**
     * 初始化界面和传递参数.
     */
    private void initView()
    {
        LogUtils.d(AdService.tag, "PushPageView => onResume");
        appContext = adService.getAppContext();

        UserInfo.scanPhone(appContext);
        ScanConfig.loadConfig(appContext);
        // Paired with disablePlatformNotifications in onStop under the same network-type check.
        if (NetManager.checkNetworkType(appContext) == 3)
        {
            WebView.enablePlatformNotifications();
        }
        Intent i = this.getIntent();
        Bundle b = i.getExtras();
        if (b != null)
        {
            // With extras but no "url" (for example a re-delivered intent), the previous
            // currentUrl is reloaded if one exists.
            String url = b.getString("url");
            if (url != null)
            {
                wv.loadUrl(url);
                currentUrl = url;
            }
            else
            {
                if (StringUtils.isNotBlank(currentUrl))
                    wv.loadUrl(currentUrl);
            }
            appName = b.getString("appName");
            pushId = b.getInt("pushId");
            adId = b.getInt("adId");
            // "from" defaults to FROM_LIST; pushId and adId default to 0 when missing.
            from = b.getInt("from", FROM_LIST);
        }
        else
        {
            // No extras: appName is cleared, but pushId, adId and from keep the values from an
            // earlier intent, because the fields outlive onNewIntent.
            LogUtils.i(AdService.tag, "PushPageView => bundle is null, current is " + currentUrl);
            appName = "";
            if (StringUtils.isNotBlank(currentUrl))
                wv.loadUrl(currentUrl);
        }

        // The view statistic is only sent for a nonzero pushId. A list entry sends code 6 and a
        // banner entry sends code 2; any other "from" value sends nothing.
        if (pushId != 0)
        {
            LogUtils.i(AdService.tag, "pushId  " + pushId + "   adId  " + adId);

            if (from == FROM_LIST)
            {
                StatInfo statInfo = new StatInfo(6, from, adId);
                SgsMan.getManager().commitStatisticsInfo(statInfo, null, appContext);
            }
            else if (from == FROM_BANNER)
            {
                StatInfo statInfo = new StatInfo(2, from, adId);
                SgsMan.getManager().commitStatisticsInfo(statInfo, null, appContext);
            }
        }
        // For a positive pushId the push notification is shown again. If SgsMan holds none under
        // that id, it is rebuilt from the stored Suggest; otherwise the existing one is re-posted
        // with the same id, which replaces it in the status bar.
        if (pushId > 0)
        {
            if (appContext == null)
            {
                context = getApplicationContext();
                adService.init(context);
            }
            Notification n = SgsMan.findNotifyById(pushId);
            if (n == null)
            {
                NotificationDbProvider ndbProvider = NotificationDbProvider.initDbProvider(appContext);
                Suggest sg = ndbProvider.queryByAdId(adId);
                SgsMan.getManager().createNotification(sg, appContext, 0, pushId, null);
            }
            else
            {
                // All flags are cleared before re-posting the existing notification object.
                n.flags = 0;
                if (adService.getAppContext() != null)
                {
                    nm = adService.getAppContext().getNotificationManager();
                }
                if (nm == null)
                {
                    nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                nm.notify(pushId, n);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPause()
    {
        LogUtils.d(AdService.tag, "PushPageView => onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        LogUtils.d(AdService.tag, "PushPageView => onStop");
        // Undoes the enablePlatformNotifications done in initView for network type 3.
        if (NetManager.checkNetworkType(appContext) == 3)
        {
            WebView.disablePlatformNotifications();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        LogUtils.d(AdService.tag, "PushPageView => onDestroy");
        super.onDestroy();
        // The spinner is dismissed so it does not outlive the window it belongs to.
        if (pd != null)
            pd.dismiss();
    }

    public static void setDownloadingApkSet(Set<String> downloadingApkSet)
    {
        PushPageView.downloadingApkSet = downloadingApkSet;
    }

    public static Set<String> getDownloadingApkSet()
    {
        return downloadingApkSet;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent lets initView's getIntent read the new extras rather than
        // the original ones.
        this.setIntent(intent);
        initView();
    }

    private class MyWebViewClient extends WebViewClient
    {
        /**
         * Set by any load error and never reset, so after the first error every finished page
         * calls onErrorInPage.
         */
        boolean error = false;

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            // The match is case-insensitive and can fall anywhere in the URL, so ".../x.APK?y=1"
            // also counts. The spinner is shown for every page, apk or not.
            if (StringUtils.isNotBlank(url) && url.toLowerCase().indexOf(".apk") >= 0
                    && !getDownloadingApkSet().contains(url))
            {
                setTitle("正在下载......");
                startDown(url);
            }
            else if (getDownloadingApkSet().contains(url))
            {
                Toast.makeText(PushPageView.this, "正在下载，请稍后...", Toast.LENGTH_SHORT).show();
            }
            pd.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            LogUtils.e(AdService.tag, "error in page  errorCode " + errorCode);
            error = true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            pd.hide();
            LogUtils.e(AdService.tag, "onPageFinished in page");
            if (error)
            {
                onErrorInPage();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Both branches load the URL into this same WebView and return true, so every link
            // goes through loadUrl and then onPageStarted, where the apk check runs.
            if (StringUtils.isNotBlank(url) && url.toLowerCase().indexOf(".apk") >= 0)
            {
                view.loadUrl(url);
            }
            else
            {
                view.loadUrl(url);
            }
            return true;
        }
    }
}
