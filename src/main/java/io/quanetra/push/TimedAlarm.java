/*
 * Receives the broadcasts from PushManager's alarms and turns each into a posted notification. It
 * returns early without posting when the Unity activity has focus or a repeating alarm's end time
 * has passed. Otherwise it reads the content extras, builds a tap intent that opens the game
 * activity, and posts through CHANNEL_ID using the scheduling id as the notification id.
 */
package io.quanetra.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import io.quanetra.notification.res.R;

public class TimedAlarm extends BroadcastReceiver
{
    /**
     * Reassigned on every broadcast; it carries nothing from one broadcast to the next.
     */
    NotificationManager _nm;
    private String _unityClass;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try
        {

            // No notification while the game is in the foreground
            Activity activity = UnityPlayer.currentActivity;
            // A null currentActivity counts as background, so the notification is posted.
            if(activity != null && activity.hasWindowFocus()) return;

            // endRep is present only for repeating alarms given a positive end time; -1 turns the
            // check off.
            long endTime = intent.getLongExtra("endRep", -1L);
            if (endTime > 0)
            {
                long currTime = System.currentTimeMillis();
                if (currTime > endTime)
                {
                    return;
                }
            }

            _nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            _unityClass = intent.getStringExtra("unityClass");
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            boolean useSound = intent.getBooleanExtra("useSound", false);
            // The sound name is read but not used; any sound comes from the default tone below.
            intent.getStringExtra("soundName");
            boolean useVibration = intent.getBooleanExtra("useVibration", false);
            String uri = intent.getStringExtra("uri");
            String group = intent.getStringExtra("group");
            // A missing id falls back to 1, which is also used as the request code and the
            // notification id.
            int id = intent.getIntExtra("id", 1);
            byte[] image = intent.getByteArrayExtra("image");

            Bitmap bmp = null;
            if (image != null) {
                // decodeByteArray returns null for bytes it cannot decode, which leaves the
                // notification without a big picture.
                bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
            }

            Intent it = new Intent();
            // The tap opens the game's activity named by unityClass, with the uri as data.
            if (_unityClass != null) it.setClassName(context, _unityClass);

            if(uri != null) {
                it.setData(Uri.parse(uri));
            }

            PendingIntent p;

            // Activity PendingIntents are kept separately from the alarm's broadcast one, so
            // reusing id as the request code does not collide with it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            {
                p = PendingIntent.getActivity
                        (
                                context,
                                id,
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        );
            }
            else
            {
                p= PendingIntent.getActivity
                        (
                                context,
                                id,
                                it,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
            }

            int smallIcon = R.mipmap.ic_launcher;
            int largeIconId = R.mipmap.ic_launcher_large;
            NotificationCompat.Builder n = new NotificationCompat.Builder(context, NotificationConstants.CHANNEL_ID);
            n.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            n.setAutoCancel(true);
            n.setContentTitle(title);
            n.setContentText(msg);
            n.setContentIntent(p);

            n.setSmallIcon(smallIcon);
            if (largeIconId > 0)
            {
                Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources(), largeIconId);
                n.setLargeIcon(largeIconBmp);
            }
            // The count is always 1; a group is set only for a non-empty group name.
            if (!TextUtils.isEmpty(group))
                n.setNumber(1).setGroup(group);
            else
                n.setNumber(1);

            // On API 26+ the channel's own sound, vibration and light settings take precedence
            // over these builder values.
            if (useSound)
            {
                n.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
            }

            if (useVibration)
                n.setVibrate(new long[] { 1000, 1000 } );

            if(bmp != null){
                NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bmp);
                n.setStyle(pictureStyle);
            }

            // Green light, 3000 ms on and 3000 ms off.
            n.setLights(Color.GREEN, 3000, 3000);

            // Posting again with the same id replaces the earlier notification, so a repeating
            // alarm updates one entry instead of stacking new ones.
            _nm.notify(id, n.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
