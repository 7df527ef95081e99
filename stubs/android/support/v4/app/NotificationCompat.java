// Stand-in for the support library's NotificationCompat, which no registry serves: on android.app.Notification.Builder
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat
{
    public static class Builder
    {
        private final Notification.Builder mBuilder;

        public Builder(Context context, String channelId)
        {
            // Needs Notification.Builder's two-argument constructor, which exists only from API
            // level 26; the support library's builder also runs on older levels.
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title)
        {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setTicker(CharSequence tickerText)
        {
            mBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon)
        {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing)
        {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setWhen(long when)
        {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent)
        {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public Notification build()
        {
            return mBuilder.build();
        }
    }
}
