/*
 * Reports whether the app may show notifications, choosing the check by Android version. On API 33
 * and up it checks the POST_NOTIFICATIONS runtime permission; below that it reads the app's
 * notification setting from NotificationManager. The constructor's context serves both checks.
 */
package com.fenrerix.notificationStatus;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class NotificationStatus {
    private Context context;
    public NotificationStatus(Context con) {
        context = con;
    }
    /**
     * This has a return type, so it is an ordinary method, not a constructor.
     */
    public boolean NotificationStatus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkNotificationPermission();
        } else {
            return areNotificationsEnabled();
        }
    }

    // 確認是否已開啟 POST_notifications
    public boolean checkNotificationPermission() {
        int permissionnow = context.checkSelfPermission("android.permission.POST_NOTIFICATIONS");
        return permissionnow == PackageManager.PERMISSION_GRANTED;
    }

    // 確認是否已允許通知
    public boolean areNotificationsEnabled(){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return  notificationManager.areNotificationsEnabled();
        }
}
