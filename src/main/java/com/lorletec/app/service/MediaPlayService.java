/*
 * Keeps a service in the foreground as media playback by looping a bundled raw sound at zero
 * volume while a notification is shown. Each start command replaces any earlier player and builds
 * the notification from the app label, the app icon and the optional "title" and "content" extras.
 * It then enters the foreground with the media-playback type and starts the player. Bound clients
 * reach the running instance through LocalBinder. onDestroy stops and releases the player and
 * cancels the notification.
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
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.lorletec.app.R;

import io.dcloud.PandoraEntry;

public class MediaPlayService extends Service {
    private static final String TAG = MediaPlayService.class.getSimpleName();
    /**
     * Differs from DaemonService's NOTICE_ID, so the notifications of the two services do not
     * replace each other.
     */
    public static final int NOTICE_ID = 10096;
    /**
     * Stays null until the first start command; each later start replaces it, and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer;

    // Binder对象，用于与其他组件通信
    private final IBinder binder = new LocalBinder();

    /**
     * As an inner class it can return the enclosing instance directly, which only works for
     * clients in the same process.
     */
    public class LocalBinder extends Binder {
        public MediaPlayService getService() {
            return MediaPlayService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 返回一个Binder对象，用于与其他组件通信
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder, so all of them reach this one service instance.
        return binder;
    }

    /**
     * 启动或者重新启动service时调用
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system recreates the service, so both extras then fall back
        // to null.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String content = intent != null ? intent.getStringExtra("content") : null;
        // 静音循环播放，使service以媒体播放方式保持在前台
        try {
            // create returns a player that is already prepared, so start can be called later
            // without prepare. A player left by an earlier start is released first.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // MediaPlayer.create returns null when the resource cannot be opened; the next call
            // then throws, and the outer catch skips both the notification and playback.
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.runback);
            mediaPlayer.setLooping(true);
            // Zero gain on both channels keeps the loop inaudible while the player is still
            // playing.
            mediaPlayer.setVolume(0, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                CharSequence name = "后台播放音乐";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // A channel ID separate from DaemonService's, so the two kinds of notification can
                // be set apart in the system settings.
                NotificationChannel mChannel = new NotificationChannel("j_media_service", name, importance);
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
                    // With a label "Foo" and no extras, the title is "Foo" and the content is
                    // "Foo正在运行".
                    titleText = titleText + applicationInfo.loadLabel(getPackageManager());

                    //设置内容
                    String contentText = titleText + "正在运行";

                    //设置标题
                    if (title != null && !"".equals(title)) {
                        titleText = title;
                    }

                    //设置内容
                    if (content != null && !"".equals(content)) {
                        // contentText was built before any title override, so a custom title alone
                        // does not change the default content.
                        contentText = content;
                    }

                    Notification notification =
                            new NotificationCompat.Builder(this, "j_media_service")
                                    .setContentTitle(titleText)
                                    .setContentText(contentText)
                                    .setWhen(System.currentTimeMillis())
                                    .setSmallIcon(applicationInfo.icon)
                                    .setContentIntent(resultPendingIntent)
                                    .setOngoing(true)
                                    .setAutoCancel(false)
                                    .build();

                    // The type passed here has to be one the service declares for itself. Playback
                    // type is what lets the platform treat this service as media playback. ServiceCompat
                    // leaves the type out below Android 10, which has no such call.
                    ServiceCompat.startForeground(this, NOTICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

                } catch (PackageManager.NameNotFoundException e) {
                    // On this path startForeground is never called, yet the player below is still
                    // started.
                    Log.e(TAG, "获取应用包信息出错");
                }
            } else {
                // 低版本无需通知渠道，直接以空通知启动前台service
                startForeground(NOTICE_ID, new Notification());
            }
            // Playback starts only after the foreground step; an exception thrown earlier in the
            // block leaves the player created but not playing.
            mediaPlayer.start();
        } catch (Exception e) {
            // Every failure in the block, including a null player, ends here with only a printed
            // stack trace.
            e.printStackTrace();
        }
        // The base implementation returns a sticky mode, which is why the intent above may arrive
        // as null after a restart.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player, if a start made one, is stopped before it is released, and only then is the
        // notification removed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mManager.cancel(NOTICE_ID);
        Log.d(TAG, "MediaPlayService---->onDestroy，前台service被杀死");
    }
}
