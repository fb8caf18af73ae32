/*
 * For a package broadcast, looks up a pushed ad by the package name in the intent's data URI; when
 * one exists, it sends a stat with type 4 for that adId and deletes the ad's row. Packages that
 * were never pushed are ignored.
 */
package cn.ixvoza.ps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixvoza.db.NotificationDbProvider;
import cn.ixvoza.model.StatInfo;
import cn.ixvoza.model.Suggest;
import cn.wap3.base.AppContext;

/** 安装的是推送的应用时, 发安装统计并删除其记录. */
public class InstallBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppContext appContext = AdService.getInstance().getAppContext();
        NotificationDbProvider db = NotificationDbProvider.initDbProvider(appContext);
        Suggest sg = db.queryByPkg(intent.getData().getSchemeSpecificPart());
        if (sg != null)
        {
            SgsMan.getManager().commitStatisticsInfo(new StatInfo(4, PushPageView.FROM_LIST, sg.adId), null, appContext);
            db.deleteByAdId(sg.adId);
        }
    }
}
