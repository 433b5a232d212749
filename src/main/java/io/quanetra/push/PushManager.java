package io.quanetra.push;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Schedules local notifications as AlarmManager broadcasts to TimedAlarm and owns the single
 * notification channel. All state is static and lasts only as long as the process.
 */
public class PushManager
{
    /**
     * System services are fetched lazily from the first context passed in, then cached for the
     * process.
     */
    static AlarmManager _am;
    /**
     * Starts false in every new process. Both alarm setters schedule nothing until CreateChanel
     * has run.
     */
    private static boolean _isChannelCreated = false;
    static NotificationManager _nm;

    /**
     * Cancel pending notification
     */
    public static void CancelNotification(final Context context, final int groupId)
    {
        // The id must match the one given to FireNotification, because it is the PendingIntent
        // request code.
        cancelAlarm(context, groupId);
    }

    /**
     * Cancel repeating notification
     */
    public static void CancelRepeatingNotification(final Context context, final int groupId)
    {
        // Removes only the alarm. A notification already shown stays until ClearNotification is
        // called.
        cancelRepeatingAlarm(context, groupId);
    }

    public static void ClearAllNotifications(final Context context)
    {
        if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        _nm.cancelAll();
    }

    public static void ClearNotification(final Context context, final int notificationId)
    {
        if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        _nm.cancel(notificationId);
    }

    public static void CreateChanel(final Context context)
    {
        // Idempotent per process, so repeated calls cost nothing once the flag is set.
        if (_isChannelCreated)
            return;

        CreateChannelInner(context);
    }

    private static void CreateChannelInner(final Context context)
    {
        if (_isChannelCreated)
            return;

        // Android keeps a channel's importance, lights, vibration and other settings once it
        // exists on the device. Edits here reach only fresh installs unless CHANNEL_ID changes.
        NotificationChannel channel = new NotificationChannel(NotificationConstants.CHANNEL_ID, NotificationConstants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setBypassDnd(true);
        channel.setShowBadge(true);
        channel.enableLights(true);
        channel.enableVibration(true);

        if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        _nm.createNotificationChannel(channel);

        // Set only after createNotificationChannel returns, so if that call throws, the next call
        // retries.
        _isChannelCreated = true;
    }

    /**
     * Full overload. powerPushStatusBarClassName is stored as the title and data as the message.
     * Exceptions are logged, never rethrown.
     */
    public static void FireNotification(final Context context,
                                        final String powerPushStatusBarClassName,
                                        final String data,
                                        final long date,
                                        final int id,
                                        final String channelId,
                                        final String launcherClassPath,
                                        final boolean useSound,
                                        final String soundName,
                                        final boolean useVibration,
                                        final long repeatTimeInSec,
                                        final long endTimeOfRepeating, final String data2, final byte[] largeIcon)
    {
        try
        {
            StartAlarm(context, powerPushStatusBarClassName, data, date, id, channelId, launcherClassPath, useSound, soundName, useVibration, repeatTimeInSec, endTimeOfRepeating, data2, largeIcon);
        }

        catch (Exception ex)
        {
            Log.e("PushManager", "FireNotification = "+ex);
        }
    }

    public static void FireNotification(final Context context, final String pushTitle, final String pushMessage, final long date, final int id, final String channelId, final String launcherClassPath, final boolean useSound, final boolean useVibration, final long repeatTimeInSec, final long endTimeOfRepeating, final String data2)
    {
        try
        {
            // No sound name and no image on this path.
            StartAlarm(context,pushTitle,pushMessage,date,id,channelId,launcherClassPath,useSound,"",useVibration,repeatTimeInSec,endTimeOfRepeating,data2,null);
        }
        catch (Exception ex)
        {
            Log.e("PushManager","FireNotification = "+ex);
        }
    }

    public static void FireNotification(final Context context, final String pushTitle, final String pushMessage, final long date, final int id, final String channelId, final String launcherClassPath, final boolean useSound, final String soundName, final boolean useVibration, final long repeatTimeInSec, final long endTimeOfRepeating, final String data2)
    {
        try
        {
            StartAlarm(context,pushTitle,pushMessage,date,id,channelId,launcherClassPath,useSound,soundName,useVibration,repeatTimeInSec,endTimeOfRepeating,data2,null);
        }
        catch (Exception ex)
        {
            Log.e("PushManager","FireNotification = "+ex);
        }
    }

    public static void Initialize(final Context context)
    {
        // On API 33 and later the channel is not created here. CreateChanel must be called
        // explicitly, and until then no alarm is scheduled.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            CreateChanel(context);
    }

    public static boolean IsNotificationEnabled(final Context context)
    {
        // Below API 33 this returns true without asking the system.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            if (_nm == null) _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            return _nm.areNotificationsEnabled();
        }
        else
            return true;
    }

