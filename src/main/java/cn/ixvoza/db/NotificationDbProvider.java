/*
 * Stores pushed ads in one SQLite table keyed by adId, through a single helper created on first
 * use and bound to the application context. Rows are written from Suggest fields and read back by
 * building a JSONObject from the column names, so the column names must match the keys Suggest
 * reads. Lookups go by adId or by package name, and exist is a lookup by adId.
 */
package cn.ixvoza.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ixvoza.model.Suggest;

import org.json.JSONException;
import org.json.JSONObject;

/** 已推送广告的数据库. */
public class NotificationDbProvider extends SQLiteOpenHelper
{
    /**
     * Set once by initDbProvider and then shared by every caller.
     */
    private static NotificationDbProvider provider;

    private NotificationDbProvider(Context context)
    {
        super(context, "notification.db", null, 1);
    }

    public static synchronized NotificationDbProvider initDbProvider(Context context)
    {
        if (provider == null)
            provider = new NotificationDbProvider(context.getApplicationContext());
        return provider;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE notification (adId INTEGER PRIMARY KEY, title TEXT, content TEXT, url TEXT, appName TEXT, pkg TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void insert(Suggest sg)
    {
        // INSERT OR REPLACE means a second insert with the same adId replaces the whole row
        // instead of failing.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO notification VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {sg.adId, sg.title, sg.content, sg.url, sg.appName, sg.pkg});
    }

    public Suggest queryByAdId(int adId)
    {
        return query("adId", String.valueOf(adId));
    }

    public Suggest queryByPkg(String pkg)
    {
        return query("pkg", pkg);
    }

    private Suggest query(String column, String value)
    {
        // Only the first matching row is used, so a package shared by several ads returns
        // whichever row SQLite yields first.
        Cursor c = getReadableDatabase().query("notification", null, column + "=?", new String[] {value}, null, null, null);
        try
        {
            if (!c.moveToFirst())
                return null;
            JSONObject o = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++)
                o.put(c.getColumnName(i), c.getString(i));
            return new Suggest(o);
        }
        catch (JSONException e)
        {
            // A row whose adId can't be parsed reads as absent.
            return null;
        }
        finally
        {
            c.close();
        }
    }

    public boolean exist(int adId)
    {
        return queryByAdId(adId) != null;
    }

    public void deleteByAdId(int adId)
    {
        getWritableDatabase().delete("notification", "adId=?", new String[] {String.valueOf(adId)});
    }
}
