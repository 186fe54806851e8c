package webview

import android.util.Log

import com.bralevo.mobile.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Hands the Firebase push token to the activity, which gives it to the web app. */
class PushTokenListener(private val activity: MainActivity) : OnCompleteListener<String> {

  override fun onComplete(task: Task<String>) {
    if (task.isSuccessful) {
      activity.pushToken = task.result
    } else {
      Log.d("PushTokenListener", "push token error: ${task.exception}")
    }
  }
}
