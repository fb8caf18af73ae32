/*
 * Runs apk downloads on plain threads and reports them through notifications keyed by the hash of
 * each URL. startTask records the URL in PushPageView's downloading set and the job in the pending
 * set; the thread removes the URL when it ends but removes the job only on success, so stopped or
 * failed jobs stay pending. stopTasks halts every pending job, and startTasks restarts those whose
 * URL is not downloading.
 */
package cn.ixvoza.ps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import cn.ixvoza.model.Suggest;
import cn.wap3.base.net.FileDownloadJob;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** 在后台下载apk, 网络断开时停止, 恢复时重新下载. */
public class DownloadManager
{
    /** 未完成的下载任务. */
    private static Set<FileDownloadJob> jobs = new CopyOnWriteArraySet<FileDownloadJob>();

    public static Notification initNotification(Suggest sg)
    {
        // A null Suggest gives an empty title.
        return notification(android.R.drawable.stat_sys_download, sg == null ? "" : sg.appName, "正在下载...", null);
    }

    /** 在后台线程下载, 开始和结束时发通知. */
    public static void startTask(final FileDownloadJob job, Suggest sg)
    {
        final String url = job.getFileUrl();
        // AdService must already have an AppContext, or this call has no manager to use.
        final NotificationManager nm = AdService.getInstance().getAppContext().getNotificationManager();
        PushPageView.getDownloadingApkSet().add(url);
        jobs.add(job);
        // Posts the job's own notification; the final one reuses the id url.hashCode(), so it
        // replaces this one.
        nm.notify(url.hashCode(), job.getNotification());
        new Thread()
        {
            @Override
            public void run()
            {
                Notification n = null;
                try
                {
                    // download returns false when the job was stopped or the rename failed; then
                    // no notification is posted and the job stays pending for startTasks.
                    if (job.download())
                    {
                        jobs.remove(job);
                        Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(job.getFile()),
                                "application/vnd.android.package-archive");
                        n = notification(android.R.drawable.stat_sys_download_done, job.getFileTitle(), "下载完成, 点击安装",
                                PendingIntent.getActivity(AdService.getInstance().getAppContext(), 0, install, 0));
                    }
                }
                catch (Exception e)
                {
                    // Any exception posts a failure notification, and the job is not removed from
                    // the pending set.
                    n = notification(android.R.drawable.stat_notify_error, job.getFileTitle(), "下载失败", null);
                }
                if (n != null)
                    nm.notify(url.hashCode(), n);
                // Removed in every outcome, which lets startTasks pick up a job that is still
                // pending.
                PushPageView.getDownloadingApkSet().remove(url);
            }
        }.start();
    }

    /** 重新开始未完成的下载. */
    public static void startTasks()
    {
        // The copy-on-write set lets startTask re-add the job while this loop iterates; being a
        // set, the job is not duplicated.
        for (FileDownloadJob job : jobs)
            if (!PushPageView.getDownloadingApkSet().contains(job.getFileUrl()))
                startTask(job, null);
    }

    public static void stopTasks()
    {
        // Only sets each job's flag; a running download notices it after its current read and
        // returns false.
        for (FileDownloadJob job : jobs)
            job.stop();
    }

    private static Notification notification(int icon, String title, String text, PendingIntent pi)
    {
        return new Notification.Builder(AdService.getInstance().getAppContext()).setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).setContentIntent(pi).build();
    }
}
