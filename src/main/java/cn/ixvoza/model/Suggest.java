/*
 * Parses one pushed ad from JSON. Only adId is required: getInt throws when it is missing or not
 * numeric, while every other field becomes an empty string when absent.
 */
package cn.ixvoza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Suggest
{
    public int adId;
    public String title;
    public String content;
    public String url;
    public String appName;
    public String pkg;

    public Suggest(JSONObject o) throws JSONException
    {
        adId = o.getInt("adId");
        title = o.optString("title");
        content = o.optString("content");
        url = o.optString("url");
        appName = o.optString("appName");
        pkg = o.optString("pkg");
    }
}
