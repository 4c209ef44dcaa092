/*
 * Every setter forwards to the wrapped Notification.Builder and returns this wrapper, so calls
 * chain. build ends the chain through getNotification, the only way to get the notification on the
 * API levels that the class comment names.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notifications for devices below API 16, where Notification.Builder has no build() (only
 * getNotification()) and no styles.
 */
public class CompatNotification {

    public static class Builder {
        /**
         * Each wrapper owns one platform builder, created with the context given to its
         * constructor.
         */
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setDefaults(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification build() {
            // getNotification is deprecated from API 16 on, so the warning is suppressed; it
            // returns the notification made from the settings applied so far.
            return builder.getNotification();
        }
    }
}
