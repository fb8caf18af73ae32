/*
 * Context wrapper created with no base context; a subclass attaches one later, and until then
 * system service calls such as getNotificationManager can't work.
 */
package cn.wap3.base;

import android.app.NotificationManager;
import android.content.ContextWrapper;

public abstract class AppContext extends ContextWrapper
{
    public AppContext()
    {
        super(null);
    }

    public NotificationManager getNotificationManager()
    {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
