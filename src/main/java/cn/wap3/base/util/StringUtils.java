/*
 * Treats null, empty and whitespace-only strings as blank; trim removes only characters up to the
 * space character.
 */
package cn.wap3.base.util;

public class StringUtils
{
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s)
    {
        return !isBlank(s);
    }
}
