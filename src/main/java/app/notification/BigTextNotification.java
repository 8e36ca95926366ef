package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import e.h.b.m_2;
import e.h.b.o;
import e.h.b.p;
import e.h.b.q;
import e.h.b.r;
import e.h.b.t;

/**
 * Holds a compat notification builder and manager; on API 26+ the channel is created once, in
 * Builder.build.
 */
public class BigTextNotification
{
    public interface Callback
    {
        void applyNotification (p builder);
        void applyChannel (m_2.a info);
    }

    public p builder;
    public t manager;

    public BigTextNotification (Builder builder)
    {
        this.builder = builder.builder;
        this.manager = builder.manager;
    }

    public static class Builder
    {
        public t manager;
        public p builder;
        public m_2.a channelBuilder;

        /**
         * The callback runs only after the builder and channel info both exist, so it may change
         * either; it must not be null.
         */
        public Builder (Context context, String channelId, int importance, app.notification.BigTextNotification.Callback callback)
        {
            this.manager = new t (context);
            this.builder = new p (context, channelId);
            this.channelBuilder = new m_2.a (channelId, importance);

            callback.applyNotification (builder);
            callback.applyChannel (channelBuilder);
        }

        public Builder setSilent (Uri sound)
        {
            builder.q.sound = null;
            builder.q.audioStreamType = -1;
            builder.q.audioAttributes = new AudioAttributes.Builder ().setContentType (AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage (AudioAttributes.USAGE_NOTIFICATION).build ();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // These are the two values build() later passes to NotificationChannel.setSound,
                // so the channel is created with no sound.
                this.channelBuilder.a.d = null;
                this.channelBuilder.a.e = null;
            }

            return this;
        }

        public BigTextNotification build ()
        {
            m_2 channelInfo = this.channelBuilder.a;
            NotificationChannel channel = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Only the id, name, importance, sound and vibration come from the channel info;
                // badge is always on and lights always off.
                channel = new NotificationChannel (channelInfo.a, channelInfo.b, channelInfo.c);
                channel.setDescription (null);
                channel.setGroup (null);
                channel.setShowBadge (true);
                channel.setSound (channelInfo.d, channelInfo.e);
                channel.enableLights (false);
                channel.setLightColor (0);
                channel.setVibrationPattern (channelInfo.g);
                channel.enableVibration (channelInfo.f);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // For an id that already exists, the platform keeps the user's settings, so later
                // changes to importance, sound or vibration do not reach it.
                this.manager.b.createNotificationChannel (channel);
            }

            return new BigTextNotification (this);
        }
    }


    public Notification build ()
    {
        r compatBuilder = new r (this.builder);

        // Apply the big text style to the platform builder
        q style = compatBuilder.b.k;
        if (style != null)
        {
            // Any style that is set is cast to o; another style type throws ClassCastException.
            o bigTextStyle = (o) style;
            (new Notification.BigTextStyle (compatBuilder.a_4)).setBigContentTitle (null).bigText (bigTextStyle.b);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= 26)
        {
            notification = compatBuilder.a_4.build ();
        }
        else if (Build.VERSION.SDK_INT >= 24)
        {
            notification = compatBuilder.a_4.build ();
            // With e_4 at 2, c runs only for group summaries; with 1, only for grouped
            // non-summaries; with 0, for neither.
            if (compatBuilder.e_4 != 0)
            {
                if (notification.getGroup () != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 &&
                        compatBuilder.e_4 == 2)
                {
                    compatBuilder.c (notification);
                }

                if (notification.getGroup () != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0 &&
                        compatBuilder.e_4 == 1)
                {
                    compatBuilder.c (notification);
                }
            }
        }
        else
        {
            // Below API 24 the extras bundle d must be set on the platform builder before build,
            // or it is lost.
            compatBuilder.a_4.setExtras (compatBuilder.d);
            notification = compatBuilder.a_4.build ();
            if (compatBuilder.e_4 != 0)
            {
                if (notification.getGroup () != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 &&
                        compatBuilder.e_4 == 2)
                {
                    compatBuilder.c (notification);
                }

                if (notification.getGroup () != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0 &&
                        compatBuilder.e_4 == 1)
                {
                    compatBuilder.c (notification);
                }
            }
        }

        if (style != null)
        {
            Bundle extras = notification.extras;
            if (extras != null)
            {
                // Records the compat style class name in the extras so compat code reading this
                // notification can recognise the template.
                extras.putString ("androidx.core.app.extra.COMPAT_TEMPLATE", "androidx.core.app.NotificationCompat$BigTextStyle");
            }
        }

        return notification;
    }


    public void notify (int id)
    {
        t manager = this.manager;
        Notification notification = build ();
        Bundle extras = notification.extras;

        // Side-channel notifications are queued instead of posted directly
        if (extras != null && extras.getBoolean ("android.support.useSideChannel"))
        {
            // A side-channel notification is handed to the manager and any posted one with this id
            // is cancelled; the tag is always null.
            manager.b (new t.a (manager.a_4.getPackageName (), id, null, notification));
            manager.b.cancel (null, id);
        }
        else
        {
            manager.b.notify (null, id, notification);
        }
    }
}
