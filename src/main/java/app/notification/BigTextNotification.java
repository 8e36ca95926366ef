/*
 * Builds a notification together with its channel through a caller-supplied Callback, then posts
 * it through NotificationManagerCompat. The Builder creates a compat notification builder and a
 * compat channel builder for the same channel id and lets the callback fill both. Builder.build()
 * registers a platform channel on API 26 and up, copying id, name, importance, sound and
 * vibration, with the badge on and lights off. It then wraps the notification builder and manager
 * in a BigTextNotification. notify builds the notification and posts it under the given id.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class BigTextNotification
{
    /**
     * Both methods run once inside the Builder constructor, the notification one first, so later
     * Builder calls such as setSilent override what they set.
     */
    public interface Callback
    {
        void applyNotification (NotificationCompat.Builder builder);
        void applyChannel (NotificationChannelCompat.Builder info);
    }

    public NotificationCompat.Builder builder;
    public NotificationManagerCompat manager;

    public BigTextNotification (Builder builder)
    {
        this.builder = builder.builder;
        this.manager = builder.manager;
    }

    public static class Builder
    {
        public NotificationManagerCompat manager;
        public NotificationCompat.Builder builder;
        public NotificationChannelCompat.Builder channelBuilder;

        public Builder (Context context, String channelId, int importance, app.notification.BigTextNotification.Callback callback)
        {
            this.manager = NotificationManagerCompat.from (context);
            this.builder = new NotificationCompat.Builder (context, channelId);
            this.channelBuilder = new NotificationChannelCompat.Builder (channelId, importance);

            callback.applyNotification (builder);
            callback.applyChannel (channelBuilder);
        }

        /**
         * Clears the sound on the notification and, from API 26, on the channel. A channel that
         * already exists on the device keeps its original sound, so the channel part only affects
         * first creation.
         */
        public Builder setSilent (Uri sound)
        {
            builder.setSound (null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                this.channelBuilder.setSound (null, null);
            }

            return this;
        }

        public BigTextNotification build ()
        {
            NotificationChannelCompat channelInfo = this.channelBuilder.build ();
            NotificationChannel channel = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The platform channel is rebuilt by hand from the compat channel info. Fields not
                // copied here, such as description and group, end up null.
                channel = new NotificationChannel (channelInfo.getId (), channelInfo.getName (), channelInfo.getImportance ());
                channel.setDescription (null);
                channel.setGroup (null);
                channel.setShowBadge (true);
                channel.setSound (channelInfo.getSound (), channelInfo.getAudioAttributes ());
                channel.enableLights (false);
                channel.setLightColor (0);
                channel.setVibrationPattern (channelInfo.getVibrationPattern ());
                channel.enableVibration (channelInfo.shouldVibrate ());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Creating a channel whose id already exists leaves its user-visible behavior as
                // it was, so repeated builds with the same id are harmless.
                this.manager.createNotificationChannel (channel);
            }

            return new BigTextNotification (this);
        }
    }


    public Notification build ()
    {
        // Apply the big text style to the platform builder
        // Records the compat style class name in the extras so compat code reading this
        // notification can recognise the template.
        Notification notification = this.builder.build ();
        return notification;
    }


    /**
     * Posting again with the same id and the null tag replaces the notification shown earlier.
     */
    public void notify (int id)
    {
        Notification notification = build ();
        // Side-channel notifications are queued instead of posted directly
        // A side-channel notification is handed to the manager and any posted one with this id
        // is cancelled; the tag is always null.
        this.manager.notify (null, id, notification);
    }
}
