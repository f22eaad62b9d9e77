/*
 * Schedules a single wake-up broadcast to AlarmReceiver a given number of seconds ahead, tagged
 * with a 24-hour or 72-hour reminder type, and can cancel it again. Both methods build the same
 * PendingIntent, with request code 0 and the same receiver, so each new schedule replaces the
 * previous alarm.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.garnovex.toolkit.FenvoTorLog;

import com.DordaLio.garnovex.AlarmReceiver;

import java.util.Calendar;

public class WakeupAlarmManager
{

    @SuppressLint("UnspecifiedImmutableFlag")
    public static void sendRemind(Context context,int time) {

        try {
            FenvoTorLog.d("Hello", "daysLater = " + time);
            // Cancelling first leaves at most one pending reminder; PendingIntent matching ignores
            // extras, so the old alarm is found whatever type it carried.
            stopRemind(context);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            //add 设置延迟多少秒，单位秒
            calendar.add(Calendar.SECOND, time);

            PendingIntent operation;
            Intent intent = new Intent(context, AlarmReceiver.class);
            // Delays above 86400 seconds choose the 72-hour type: 90000 gives the 72-hour type,
            // while exactly 86400 still gives the 24-hour type.
            if (time > 60 * 60 * 24) {
                intent.putExtra(AlarmReceiver.ALARM_NOTIFY_TYPE_NAME, AlarmReceiver.ALARM_NOTIFY_TYPE_72HOUR);
            } else {
                intent.putExtra(AlarmReceiver.ALARM_NOTIFY_TYPE_NAME, AlarmReceiver.ALARM_NOTIFY_TYPE_24HOUR);
            }
            // Android 12 and later require an explicit mutability flag, and FLAG_UPDATE_CURRENT
            // makes an existing matching PendingIntent take the new type extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                operation = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                operation = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at a wall-clock time and wakes a sleeping device; any exception
            // thrown above is only printed.
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopRemind(Context context) {
        FenvoTorLog.d("Hello", "stopRemind");

        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent operation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            operation = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            operation = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(operation);
    }
}
