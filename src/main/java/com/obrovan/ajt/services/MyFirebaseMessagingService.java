/*
 * Receives Firebase Cloud Messaging data messages and shows each payload's "body" value as the
 * title of a notification that opens EnterActivity when tapped. It also handles push token
 * refreshes. Each new token is stored in shared preferences and, when a user session token is also
 * stored, posted to the server through AlefQuery on the IO scheduler. The result is handled on the
 * main thread, and success records that the token was sent.
 */
package com.obrovan.ajt.services;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obrovan.ajt.R;
import com.obrovan.ajt.activity.EnterActivity;
import com.obrovan.ajt.helpers.AlefQuery;
import com.obrovan.ajt.helpers.LogUtil;
import com.obrovan.ajt.helpers.ResponseException;
import com.obrovan.ajt.helpers.ResponseHelper;
import com.obrovan.ajt.helpers.SharedPreferencesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String PUSH_TAG = "pushTag";
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with an empty data map shows no notification.
        if (remoteMessage.getData().size() > 0) {
            LogUtil.d(PUSH_TAG, "Message data payload: " + remoteMessage.getData());

            String message = remoteMessage.getData().get("body");
            sendNotification(message);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        final String CHANNEL_ID = "com.obrovan.ajt";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, EnterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from generateId, so each message usually gets its own
        // PendingIntent. FLAG_ONE_SHOT lets that intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, generateId(), intent, PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder
                .setContentTitle(messageBody)
                .setContentIntent(pendingIntent);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification));

        // A second random id, separate from the request code above, makes each message usually
        // appear as a new notification instead of replacing the last one.
        notificationManager.notify(generateId() /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Builds a new Random on each call and returns any int, including negative values and zero.
     */
    public static int generateId()
    {
        return new Random().nextInt();
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Null or empty tokens are ignored, so nothing is stored or sent for them.
        if(s!=null && !s.equals("")) {
            SharedPreferencesUtil.setPushToken(s);
            sendToken(s);
            Log.d(PUSH_TAG, "Refreshed token");
        }
    }

    /**
     * CheckResult is suppressed because the Disposable returned by subscribe is dropped, so the
     * request cannot be cancelled once started.
     */
    @SuppressLint("CheckResult")
    public static void sendToken(String pushToken)
    {
        if(pushToken != null && !pushToken.equals(""))
        {
            SharedPreferencesUtil.setPushToken(pushToken);
            String userToken = SharedPreferencesUtil.getToken();
            // Without a stored user token, the push token is only saved and the sent flag is left
            // unchanged.
            if(userToken != null && !userToken.equals("")) {
                AlefQuery.pushToken(pushToken, userToken)
                        .subscribeOn(Schedulers.io())
                        .map(ResponseHelper::okResponseOrThrow)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(b -> {
                            SharedPreferencesUtil.writeTokenSent(true);
                            LogUtil.d(PUSH_TAG, "Sent tokens");
                        }, e -> {
                            LogUtil.d("errorTag", "Error: " + e );
                            // A server-refused session clears the stored user token, so later
                            // calls skip sending until one is set again. A network failure keeps it.
                            if (e instanceof ResponseException) {
                                SharedPreferencesUtil.setToken("");
                            }
                        });
            }
        }
    }
}
