/*
 * Builds the device query string that SgsMan.get appends to every request; until scanPhone runs,
 * nothing follows the separator.
 */
package cn.ixvoza.model;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;

public class UserInfo
{
    /** 手机信息, 随每个请求发给服务器. */
    public static String params = "";

    public static void scanPhone(Context context)
    {
        params = "model=" + URLEncoder.encode(Build.MODEL) + "&os=" + Build.VERSION.RELEASE;
    }
}
