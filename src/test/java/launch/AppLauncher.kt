/*
 * Runs the app's real start-up in Robolectric and prints the result instead of asserting it. It
 * starts the local ordering server on the configured API port, installs each manifest content
 * provider, launches the launcher activity through to resumed, then waits up to ten seconds for
 * the credentials outcome in the debug log. Afterwards it prints the loaded URL, the visibility of
 * two views, the notification channels and the credentials lines, and renders the window to
 * target/launch.png.
 */
package launch

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView

import api.OrderingApiStub

import com.punchh.graeters.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

import java.io.File
import java.net.URI

/**
 * Starts the app as Android does, with Robolectric as its host and the ordering API stand-in from
 * stubs/, then prints what the screen holds and saves it to target/launch.png. Not a test: it
 * asserts nothing (README: the start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val api = OrderingApiStub(
      app.getString(R.string.app_client_id), app.getString(R.string.app_client_secret), app.getString(R.string.organization_id)
    ).start(URI(app.getString(R.string.api_base_url)).port)

    // First the manifest's content providers, then the MAIN/LAUNCHER activity, through to resumed
    val pm = app.packageManager
    // Providers are set up before the activity, as Android creates them first; a null provider
    // list skips this step.
    pm.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
      Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
    }
    val launch = pm.getLaunchIntentForPackage(app.packageName)!!
    // The activity class is resolved by name from the launch intent, so whatever activity the
    // manifest marks as launcher is started.
    val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
      .setup().get()

    val deadline = System.currentTimeMillis() + 10_000
    // The credentials answer comes from another thread, so the log is polled; at the deadline the
    // loop ends with no credentials line.
    while (ShadowLog.getLogsForTag("MainActivity-Debug").none { it.msg.startsWith("App credentials") } &&
      System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(50)
    }
    // By now the outcome is logged or the deadline has passed, so the server is no longer needed.
    api.stop()

    fun shown(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE
    println("Page requested: " + shadowOf(activity.findViewById<WebView>(R.id.webView)!!).lastLoadedUrl)
    println("Loader shown: ${shown(R.id.loaderView)}, connection error shown: ${shown(R.id.connectionErrorView)}")
    (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels.forEach {
      println("Notification channel: ${it.id} (${it.description})")
    }
    ShadowLog.getLogsForTag("MainActivity-Debug").filter { it.msg.startsWith("App credentials") }.forEach {
      println("Credentials: ${it.msg}")
    }

    val window = activity.window.decorView
    // Native graphics mode lets the decor view draw real pixels into this bitmap, which is sized
    // to the laid-out window.
    val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
    window.draw(Canvas(bitmap))
    val png = File("target/launch.png")
    // PNG is lossless, so the quality argument has no effect; the target directory must exist for
    // the write to succeed.
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen saved: ${png.absolutePath}")
  }
}
