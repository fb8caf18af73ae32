/*
 * Appends a dated line to a log file under external storage, creating its directory first. IO
 * failures are only passed to LogUtils, so callers never see them.
 */
package cn.ixvoza.ps;

import android.os.Environment;

import cn.wap3.base.util.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class MyLog
{
    /** 在SD卡的wap3/log.txt末尾写一行带日期的日志. */
    public static void writeLog(String msg)
    {
        try
        {
            File log = new File(Environment.getExternalStorageDirectory(), "wap3/log.txt");
            log.getParentFile().mkdirs();
            FileWriter w = new FileWriter(log, true);
            w.write(new Date() + " " + msg + "\n");
            w.close();
        }
        catch (IOException e)
        {
            LogUtils.e(AdService.tag, "writeLog failure " + e);
        }
    }
}
