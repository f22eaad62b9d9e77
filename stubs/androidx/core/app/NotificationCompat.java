/*
 * Stand-in for androidx.core's NotificationCompat (an AAR): the Builder members are called under
 * their obfuscated names (B small icon, m title, l text, k content intent, c build) and hand on to
 * the platform's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId) {
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder B(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder m(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder l(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder k(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Notification c() {
            return mBuilder.build();
        }
    }
}
