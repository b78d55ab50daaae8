package common.notification.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Builds and posts simple text notifications. From Android O on, the channel is created (or
 * updated) with the given name and description before each notification.
 */
public class NotificationHelper {
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * The id is not part of the notification itself; the caller posts the built notification
     * under it (e.g. with startForeground).
     */
    public NotificationCompat.Builder createBuilder(int id, String channelId, String channelName, String channelDescription, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    }

    /**
     * Posts the notification under id, replacing one already shown with the same id.
     */
    public void show(int id, String channelId, String channelName, String channelDescription, String title, String text) {
        NotificationCompat.Builder builder = createBuilder(id, channelId, channelName, channelDescription, title, text);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
