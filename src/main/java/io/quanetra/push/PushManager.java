/*
 * Schedules local notifications through AlarmManager and manages the notification channel and
 * posted notifications. Each FireNotification overload goes to StartAlarm, which picks a one-time
 * or repeating alarm whose PendingIntent carries the content as extras to TimedAlarm, where the
 * notification is built when the broadcast arrives. The AlarmManager and NotificationManager
 * handles and the channel flag are shared static state, filled lazily by whichever method needs
 * them first. The channel must be created in this process, through CreateChanel or through
 * Initialize below API 33, before scheduling, because both set methods return without scheduling
 * while the flag is false. Scheduling and cancelling all address an alarm by the TimedAlarm class
 * plus the request code id, so one-time and repeating alarms with the same id replace each other.
 */
package io.quanetra.push;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class PushManager
{
    /**
     * Alarm service handle, fetched on first use by any scheduling or cancelling method and reused
     * afterwards.
     */
    static AlarmManager _am;
    /**
     * Becomes true only after createNotificationChannel returns; it lives for the process, so it
     * starts false again after a restart even though the system keeps the channel.
     */
    private static boolean _isChannelCreated = false;
    /**
     * Notification service handle, lazily fetched and shared by the clear, channel and
     * enabled-check methods.
     */
    static NotificationManager _nm;

    /**
     * Cancel pending notification
     */
    public static void CancelNotification(final Context context, final int id)
    {
        // cancelAlarm removes the alarm and also cancels the PendingIntent token itself.
        cancelAlarm(context, id);
    }

    /**
     * Cancel repeating notification
     */
    public static void CancelRepeatingNotification(final Context context, final int id)
    {
        // Unlike the one-time path, this removes the alarm from AlarmManager but does not call
        // cancel on the PendingIntent.
        cancelRepeatingAlarm(context, id);
    }

    /**
     * Removes notifications already posted by the app; scheduled alarms stay, so a repeating alarm
     * will post again at its next firing.
     */
    public static void ClearAllNotifications(final Context context)
    {
        if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        _nm.cancelAll();
    }

    /**
     * The id is the one TimedAlarm passes to notify, which is the scheduling id; the alarm itself
     * is left in place.
     */
    public static void ClearNotification(final Context context, final int notificationId)
    {
        if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        _nm.cancel(notificationId);
    }

    public static void CreateChanel(final Context context)
    {
        // Fast path so repeated calls in one process skip building a channel.
        if (_isChannelCreated)
            return;

        CreateChannelInner(context);
    }

    /**
     * NotificationChannel exists only from API 26, so this assumes a device at that level or
     * above.
     */
    private static void CreateChannelInner(final Context context)
    {
        if (_isChannelCreated)
            return;

        NotificationChannel channel = new NotificationChannel(NotificationConstants.CHANNEL_ID, NotificationConstants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setBypassDnd(true);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.enableVibration(true);

        if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        _nm.createNotificationChannel(channel);

        // Set last, so an exception from createNotificationChannel leaves the flag false and the
        // next call tries again.
        _isChannelCreated = true;
    }

    /**
     * Full overload, with a sound name and image bytes.
     * Exceptions are logged, never rethrown.
     */
    public static void FireNotification(final Context context,
                                        final String pushTitle,
                                        final String pushMessage,
                                        final long delayInSec,
                                        final int id,
                                        final String group,
                                        final String launcherClassPath,
                                        final boolean useSound,
                                        final String soundName,
                                        final boolean useVibration,
                                        final long repeatTimeInSec,
                                        final long endTimeOfRepeating, final String uri, final byte[] image)
    {
        // The image is honoured only when repeatTimeInSec is zero or negative; the repeating path
        // puts no image extra.
        try
        {
            StartAlarm(context, pushTitle, pushMessage, delayInSec, id, group, launcherClassPath, useSound, soundName, useVibration, repeatTimeInSec, endTimeOfRepeating, uri, image);
        }

        catch (Exception ex)
        {
            Log.e("PushManager", "FireNotification = "+ex);
        }
    }

    /**
     * Passes an empty sound name and no image, so the notification never gets a big picture.
     */
    public static void FireNotification(final Context context, final String pushTitle, final String pushMessage, final long delayInSec, final int id, final String group, final String launcherClassPath, final boolean useSound, final boolean useVibration, final long repeatTimeInSec, final long endTimeOfRepeating, final String uri)
    {
        try
        {
            StartAlarm(context,pushTitle,pushMessage,delayInSec,id,group,launcherClassPath,useSound,"",useVibration,repeatTimeInSec,endTimeOfRepeating,uri,null);
        }
        catch (Exception ex)
        {
            Log.e("PushManager","FireNotification = "+ex);
        }
    }

    /**
     * Same as the full overload with a null image. The sound name has no effect on the posted
     * notification, because TimedAlarm reads it and drops it, using the default notification tone
     * whenever useSound is true.
     */
    public static void FireNotification(final Context context, final String pushTitle, final String pushMessage, final long delayInSec, final int id, final String group, final String launcherClassPath, final boolean useSound, final String soundName, final boolean useVibration, final long repeatTimeInSec, final long endTimeOfRepeating, final String uri)
    {
        try
        {
            StartAlarm(context,pushTitle,pushMessage,delayInSec,id,group,launcherClassPath,useSound,soundName,useVibration,repeatTimeInSec,endTimeOfRepeating,uri,null);
        }
        catch (Exception ex)
        {
            Log.e("PushManager","FireNotification = "+ex);
        }
    }

    /**
     * On API 33 (TIRAMISU) and above nothing is created here, so the caller must call CreateChanel
     * itself; until then every set method returns without scheduling.
     */
    public static void Initialize(final Context context)
    {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            CreateChanel(context);
    }

    /**
     * Below API 33 this answers true without asking the system; from API 33 it reports the
     * system's answer for the app.
     */
    public static boolean IsNotificationEnabled(final Context context)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            return _nm.areNotificationsEnabled();
        }
        else
            return true;
    }

    private static void StartAlarm(final Context context,
                                   final String pushTitle,
                                   final String pushMessage,
                                   final long delayInSec,
                                   final int id,
                                   final String group,
                                   final String launcherClassPath,
                                   final boolean useSound, final String soundName,
                                   final boolean useVibration,
                                   final long repeatTimeInSec,
                                   final long endTimeOfRepeating, final String uri, final byte[] image)
    {
        // Failures are printed rather than thrown, so callers get no signal that nothing was
        // scheduled.
        try
        {
            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // Any positive interval selects the repeating path, which drops image. Zero or a
            // negative value means a single alarm.
            if (repeatTimeInSec > 0)
                setRepeatingAlarm(context,pushTitle,pushMessage,delayInSec,id,group,repeatTimeInSec,endTimeOfRepeating,launcherClassPath,useSound, soundName, useVibration, uri);
            else
                setOneTimeAlarm(context, pushTitle, pushMessage, delayInSec, id, group, launcherClassPath, useSound, soundName, useVibration, uri, image);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancelAlarm(final Context context, final int id)
    {
        try
        {
            // An Intent with no extras is enough, because PendingIntent matching ignores extras
            // and uses the target class plus the request code id.
            Intent intent = new Intent(context, TimedAlarm.class);
            PendingIntent sender;

            // From API 31 (S) a mutability flag must be given; IMMUTABLE matches the flag used
            // when scheduling.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                sender= PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else
            {
                sender= PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_CANCEL_CURRENT);
            }

            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            _am.cancel(sender);
            // Also invalidates the PendingIntent token, besides removing the alarm.
            sender.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancelRepeatingAlarm(final Context context, final int id)
    {
        try
        {
            // Built like cancelAlarm's intent, so it addresses the same alarm for a given id.
            Intent intent = new Intent(context, TimedAlarm.class);
            PendingIntent sender;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                sender = PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else
            {
                sender = PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_CANCEL_CURRENT);
            }

            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Only the alarm is removed here; a posted notification for this id stays until
            // cleared.
            _am.cancel(sender);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setOneTimeAlarm(final Context context,
                                       final String pushTitle,
                                       final String pushMessage,
                                       final long delayInSec,
                                       final int id,
                                       final String group,
                                       final String launcherClassPath,
                                       final boolean useSound, final String soundName, final boolean useVibration, final String uri, final byte[] image)
    {
        try
        {
            // Returns silently with no alarm when the channel was not created in this process, for
            // example on API 33+ without a CreateChanel call.
            if (!_isChannelCreated) return;
            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, TimedAlarm.class);

            // These keys must match the ones TimedAlarm reads; a renamed key falls back to the
            // receiver's default value.
            intent.putExtra("unityClass", launcherClassPath);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", pushMessage);
            intent.putExtra("title", pushTitle);
            intent.putExtra("id", id);
            intent.putExtra("group", group);
            intent.putExtra("uri", uri);
            // The key is left out when there is no image, and TimedAlarm then shows no big
            // picture.
            if(image != null)
                intent.putExtra("image", image);

            PendingIntent sender;

            // FLAG_UPDATE_CURRENT overwrites the extras of a pending intent with the same id, and
            // AlarmManager.set replaces an alarm for a matching PendingIntent. Rescheduling an id
            // therefore swaps content and time rather than adding a second alarm. A negative delay
            // gives a time in the past, which fires at once.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                sender= PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // delayInSec counts seconds from now, not an absolute time, so 60 fires about
            // 60000 ms later. RTC_WAKEUP wakes the device if it is asleep.
            _am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSec * 1000, sender);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setRepeatingAlarm(final Context context,
                                         final String pushTitle,
                                         final String pushMessage,
                                         final long delayInSec,
                                         final int id,
                                         final String group,
                                         final long repeatInSec,
                                         final long endTimeOfRepeating,
                                         final String unityClassPath,
                                         final boolean useSound,
                                         final String soundName, final boolean useVibration, final String uri)
    {
        try
        {
            // Same guard as the one-time path: no channel in this process means no alarm.
            if (!_isChannelCreated) return;
            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, TimedAlarm.class);
            intent.putExtra("unityClass", unityClassPath);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", pushMessage);
            intent.putExtra("title", pushTitle);
            intent.putExtra("id", id);
            intent.putExtra("group", group);

            // endTimeOfRepeating is in seconds from now and is turned into an absolute millisecond
            // deadline: 3600 gives now + 3,600,000 ms. Zero or a negative value adds no extra, so
            // TimedAlarm's default of -1 never stops posting. After the deadline the alarm keeps
            // firing until cancelled, but TimedAlarm posts nothing.
            if (endTimeOfRepeating > 0) {
                long endRepTime = System.currentTimeMillis() + endTimeOfRepeating * 1000;
                intent.putExtra("endRep", endRepTime);
            }

            intent.putExtra("uri", uri);

            PendingIntent sender;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                sender= PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                sender = PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // RTC does not wake the device, unlike the RTC_WAKEUP one-time alarm, so a due
            // repetition waits until the device is awake. Example: delay 10 and repeat 86400 first
            // fire about 10 s from now, then roughly daily. From API 19 setRepeating is inexact,
            // so firings may drift.
            _am.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + delayInSec * 1000,
                    repeatInSec * 1000,
                    sender);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
