/*
 * Runs a started service that puts itself in the foreground with a notification, so the app keeps
 * a visible running entry. Each start command builds the notification from the app label and icon,
 * and the optional "title" and "content" extras can override its text. Tapping the notification
 * opens PandoraEntry. NOTICE_ID is shared by startForeground, updateNotification and the cancel in
 * onDestroy, so all three act on the same entry.
 */
package com.lorletec.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import io.dcloud.PandoraEntry;

public class DaemonService extends Service {

    private static final String TAG = DaemonService.class.getSimpleName();

    /**
     * A notify with an ID that is already shown replaces that entry instead of adding a second
     * one.
     */
    public static final int NOTICE_ID = 10086;
    /**
     * Created with the looper of the constructing thread, which for a service is the main thread,
     * so the refresh runs there.
     */
    private Handler handler = new Handler();

    // 每秒刷新一次通知
    private Runnable updateNotificationRunnable = new Runnable() {
        @Override
        public void run() {
            updateNotification();
            // Posting itself again after each update keeps one pending run at a time, and the loop
            // goes on until its callbacks are removed from handler.
            handler.postDelayed(this, 1000);
        }
    };

    private void updateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This notification carries only the channel and the ongoing flag, so posting it under
        // NOTICE_ID replaces the titled one from onStartCommand with one that has no title, text
        // or tap action.
        Notification notification =
                new NotificationCompat.Builder(this, "j_front_service")
                        .setOngoing(true)
                        .build();

        // 更新通知
        notificationManager.notify(NOTICE_ID, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so a client that binds gets no interface and the service has to
        // be started instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 启动或者重新启动service时调用
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(TAG, "DaemonService---->onCreate被调用，启动前台service");

        // The intent is null when the system recreates the service after killing it, so both
        // extras fall back to null then.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String content = intent != null ? intent.getStringExtra("content") : null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "前台通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose ID already exists does not add another one, so repeated
            // starts keep a single channel.
            NotificationChannel mChannel = new NotificationChannel("j_front_service", name, importance);
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(mChannel);

            Intent resultIntent = new Intent(this, PandoraEntry.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(this, 0, resultIntent, 0);
            //设置标题
            String titleText = "";
            ApplicationInfo applicationInfo = null;
            try {
                String packageName = getPackageName();
                applicationInfo = getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                // The label is appended to an empty string, which turns the CharSequence into
                // text; for a label "Foo" the defaults become title "Foo" and content "Foo正在运行".
                titleText = titleText + applicationInfo.loadLabel(getPackageManager());

                //设置内容
                String contentText = titleText + "正在运行";

                //设置标题
                if (title != null && !"".equals(title)) {
                    // contentText was already built from the label, so a custom title leaves the
                    // default content alone: title "X" with no content gives "X" over "Foo正在运行".
                    titleText = title;
                }

                //设置内容
                if (content != null && !"".equals(content)) {
                    contentText = content;
                }

                Notification notification =
                        new NotificationCompat.Builder(this, "j_front_service")
                                .setContentTitle(titleText)
                                .setContentText(contentText)
                                .setWhen(System.currentTimeMillis())
                                .setSmallIcon(applicationInfo.icon)
                                .setContentIntent(resultPendingIntent)
                                .setOngoing(true)
                                .setAutoCancel(false)
                                .build();

                // On Android 8 and up, startForeground is reached only on this success path; if
                // the package lookup throws, the error is logged and no notification is posted.
                startForeground(NOTICE_ID, notification);

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "获取应用包信息出错");
            }
        } else {
            // 低版本无需通知渠道，直接以空通知启动前台service
            startForeground(NOTICE_ID, new Notification());
        }

        // The base implementation returns a sticky mode, so the system may recreate the service
        // after killing it and call this method again with a null intent.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mManager.cancel(NOTICE_ID);
        Log.d(TAG, "DaemonService---->onDestroy，前台service被杀死");
    }
}
