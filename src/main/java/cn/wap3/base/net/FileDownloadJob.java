/*
 * Describes one file download configured through setters; init then creates the target directory
 * and an empty temp file named after the file plus ".tmp". download streams the URL into that temp
 * file and renames it to the final name only when the whole body arrived without a stop. stop may
 * be called from another thread, and the volatile flag is read between buffer reads.
 */
package cn.wap3.base.net;

import android.app.Notification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** 先下载到临时文件, 完成后改为文件名. */
public class FileDownloadJob
{
    private String fileUrl;
    private String fileName;
    private String fileTitle;
    private String path;
    private int adId;
    private Notification notification;
    private File tmpFile;
    private volatile boolean stopped;

    /** 创建目录和临时文件. */
    public void init() throws IOException
    {
        File dir = new File(path);
        dir.mkdirs();
        tmpFile = new File(dir, fileName + ".tmp");
        // createNewFile leaves an existing temp file alone; download truncates it when it opens
        // the output stream.
        tmpFile.createNewFile();
    }

    /** 下载文件, 完成时返回true. */
    public boolean download() throws IOException
    {
        boolean done = false;
        try (InputStream in = new URL(fileUrl).openStream(); OutputStream out = new FileOutputStream(tmpFile))
        {
            byte[] buf = new byte[8192];
            int n;
            // Ends at end of stream, where read returns -1, or at the first check after a stop.
            while (!stopped && (n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            // A stop that arrives during the last read still counts as not done, and the partial
            // temp file stays.
            done = !stopped;
        }
        finally
        {
            // 停止只对本次下载有效.
            stopped = false;
        }
        // A failed rename also reports the download as unfinished and leaves the data in the temp
        // file.
        return done && tmpFile.renameTo(getFile());
    }

    public void stop()
    {
        stopped = true;
    }

    public File getFile()
    {
        // DownloadManager's install intent points at this final path, not at the temp file.
        return new File(path, fileName);
    }

    public String getFileUrl()
    {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl)
    {
        this.fileUrl = fileUrl;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileTitle()
    {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle)
    {
        this.fileTitle = fileTitle;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setAdId(int adId)
    {
        this.adId = adId;
    }

    public Notification getNotification()
    {
        return notification;
    }

    public void setNotification(Notification notification)
    {
        this.notification = notification;
    }
}
