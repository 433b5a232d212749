/*
 * Runs PushManager the way the game would, inside Robolectric, and prints what gets posted. It
 * creates the channel first, because PushManagerTest expects nothing to be scheduled without it.
 * It then schedules one one-time notification with a large image and one repeating notification.
 * Next it fires every alarm the shadow AlarmManager holds, in trigger order. Last it reads
 * notifications 101 and 102 back from the shadow NotificationManager.
 */
package io.quanetra.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Plays the game's part: calls PushManager as the game's C# would, then plays Android's alarm service
 * by firing the scheduled alarms in time order, and prints what was posted.
 * Run with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    @Test
    public void run() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, which is the project root under Maven. A
        // missing file throws IOException and fails the run.
        byte[] image = Files.readAllBytes(Paths.get("res/mipmap/ic_launcher_large.png"));

        PushManager.CreateChanel(context);
        PushManager.FireNotification(context, "Your towers are ready", "Come back and sort them!", 60, 101,
                "rewards", "com.unity3d.player.UnityPlayerActivity", true, "", true, 0, 0, "game://rewards", image);
        // No image argument is passed here. The interval of 86400 seconds repeats daily, and the
        // last number ends the repeats a week later. The repeating test in PushManagerTest reads
        // these two numbers the same way.
        PushManager.FireNotification(context, "Daily puzzle", "A new puzzle is waiting", 3600, 102,
                "daily", "com.unity3d.player.UnityPlayerActivity", false, "", true, 86400, 7 * 86400, "game://daily");

        ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
        // The list is copied so that sorting never reorders the shadow's own list.
        // ScheduledAlarm's natural order puts the 60 s alarm ahead of the 3600 s one.
        List<ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        Collections.sort(scheduled);
        for (ScheduledAlarm alarm : scheduled)
        {
            alarms.fireAlarm(alarm);
            // fireAlarm only sends the broadcast. Idling the main looper delivers it to the
            // receiver, so the notification exists before it is read below.
            shadowOf(Looper.getMainLooper()).idle();
        }

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[] {101, 102})
        {
            Notification n = shadowOf(nm).getNotification(id);
            // The picture extra is expected only when an image was passed, so 101 should print
            // true and 102 false.
            System.out.println("posted " + id + ": title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ", group=" + n.getGroup()
                    + ", picture=" + n.extras.containsKey(Notification.EXTRA_PICTURE));
        }
    }
}
