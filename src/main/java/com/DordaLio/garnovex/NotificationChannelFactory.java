/*
 * Wraps NotificationChannel construction in one static method, which AlarmReceiver calls only on
 * Android 8 and later, where that class exists.
 */
package com.DordaLio.garnovex;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id,
                                                    CharSequence name,
                                                    int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
