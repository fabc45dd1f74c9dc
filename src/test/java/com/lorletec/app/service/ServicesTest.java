/*
 * Robolectric tests drive DaemonService and MediaPlayService through create and start, then check
 * the foreground notification each posts, the binder each returns, the cleanup on destroy and how
 * the title and content extras change the notification text. setUpHost registers the raw runback
 * resource with ShadowMediaPlayer and captures each created MediaPlayer into the player field, so
 * tests read player only after a start has created one. The start helper sends the extras in the
 * start intent, and assertShown checks the id, channel, default text, icon and tap target shared
 * by both services.
 */
package com.lorletec.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;

import com.lorletec.app.R;

import io.dcloud.PandoraEntry;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * LABEL and RUNNING are the texts the services are expected to show when the extras give no
     * usable title or content; RUNNING is the label followed by the phrase for "is running".
     */
    private static final String LABEL = "Gigilanding";
    private static final String RUNNING = LABEL + "正在运行";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    /**
     * Holds the most recently created MediaPlayer, overwritten by the create listener, so after a
     * second start it refers to the new player rather than the first.
     */
    private MediaPlayer player;

    @Before
    public void setUpHost() {
        // The host's part: it knows the silent sound that MediaPlayService plays.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.runback),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /**
     * Sends title and content as extras; passing null puts a null extra, which the services must
     * treat like an absent one.
     */
    private <T extends Service> ServiceController<T> start(Class<T> type, String title, String content) {
        Intent intent = new Intent(context, type).putExtra("title", title).putExtra("content", content);
        // Flags 0 and startId 1; tests that start again use a higher startId.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static Notification notificationOf(Service service) {
        // The notification last handed to startForeground, read from the service's shadow rather
        // than the notification manager.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static void assertText(Notification notification, String title, String text) {
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /**
     * Checks both sides of startForeground: the id the service used and the notification the
     * manager stores under that id, plus that the named channel was created before posting.
     */
    private void assertShown(Service service, int id, String channel) {
        assertEquals(id, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull(manager.getNotificationChannel(channel));
        assertEquals(channel, notification.getChannelId());
        assertText(notification, LABEL, RUNNING);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        // The tap action must be a PendingIntent for an activity whose saved intent targets
        // PandoraEntry.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(PandoraEntry.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void daemonServiceShowsKeepAliveNotification() {
        DaemonService service = start(DaemonService.class, null, null).get();
        assertShown(service, DaemonService.NOTICE_ID, "j_front_service");
        // DaemonService offers no binding, so onBind yields null.
        assertNull(service.onBind(new Intent(context, DaemonService.class)));
    }

    @Test
    public void destroyingDaemonServiceCancelsNotification() {
        ServiceController<DaemonService> controller = start(DaemonService.class, null, null);
        // Detached, so only the service's own cancel can remove the notification.
        controller.get().stopForeground(Service.STOP_FOREGROUND_DETACH);
        controller.destroy();
        // With the notification detached, its absence here can only come from the service's own
        // cancel in onDestroy.
        assertNull(shadowOf(manager).getNotification(DaemonService.NOTICE_ID));
    }

    @Test
    public void mediaPlayServicePlaysSilentLoopInForeground() {
        ServiceController<MediaPlayService> controller = start(MediaPlayService.class, null, null);
        MediaPlayService service = controller.get();
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(R.raw.runback, shadow.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertTrue(player.isLooping());
        assertEquals(0f, shadow.getLeftVolume(), 0f);
        assertEquals(0f, shadow.getRightVolume(), 0f);
        assertShown(service, MediaPlayService.NOTICE_ID, "j_media_service");
        // Foreground type must be media playback, matching a service that keeps a player running.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        // A second start replaces the player and releases the first.
        controller.startCommand(0, 2);
        // The old shadow reaching END shows the first player was released, while player now refers
        // to the new one, which is playing.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void boundMediaPlayServiceHandsOutItself() {
        MediaPlayService service = start(MediaPlayService.class, null, null).get();
        MediaPlayService.LocalBinder binder =
                (MediaPlayService.LocalBinder) service.onBind(new Intent(context, MediaPlayService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void destroyingMediaPlayServiceReleasesPlayerAndCancelsNotification() {
        ServiceController<MediaPlayService> controller = start(MediaPlayService.class, null, null);
        controller.get().stopForeground(Service.STOP_FOREGROUND_DETACH);
        controller.destroy();
        // Destroy must release the player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(shadowOf(manager).getNotification(MediaPlayService.NOTICE_ID));
        // A client that only binds and unbinds leaves no player to stop.
        Robolectric.buildService(MediaPlayService.class).create().bind().unbind().destroy();
    }

    @Test
    public void extrasReplaceDefaultsUnlessEmpty() {
        for (Class<? extends Service> type : List.of(DaemonService.class, MediaPlayService.class)) {
            assertText(notificationOf(start(type, "Title", "Content").get()), "Title", "Content");
            // Empty strings count as missing, so both fields fall back to the defaults.
            assertText(notificationOf(start(type, "", "").get()), LABEL, RUNNING);
            // Each field falls back on its own: the title is kept while the null content becomes
            // RUNNING.
            assertText(notificationOf(start(type, "Title", null).get()), "Title", RUNNING);
        }
    }

    @Test
    public void restartWithNullIntentGivesDefaults() {
        for (Class<? extends Service> type : List.of(DaemonService.class, MediaPlayService.class)) {
            Service service = Robolectric.buildService(type).create().get();
            // A null intent is what the system passes when it restarts a service, so the services
            // must not read extras from it and must still post the default text.
            service.onStartCommand(null, 0, 1);
            assertText(notificationOf(service), LABEL, RUNNING);
        }
    }
}
