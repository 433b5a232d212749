/*
 * Holds the notification channel id and visible name that the scheduler and the receiver share.
 */
package io.quanetra.push;

public class NotificationConstants
{
    public static final String CHANNEL_ID = "com.quanetra.tower.sort.hexa.color.sorting.notify.channel";
    public static final String CHANNEL_NAME = "Tower Sorting Channel Notification 2";
}
