/*
 * Turns an alarm broadcast into a high-importance notification that opens AppActivity when tapped.
 * onReceive copies the alarm type into the activity intent and builds the notification. On Android
 * 8 and later it makes sure the channel exists, then posts the notification and calls
 * WakeupAlarmManager.sendRemind.
 */
package com.DordaLio.garnovex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.cocos2dx.cpp.WakeupAlarmManager;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The builder and the created channel must share this id; on Android 8 and later a
     * notification whose channel does not exist is not shown.
     */
    private static final String channel_id = "ID";
    private static final String channel_name = "NAME";

    public static final String ALARM_NOTIFY_TYPE_NAME = "alarmTimeType";
    public static final int ALARM_NOTIFY_TYPE_24HOUR = 101;
    public static final int ALARM_NOTIFY_TYPE_72HOUR = 102;

    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmTimeType = intent.getExtras().getInt(ALARM_NOTIFY_TYPE_NAME);
        Intent openIntent = new Intent(context, AppActivity.class);

        openIntent.putExtra(ALARM_NOTIFY_TYPE_NAME, alarmTimeType);

        // With request code 0 and FLAG_UPDATE_CURRENT, a later alarm overwrites the extras of a
        // pending intent an earlier notification still holds. Android 12 and later require an
        // explicit mutability flag.
        int mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mutableFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent, mutableFlags);

        Notification notification;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(context.getText(R.string.local_reminder_content))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent);//设置点击之后的意图
        notification = builder.build();

        //设置通知的默认效果
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so repeating this
        // on each alarm keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannelFactory.createChannel(channel_id,
                    channel_name,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        //发送通知
        notificationManager.notify(1001, notification);
        // The fixed id 1001 above makes each alarm replace the previous notification rather than
        // stack. This call runs after posting on every receipt.
        WakeupAlarmManager.sendRemind(context, 86400);
    }
}
