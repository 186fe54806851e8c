package network

import android.app.Activity
import android.content.Context

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging

/** The start-up step after the credentials request: asks Firebase for the push token. */
class StartupHelper(val context: Context) {

  fun start(activity: Activity, listener: OnCompleteListener<String>) {
    FirebaseMessaging.getInstance().token.addOnCompleteListener(activity, listener)
  }
}
