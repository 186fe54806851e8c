/*
 * Checks MainActivity end to end under Robolectric: the URL the WebView loads, how the loader and
 * connection-error views follow the page client's callbacks, the device id, the credentials
 * request to the local ordering server, the push token, the notification channel, back navigation
 * and the values the JavaScript bridge hands the page. Tests drive the activity through launch,
 * bridge calls and direct calls on the WebView client, then read the shadows, the server's issued
 * tokens and the debug log.
 */
package com.bralevo.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebViewClient

import com.google.android.gms.tasks.Tasks
import com.punchh.graeters.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

import webview.PushTokenListener

class MainActivityTest : AppTest() {

  private val brandUrl get() = app.getString(R.string.brand_url)

  @Test
  fun opensTheBrandPageOrTheNotificationPath() {
    assertEquals(brandUrl, web(launch().get()).lastLoadedUrl)

    val fromNotification = Intent(app, MainActivity::class.java).putExtra("notificationPath", "orders/42")
    val controller = launch(fromNotification)
    // A notificationPath extra is appended to the brand URL after a slash: orders/42 gives
    // brand_url/orders/42.
    assertEquals("$brandUrl/orders/42", web(controller.get()).lastLoadedUrl)

    controller.newIntent(Intent(app, MainActivity::class.java).putExtra("notificationPath", "rewards"))
    assertEquals("$brandUrl/rewards", web(controller.get()).lastLoadedUrl)
    // A new intent without the extra loads nothing new, so the last URL stays the rewards page.
    controller.newIntent(Intent(app, MainActivity::class.java))
    assertEquals("$brandUrl/rewards", web(controller.get()).lastLoadedUrl)
  }

  @Test
  @Suppress("DEPRECATION")
  fun pageStateShowsTheLoaderThenThePageOrTheConnectionError() {
    val activity = launch().get()
    val loader = activity.findViewById<View>(R.id.loaderView)!!
    val error = activity.findViewById<View>(R.id.connectionErrorView)!!
    // Before any page callback the loader is visible and the error view hidden.
    assertEquals(View.VISIBLE, loader.visibility)
    assertEquals(View.GONE, error.visibility)

    // The main page fails, then finishes as WebView reports it
    val client = web(activity).webViewClient
    client.onPageStarted(webView(activity), brandUrl, null)
    client.onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", brandUrl)
    // The error set during the load stays visible through onPageFinished, and the loader hides
    // when the page finishes either way.
    client.onPageFinished(webView(activity), brandUrl)
    assertEquals(View.VISIBLE, error.visibility)
    assertEquals(View.GONE, loader.visibility)

    // Try again reloads; the page then loads
    activity.findViewById<View>(R.id.alertErrorTryAgain)!!.performClick()
    // Try again calls reload once; a following start and finish with no error hide both views.
    assertEquals(1, web(activity).reloadInvocations)
    client.onPageStarted(webView(activity), brandUrl, null)
    client.onPageFinished(webView(activity), brandUrl)
    assertEquals(View.GONE, error.visibility)
    assertEquals(View.GONE, loader.visibility)
  }

