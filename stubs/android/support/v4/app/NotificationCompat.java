/*
 * Stand-in for the support library's NotificationCompat: Builder hands every call on to
 * android.app.Notification.Builder, and CATEGORY_ALARM is Notification.CATEGORY_ALARM. Posted
 * notifications show in the platform NotificationManager (ShadowNotificationManager in tests).
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

/**
 * Each setter passes its argument straight to the wrapped platform builder and returns this so
 * calls chain, with no check of the platform version; the support library instead keeps the values
 * and applies only what the running platform supports.
 */
public class NotificationCompat {

    public static final String CATEGORY_ALARM = Notification.CATEGORY_ALARM;

    public static class Builder {

        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
