/*
 * Handles incoming cloud-messaging intents on a worker thread. For a data message it broadcasts
 * the message count under the action NOT_TEXT_UPDATED. Then, when the Notification preference is
 * on and message text is present, it posts a custom-layout notification that opens MyTabActivity.
 * A JSON file record sent alongside is attached to that activity intent and saved to the
 * notification table through DataBaseHandler. Send-error and deleted-message types are ignored,
 * and completeWakefulIntent is called for every intent.
 */
package com.seldemex.in.custom;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galrotor.in.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.seldemex.in.MyTabActivity;
import com.seldemex.in.datacontainer.FileDataContainer;
import com.seldemex.in.datacontainer.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty())
        { // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType))
            {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType))

            {

                // Broadcast the new message count, then post the notification.
                Intent i = new Intent("NOT_TEXT_UPDATED");
                Bundle b = new Bundle();
                // The count is forwarded as a string and is null when the message_count extra is
                // missing. The broadcast goes out even when notifications are turned off.
                b.putString("count", extras.getString("message_count"));
                i.putExtras(b);
                sendBroadcast(i);


                // Defaults to true, so notifications show until the preference has been set to
                // false.
                if (SecurePreferences.getPreferenceBoolean("Notification", true, GcmIntentService.this))
                {
                    // The JSON file record arrives in the extra keyed "0" and may be null;
                    // sendNotification then skips both the attachment and the storing.
                    if (extras.getString("message")!=null)
                        sendNotification(extras.getString("message"),extras.getString("0"));
                }

            }
        }
        // Reached for every intent, including ignored types and empty extras, after all the work
        // above has finished.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(final String msg, String json)
    {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent splash_screen = new Intent(this, MyTabActivity.class);

        if (json!=null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("value", json);
            splash_screen.putExtras(bundle);
            // Stored before the notification is built. A repeat push of a file already listed
            // leaves it listed.
            storeFileToNotificationList(json);
        }
        // A random request code gives each notification its own PendingIntent instead of updating
        // one shared intent through FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(), splash_screen, PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteViews mContentView = new RemoteViews(getPackageName(), R.layout.notification_view);
        //set the values in the textview of layout
        Calendar calendar = Calendar.getInstance();
        // Twelve-hour clock with an AM/PM marker in the default locale, so 14:05 shows as 02:05
        // PM.
        SimpleDateFormat df = new SimpleDateFormat("hh:mm aaa");
        String formattedDate = df.format(calendar.getTime());
        mContentView.setTextViewText(R.id.noti_title, msg);
        mContentView.setTextViewText(R.id.txt_time, formattedDate);
        mContentView.setImageViewBitmap(R.id.iv_drawer_icon, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));


        //Notification builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(GcmIntentService.this).setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        // The custom RemoteViews layout takes the place of the standard content. setAutoCancel
        // removes the notification when it is tapped.
        mBuilder.setContent(mContentView);

        mBuilder.setContentIntent(contentIntent);
        // Fixed id, so each new message replaces the previous notification.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Every one of the nine keys is required: getString throws on a missing key, and the catch
     * then skips storing the record. The notification is still posted.
     */
    private void storeFileToNotificationList(String json)
    {
        try
        {
            FileDataContainer data = new FileDataContainer();
            JSONObject Jobj = new JSONObject(json);
            data.status = Jobj.getString("status");
            data.id = Jobj.getString("id");
            data.file_name = Jobj.getString("file_name");
            data.extension = Jobj.getString("extension");
            data.url = Jobj.getString("url");
            data.preview = Jobj.getString("preview");
            data.size = Jobj.getString("size");
            data.category_name = Jobj.getString("category_name");
            data.download = Jobj.getString("download");
            DataBaseHandler db = new DataBaseHandler(GcmIntentService.this);
            // This guard is needed because addNotificationFile deletes a row that already exists
            // instead of inserting it.
            if (!db.isNotificationFile(data.id))
            {
                db.addNotificationFile(data);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
