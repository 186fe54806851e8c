package webview

import android.app.Activity
import android.util.Log
import android.webkit.ValueCallback

/** Logs what the page returned for a dispatched event. */
class JavascriptCallback(val activity: Activity) : ValueCallback<String> {

  override fun onReceiveValue(value: String?) {
    Log.d("JavascriptCallback", "script result: $value")
  }
}
