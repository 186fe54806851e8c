package notification

object NotificationViewModel {

  /** The `from` that FCM gives messages of topic [n]. */
  fun topicName(n: Int): String = "/topics/topic_$n"
}