    private static void StartAlarm(final Context context,
                                   final String powerPushStatusBarClassName,
                                   final String data,
                                   final long date,
                                   final int id,
                                   final String channelId,
                                   final String launcherClassPath,
                                   final boolean useSound, final String soundName,
                                   final boolean useVibration,
                                   final long repeatTimeInSec,
                                   final long endTimeOfRepeating, final String data2, final byte[] largeIcon)
    {
        try
        {
            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            // Any positive interval selects the repeating path, which drops largeIcon. Zero or a
            // negative value means a single alarm.
            if (repeatTimeInSec > 0)
                setRepeatingAlarm(context,powerPushStatusBarClassName,data,date,id,channelId,repeatTimeInSec,endTimeOfRepeating,launcherClassPath,useSound, soundName, useVibration, data2);
            else
                setOneTimeAlarm(context, powerPushStatusBarClassName, data, date, id, channelId, launcherClassPath, useSound, soundName, useVibration, data2, largeIcon);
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
            // PendingIntent matching ignores extras, so a bare intent to TimedAlarm with the same
            // request code finds the alarm set under that id.
            Intent intent = new Intent(context, TimedAlarm.class);
            PendingIntent sender;

            // API 31 and later require an explicit mutability flag.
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
            // Also invalidates the PendingIntent token, so the same id starts fresh next time.
            sender.cancel();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void cancelRepeatingAlarm(final Context context, final int appId)
    {
        try
        {
            Intent intent = new Intent(context, TimedAlarm.class);
            PendingIntent sender;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                sender = PendingIntent.getBroadcast(context, appId, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            }
            else
            {
                sender = PendingIntent.getBroadcast(context, appId, intent,  PendingIntent.FLAG_CANCEL_CURRENT);
            }

            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            _am.cancel(sender);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setOneTimeAlarm(final Context context,
                                       final String powerPushStatusBarClassName,
                                       final String data,
                                       final long date,
                                       final int id,
                                       final String channelId,
                                       final String launcherClassPath,
                                       final boolean useSound, final String soundName, final boolean useVibration, final String data2, final byte[] largeIcon)
    {
        try
        {
            // Returns without scheduling when the channel has not been created in this process.
            if (!_isChannelCreated) return;
            if (_am == null) _am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, TimedAlarm.class);

            intent.putExtra("unityClass", launcherClassPath);
            intent.putExtra("useVibration", useVibration);
            intent.putExtra("useSound", useSound);
            intent.putExtra("soundName", soundName);
            intent.putExtra("message", data);
            intent.putExtra("title", powerPushStatusBarClassName);
            intent.putExtra("id", id);
            intent.putExtra("group", channelId);
            intent.putExtra("uri", data2);
            // Added only when present. The receiver treats a missing image as no picture.
            if(largeIcon != null)
                intent.putExtra("image", largeIcon);

            PendingIntent sender;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm with the same id,
                // so scheduling twice with one id keeps only the latest content and time.
                sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                sender= PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // date is a delay in seconds from now, not an absolute time, so date 60 fires about
            // 60000 ms later. RTC_WAKEUP wakes the device if it is asleep.
            _am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ((long)(date) * 1000), sender);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setRepeatingAlarm(final Context context,
                                         final String pushTitle,
                                         final String pushMessage,
                                         final long date,
                                         final int id,
                                         final String channelId,
                                         final long repeatInSec,
                                         final long endTimeOfRepeating,
                                         final String unityClassPath,
                                         final boolean useSound,
                                         final String soundName, final boolean useVibration, final String data2)
    {
        try
        {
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
            intent.putExtra("group", channelId);

            // endTimeOfRepeating is also in relative seconds, so 86400 gives now + 86400000 ms.
            // Zero or less sets no end, and the alarm repeats until cancelled.
            if (endTimeOfRepeating > 0) {
                long endRepTime = System.currentTimeMillis() + ((long) (endTimeOfRepeating) * 1000);
                intent.putExtra("endRep", endRepTime);
            }

            intent.putExtra("uri", data2);

            PendingIntent sender;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                sender= PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                sender = PendingIntent.getBroadcast(context, id, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // RTC does not wake the device, so a firing missed during sleep is delivered on the
            // next wake. An interval of 3600 s becomes 3600000 ms. Since API 19, repeating alarms
            // are inexact.
            _am.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + ((long)(date) * 1000),
                    ((long)(repeatInSec) * 1000),
                    sender);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
