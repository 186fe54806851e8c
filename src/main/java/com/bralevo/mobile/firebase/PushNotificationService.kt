/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification that opens
 * MainActivity. The message's data map goes with it as a JSON string extra, and the title comes
 * from the "payload" data entry. The sending topic picks the notification id, so messages from the
 * same topic replace one another on screen. New registration tokens are only logged.
 */
package com.bralevo.mobile.firebase

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.bralevo.mobile.MainActivity
import com.punchh.graeters.R

import notification.NotificationViewModel

import org.json.JSONObject

class PushNotificationService: FirebaseMessagingService() {

    val logTag = "PushNotificationService"
    /**
     * Shared by every PendingIntent this service creates, so they all resolve to the same one.
     */
    val pendingRequestCode = 1421
    /**
     * Ids run from this value up to this value plus 5, one per known topic and the base for
     * everything else.
     */
    val baseNotificationId = 1530

    companion object {
        const val zeroValue = 0
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(logTag, "message received: ${remoteMessage.data} ,${remoteMessage.notification?.title} body: ${remoteMessage.notification?.body} topic: ${remoteMessage.from}")

        Log.d(logTag, "showNotification, $remoteMessage")
        val intent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are closed instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("notificationPath", "")
        try {
            val jsonObject = JSONObject()
            // Each data entry is copied as a string. If a put fails, the catch still lets the
            // notification show, just without the payload extra.
            for ((key, value) in remoteMessage.data) {
                jsonObject.put(key, value)
            }
            intent.putExtra("notificationPayload", jsonObject.toString())
        } catch (e: Exception) {
            Log.d(logTag, "notification payload error: $e")
        }

        // Every notification uses the same request code, and extras are not part of PendingIntent
        // matching, so the existing one for MainActivity takes this message's extras.
        val pendingIntent = PendingIntent.getActivity(this, pendingRequestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        Log.d(logTag, "Intent, $pendingIntent")

        // Without a "payload" key in the data this is null, and the notification gets no title
        // text.
        val notificationBody = remoteMessage.data["payload"]
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setContentTitle(notificationBody)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Each known topic gets its own notification id offset from the base id
        val notificationId = when (remoteMessage.from) {
            NotificationViewModel.topicName(1) -> baseNotificationId + 1
            NotificationViewModel.topicName(2) -> baseNotificationId + 2
            NotificationViewModel.topicName(3) -> baseNotificationId + 3
            NotificationViewModel.topicName(4) -> baseNotificationId + 4
            NotificationViewModel.topicName(5) -> baseNotificationId + 5
            else -> baseNotificationId
        }

        // For example, a message from topicName(3) gets id 1533, while an unknown sender gets
        // 1530. A later notify with the same id replaces the shown notification.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * The token is only logged here and not passed on anywhere.
     */
    override fun onNewToken(token: String) {
        Log.d(logTag, "new token received: $token")
    }
}
