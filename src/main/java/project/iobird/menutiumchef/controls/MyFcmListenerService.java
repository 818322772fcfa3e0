/*
 * Turns incoming Firebase Cloud Messaging messages into Android notifications with sound or
 * vibration, and keeps the device's messaging token stored for the current store.
 * onMessageReceived hands each message to sendNotification. That method picks the title and body,
 * chooses the sound or silent channel from the ringer mode, posts an insistent notification that
 * opens AuthenticationActivity, and holds a short wake lock. onNewToken writes the token to the
 * Firebase database under the static mStoreID and the device's Android ID. Exceptions in either
 * path are recorded in Crashlytics instead of propagating.
 */
package project.iobird.menutiumchef.controls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.auth.FirebaseHelper;

import project.iobird.menutiumchef.AuthenticationActivity;
import project.iobird.menutiumchef.R;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Static and set outside this class; while it is empty, new tokens are not saved.
     */
    public static String mStoreID;
    /**
     * Incremented before each post and reset at 32660, so ids cycle through 32560 to 32659. Each
     * id is reused every 100 notifications and replaces any earlier one still shown with that id.
     */
    private static short notificationId = 32560;
    /**
     * Alternating off and on durations in milliseconds, starting with a 0 ms delay, as Android
     * vibration patterns expect.
     */
    public long[] vibrationPattern = new long[]{0, 800, 380, 80, 150, 80, 150, 50, 160, 70, 150, 860, 160, 50, 160, 50, 170, 65, 180, 60, 180, 0, 2500};

    private void sendNotification(RemoteMessage message) {
        String messageTitle, messageBody;
        notificationId++;
        if (notificationId == 32660) {
            notificationId = 32560;
        }
        
        // A notification payload needs a title, and a data payload needs a body. Data whose status
        // is received gets the fixed new-order texts; other data uses its own title or the app
        // name.
        if (message.getNotification() != null) {
            messageTitle = message.getNotification().getTitle();
            messageBody = message.getNotification().getBody();
            if (TextUtils.isEmpty(messageTitle))
                return;
        } else {
            String status = message.getData().get("status");
            if (TextUtils.isEmpty(status) || !status.equals("received")) {
                if (message.getData().get("title") != null)
                    messageTitle = message.getData().get("title");
                else
                    messageTitle = getResources().getString(R.string.app_name);
                messageBody = message.getData().get("body");
            } else {
                messageTitle = getResources().getString(R.string.new_order_title);
                messageBody = getResources().getString(R.string.new_order_body);
            }
            if (TextUtils.isEmpty(messageBody))
                return;
        }

        final int notificationImportance;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            notificationImportance = NotificationManager.IMPORTANCE_HIGH;
        else
            notificationImportance = NotificationManager.IMPORTANCE_LOW;

        final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final String defaultChannelId = getApplicationContext().getString(R.string.default_notification_channel_id);
        final String silentChannelId = getApplicationContext().getString(R.string.silent_notification_channel_id);

        // Normal ringer mode posts to the default channel. Silent or vibrate mode, or an
        // unavailable AudioManager, posts to the silent channel.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? defaultChannelId : silentChannelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(getResources().getColor(R.color.manager_color))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon))
                .setContentTitle(messageTitle)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setPriority(notificationImportance);

        // Falls back from the ringtone to the alarm sound, and then to the notification sound,
        // when no default is set.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (defaultSoundUri == null) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (defaultSoundUri == null)
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // From Android O, sound and vibration belong to the channel, so they are set there; older
        // versions set them on the builder. Once a channel exists, creating it again only updates
        // its name, so its first sound and vibration settings remain.
        if (audioManager != null && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This title only names the channel and becomes the intent extra; the shown title
                // was already set on the builder.
                messageTitle = getResources().getString(R.string.new_order_title_silent);
                NotificationChannel notificationChannel = new NotificationChannel(silentChannelId, messageTitle, notificationImportance);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(vibrationPattern);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationBuilder.setVibrate(vibrationPattern);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = new NotificationChannel(defaultChannelId, messageTitle, notificationImportance);
                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(defaultSoundUri, audioAttributes);
                notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                notificationChannel.enableVibration(true);
                if (notificationManager != null)
                    notificationManager.createNotificationChannel(notificationChannel);
                // An extra three-second vibration at default strength; any failure, such as a
                // missing vibrator, is ignored.
                try {
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(3000, VibrationEffect.DEFAULT_AMPLITUDE));
                } catch (Exception ignored) { }
            } else {
                notificationBuilder.setSound(defaultSoundUri);
                notificationBuilder.setVibrate(vibrationPattern);
            }
        }

        final Intent intent = new Intent(this, AuthenticationActivity.class);
        // Tapping starts AuthenticationActivity in a fresh task, clearing any existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("title", messageTitle);

        // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent, whose title extra becomes the latest one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        try {
            Notification notification = notificationBuilder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
            // notification shade is opened.
            notification.flags |= Notification.FLAG_INSISTENT;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, notification);
        } catch (NullPointerException npe) {
            FirebaseCrashlytics.getInstance().recordException(npe);
            return;
        }

        try {
            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The timeout releases the lock after 15 seconds, so no explicit release is needed.
            final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, getApplicationContext().getString(R.string.new_order_body));
            wakeLock.acquire(15000);
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (NullPointerException npe) {
                FirebaseCrashlytics.getInstance().recordException(npe);
            }
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            sendNotification(remoteMessage);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        try {
            if (!TextUtils.isEmpty(mStoreID)) {
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // The token is stored at notification_tokens/storeId/deviceId, one entry per
                // device per store, and replaces any older token there.
                FirebaseHelper.dbRef().child(String.format("notification_tokens/%s/%s", mStoreID, deviceId)).setValue(token);
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
