/*
 * Tests PushManager against Robolectric's shadow system services. setUp resets PushManager's
 * static state and fetches this test's alarm and notification shadows into fields. The helpers
 * share those fields. Each test drives PushManager's public methods and then checks the scheduled
 * alarms. It fires alarms through the main looper so the registered receiver posts, then reads the
 * posted notifications back. Almost every test calls CreateChanel first, because nothing is
 * scheduled until the channel exists.
 */
package io.quanetra.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import io.quanetra.notification.res.R;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest
{
    /**
     * Robolectric gives each test a fresh application, so this context belongs to one test only.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    /** PushManager's statics outlive a test, while each test gets new system services. */
    @Before
    public void setUp() throws Exception
    {
        // Both static fields are nulled so PushManager fetches them again and stops using the
        // previous test's instances. Otherwise this test's shadows would record nothing.
        PushManager._am = null;
        PushManager._nm = null;
        // The flag is private, so it is reached by reflection. setBoolean takes null because the
        // field is static. Left true, CreateChanel would skip making the channel in every later
        // test.
        Field created = PushManager.class.getDeclaredField("_isChannelCreated");
        created.setAccessible(true);
        created.setBoolean(null, false);
        // The focus test assigns an activity here. Resetting it keeps a focused window from
        // suppressing posts in later tests.
        UnityPlayer.currentActivity = null;
        alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Fires the alarm as Android would: its broadcast reaches the receiver the manifest registers. */
    private void fire(ScheduledAlarm alarm)
    {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This fails unless exactly one alarm is scheduled. Some tests call it purely as that
     * assertion.
     */
    private ScheduledAlarm onlyAlarm()
    {
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    private void fireOneTime(int id)
    {
        // This uses the overload without an image. The interval of 0 makes the notification
        // one-time, and the empty group is expected to leave the notification with no group. fire
        // ignores the 5 s delay and delivers at once.
        PushManager.FireNotification(context, "T" + id, "M" + id, 5, id, "", "com.game.Main", false, false, 0, 0, null);
        fire(onlyAlarm());
    }

    @Test
    public void createChanelMakesTheChannelOncePerProcessAndInitializeNoneFrom33() throws Exception
    {
        // Initialize on its own is expected to create no channel.
        PushManager.Initialize(context);
        assertTrue(notifications.getNotificationChannels().isEmpty());

        PushManager.CreateChanel(context);
        NotificationChannel channel = (NotificationChannel)notifications.getNotificationChannels().get(0);
        assertEquals(NotificationConstants.CHANNEL_ID, channel.getId());
        assertEquals(NotificationConstants.CHANNEL_NAME, channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.canBypassDnd());
        assertTrue(channel.canShowBadge());
        assertTrue(channel.shouldShowLights());
        assertTrue(channel.shouldVibrate());

        // The channel is deleted, then CreateChanel is called again. Finding no channel afterwards
        // shows the process-wide flag blocks a second creation.
        PushManager._nm.deleteNotificationChannel(NotificationConstants.CHANNEL_ID);
        PushManager.CreateChanel(context);
        assertTrue(notifications.getNotificationChannels().isEmpty());
    }

    @Test
    public void isNotificationEnabledFollowsTheSystem()
    {
        notifications.setNotificationsEnabled(false);
        assertFalse(PushManager.IsNotificationEnabled(context));
        notifications.setNotificationsEnabled(true);
        assertTrue(PushManager.IsNotificationEnabled(context));
    }

    @Test
    public void nothingIsScheduledBeforeTheChannelExists()
    {
        PushManager.FireNotification(context, "T", "M", 5, 1, "g", "com.game.Main", false, false, 0, 0, null);
        // The interval of 60 takes the repeating path, so both scheduling paths are checked.
        PushManager.FireNotification(context, "T", "M", 5, 2, "g", "com.game.Main", false, false, 60, 0, null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void oneTimeNotificationIsPostedWhenItsAlarmFires() throws Exception
    {
        byte[] image = Files.readAllBytes(Paths.get("res/mipmap/ic_launcher.png"));
        PushManager.CreateChanel(context);
        // The trigger should be the current time plus 60 × 1000 ms. Bracketing the call with
        // before and after allows for clock movement during the call.
        long before = System.currentTimeMillis();
        PushManager.FireNotification(context, "Title", "Message", 60, 7, "group", "com.game.Main", true, "bell", true, 0, 0, "game://open", image);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
        // The request code equals the notification id, 7. That gives each id its own
        // PendingIntent.
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());

        fire(alarm);
        Notification n = notifications.getNotification(7);
        assertEquals(NotificationConstants.CHANNEL_ID, n.getChannelId());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Message", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("group", n.getGroup());
        assertEquals(1, n.number);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The content intent should carry the URI as its data and target the named class.
        assertEquals(Uri.parse("game://open"), shadowOf(n.contentIntent).getSavedIntent().getData());
        assertEquals("com.game.Main", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void oneTimeWithoutImageOrGroupPostsNoPictureAndNoGroup()
    {
        PushManager.CreateChanel(context);
        fireOneTime(3);

        Notification n = notifications.getNotification(3);
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(n.getGroup());
    }

    @Test
    public void repeatingNotificationPostsOnEachFiringUntilItsEnd() throws Exception
    {
        PushManager.CreateChanel(context);
        long before = System.currentTimeMillis();
        // The interval of 30 s should become 30000 ms. Here the boolean arguments are false, and
        // the expected alarm type is RTC. In the one-time test they are true, and the type is
        // RTC_WAKEUP.
        PushManager.FireNotification(context, "Daily", "Come back", 10, 4, "g", "com.game.Main", false, "", false, 30, 2, null);

        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(30000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() >= before + 10000);
        // A repeating alarm stays scheduled after firing, so onlyAlarm finds it each time.
        // Clearing between firings means the title check proves a new post.
        for (int firing = 0; firing < 2; firing++)
        {
            fire(onlyAlarm());
            assertEquals("Daily", notifications.getNotification(4).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            PushManager.ClearAllNotifications(context);
        }

        // Sleeping 2.1 s on the real clock passes the 2-second end. The next firing should then
        // post nothing.
        Thread.sleep(2100);
        fire(onlyAlarm());
        assertEquals(0, notifications.size());
    }

    @Test
    public void nothingIsPostedWhileTheGameWindowHasFocus()
    {
        PushManager.CreateChanel(context);
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = game.get();
        fireOneTime(1);
        // The activity was set up but its window has no focus yet, so the notification is still
        // posted.
        assertEquals(1, notifications.size());

        game.windowFocusChanged(true);
        fireOneTime(2);
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void cancelsRemoveTheirAlarms()
    {
        PushManager.CreateChanel(context);
        // The scheduling methods are called directly here. Their argument order differs from
        // FireNotification: setRepeatingAlarm takes the interval and end right after the group.
        PushManager.setOneTimeAlarm(context, "T", "M", 5, 1, "g", "com.game.Main", false, "", false, null, null);
        onlyAlarm();
        // Cancelling by id alone is expected to remove the alarm. AlarmManager matches alarms by
        // an equal PendingIntent.
        PushManager.CancelNotification(context, 1);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PushManager.setRepeatingAlarm(context, "T", "M", 5, 2, "g", 60, 0, "com.game.Main", false, "", false, null);
        onlyAlarm();
        PushManager.CancelRepeatingNotification(context, 2);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void clearRemovesOneShownNotificationAndClearAllEveryOne()
    {
        PushManager.CreateChanel(context);
        fireOneTime(1);
        fireOneTime(2);
        fireOneTime(3);

        // Clearing id 2 should leave only the two other posted notifications.
        PushManager.ClearNotification(context, 2);
        assertNull(notifications.getNotification(2));
        assertEquals(2, notifications.size());

        PushManager.ClearAllNotifications(context);
        assertEquals(0, notifications.size());
    }
}