  @Test
  fun deviceIdIsStableAndSentWithTheCredentialsRequest() {
    val first = launch().get()
    val id = bridge(first, "getDeviceId") as String
    // The id has the lowercase 8-4-4-4-12 hex form of a UUID string.
    assertTrue(id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
    assertEquals(id, bridge(first, "getDeviceId"))
    // A second activity reads the same id, so the id outlives a single activity.
    assertEquals(id, bridge(launch().get(), "getDeviceId"))
    assertTrue(waitFor { api.issuedTokens.isNotEmpty() })
    // The server keys issued tokens by the X-Device-Id header, so a single key equal to the id
    // shows that every credentials request sent it.
    assertEquals(setOf(id), api.issuedTokens.keys)
  }

  @Test
  fun credentialsAnswerIsLogged() {
    launch()
    // The credentials answer arrives from another thread, so the log is polled.
    assertTrue(waitFor { "App credentials loaded" in mainLogs() })

    api.stop()
    // A server expecting another secret answers 401 for an invalid client; the activity logs an
    // error and no token is recorded.
    api = apiAccepting("another-secret")
    launch()
    assertTrue(waitFor { mainLogs().any { it.startsWith("App credentials error") && it.contains("401") } })
    assertTrue(api.issuedTokens.isEmpty())
  }

  @Test
  fun pushTokenReachesTheBridge() {
    val activity = launch().get()
    // After a failed token task the bridge returns an empty string.
    PushTokenListener(activity).onComplete(Tasks.forException(IllegalStateException("SERVICE_NOT_AVAILABLE")))
    assertEquals("", bridge(activity, "getPushNotificationsToken"))
    PushTokenListener(activity).onComplete(Tasks.forResult("push-token-1"))
    assertEquals("push-token-1", bridge(activity, "getPushNotificationsToken"))
  }

  @Test
  fun startUpCreatesTheNotificationChannel() {
    launch()
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = manager.getNotificationChannel(app.getString(R.string.default_notification_channel_id))
    assertEquals(app.getString(R.string.default_notification_description), channel.description)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
  }

  @Test
  fun backGoesToThePageTheWebViewOrOut() {
    // The web app handles back while it says it can and a history exists
    val activity = launch().get()
    web(activity).pushEntryToHistory("$brandUrl/menu")
    web(activity).pushEntryToHistory("$brandUrl/menu/1")
    // The page says it can go back and a history exists, so back goes to the page as an
    // android/navigateBack event with a result callback, and the activity stays.
    bridge(activity, "canGoBack", true)
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(web(activity).lastEvaluatedJavascript.contains("android/navigateBack"))
    assertNotNull(web(activity).lastEvaluatedJavascriptCallback)
    assertFalse(activity.isFinishing)

    // ... but nothing goes to the page while the connection error shows: back leaves the brand page
    val offline = launch().get()
    web(offline).pushEntryToHistory("$brandUrl/menu")
    web(offline).pushEntryToHistory("$brandUrl/menu/1")
    bridge(offline, "canGoBack", true)
    // With the error view shown nothing is evaluated and back finishes the activity.
    offline.setErrorVisible(true)
    offline.onBackPressedDispatcher.onBackPressed()
    assertNull(web(offline).lastEvaluatedJavascript)
    assertTrue(offline.isFinishing)

    // Off the brand page, the WebView goes back itself
    val away = launch().get()
    web(away).pushEntryToHistory("https://payments.example/checkout")
    // Off the brand page, back uses the WebView's own history even though the page said it can't
    // go back.
    web(away).setCanGoBack(true)
    bridge(away, "canGoBack", false)
    away.onBackPressedDispatcher.onBackPressed()
    assertEquals(1, web(away).goBackInvocations)
    assertFalse(away.isFinishing)

    // On the brand page, back leaves the app
    val home = launch().get()
    web(home).setCanGoBack(true)
    // On the brand page, with the page not claiming back, the WebView history is ignored and back
    // finishes the activity.
    home.onBackPressedDispatcher.onBackPressed()
    assertEquals(0, web(home).goBackInvocations)
    assertTrue(home.isFinishing)
  }

  @Test
  fun ratingsErrorIsShownWhenTheReviewServiceIsUnavailable() {
    bridge(launch().get(), "showRatingsModal")
    // The review flow fails in the test environment and its toast is posted asynchronously, so it
    // is awaited.
    assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
  }

  @Test
  fun clientSettingsComeFromTheResources() {
    val activity = launch().get()
    assertEquals(app.getString(R.string.app_client_id), bridge(activity, "getClientId"))
    web(activity).webViewClient.onPageStarted(webView(activity), "$brandUrl/menu", null)
    assertEquals(app.getString(R.string.app_client_secret), bridge(activity, "getClientSecret"))
    assertEquals("1.0.2", bridge(activity, "getVersionName"))

    // A page of another site gets no secret
    web(activity).webViewClient.onPageStarted(webView(activity), "https://payments.example/checkout", null)
    // The secret is given for a brand page URL recorded by onPageStarted, and an empty string for
    // another site's page.
    assertEquals("", bridge(activity, "getClientSecret"))
  }
}
