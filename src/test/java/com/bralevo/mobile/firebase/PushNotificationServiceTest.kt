/*
 * Feeds data messages straight into PushNotificationService and reads the posted notifications
 * from the NotificationManager shadow. receive builds a RemoteMessage from a Bundle, so the sender
 * and each data pair arrive as the service gets them from FCM. The tests check the title, the
 * content intent that opens MainActivity with the data as a JSON notificationPayload extra, and
 * the notification id chosen for each topic.
 */
package com.bralevo.mobile.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.bralevo.mobile.MainActivity
import com.google.firebase.messaging.RemoteMessage

import notification.NotificationViewModel

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationServiceTest {

  private val notifications
    get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun receive(from: String, vararg data: Pair<String, String>) {
    val bundle = Bundle().apply {
      putString("from", from)
      data.forEach { putString(it.first, it.second) }
    }
    // Robolectric creates and attaches the service, so its context and system services work.
    Robolectric.setupService(PushNotificationService::class.java).onMessageReceived(RemoteMessage(bundle))
  }

  @Test
  fun messageBecomesANotificationThatOpensTheApp() {
    receive("100000000000", "payload" to "Your order is ready", "orderId" to "42")
    // A sender that is not a topic posts under id 1530.
    val notification = shadowOf(notifications).getNotification(1530)
    assertEquals("Your order is ready", notification.extras.getString(Notification.EXTRA_TITLE))
    val opens = shadowOf(notification.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, opens.component!!.className)
    val payload = JSONObject(opens.getStringExtra("notificationPayload")!!)
    assertEquals("Your order is ready", payload.getString("payload"))
    assertEquals("42", payload.getString("orderId"))
  }

  @Test
  fun eachTopicHasItsOwnNotification() {
    (1..5).forEach { receive(NotificationViewModel.topicName(it), "payload" to "topic $it") }
    // Topics 1 to 5 take ids 1531 to 1535, 1530 plus the topic number, while an unknown topic
    // takes 1530, so there are six notifications.
    receive("/topics/elsewhere", "payload" to "other")
    assertEquals(6, shadowOf(notifications).size())
    (1..5).forEach {
      assertEquals("topic $it", shadowOf(notifications).getNotification(1530 + it).extras.getString(Notification.EXTRA_TITLE))
    }
    assertEquals("other", shadowOf(notifications).getNotification(1530).extras.getString(Notification.EXTRA_TITLE))
  }
}
