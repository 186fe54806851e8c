package com.bralevo.mobile

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView

import api.OrderingApiStub

import com.google.firebase.provider.FirebaseInitProvider
import com.punchh.graeters.R

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

import java.net.URI
import java.util.concurrent.FutureTask

/** Starts the app as Android does, against the ordering API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

  val app: Application get() = RuntimeEnvironment.getApplication()
  lateinit var api: OrderingApiStub

  @Before
  fun startHosts() {
    api = apiAccepting(app.getString(R.string.app_client_secret))
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.punchh.graeters.firebaseinitprovider")
  }

  @After
  fun stopApi() = api.stop()

  fun apiAccepting(secret: String) = OrderingApiStub(
    app.getString(R.string.app_client_id), secret, app.getString(R.string.organization_id)
  ).start(URI(app.getString(R.string.api_base_url)).port)

  fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)!!

  fun web(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))

  /**
   * Calls the JavaScript bridge as the web page does: by name, on the object the page sees, from
   * WebView's bridge thread; then runs what it handed to the main thread.
   */
  fun bridge(activity: MainActivity, method: String, vararg args: Any): Any? {
    val shell = web(activity).getJavascriptInterface("KoalaAndroidShell")
    val call = shell.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
    val result = FutureTask { call.invoke(shell, *args) }
    Thread(result, "JavaBridge").start()
    return result.get().also { shadowOf(Looper.getMainLooper()).idle() }
  }

  fun mainLogs(): List<String> = ShadowLog.getLogsForTag("MainActivity-Debug").map { it.msg }

  /** Runs the main looper until [done], for work that other threads finish. */
  fun waitFor(done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    return done()
  }
}
