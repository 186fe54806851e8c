/*
 * Hosts a web app in a full-screen WebView and exposes this activity to the page as a JavaScript
 * bridge. Through it, page scripts read the push token, device id, client credentials and version,
 * report whether they can go back, and ask for geolocation or an in-app review. Native results go
 * back to the page as window CustomEvents named under "android/", run with evaluateJavascript
 * posted to the WebView. onCreate loads the page, creates the notification channel and requests
 * app credentials, while getGeolocation drives the permission, settings and location-listener
 * steps, sharing mainHandler and locationListener with onPause and onResume, which stop and
 * restart a pending fix.
 */
package com.bralevo.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.location.LocationManagerCompat
import androidx.preference.PreferenceManager

import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.punchh.graeters.R
import com.punchh.graeters.databinding.ActivityMainBinding

import device.DeviceIdStore

import dialogs.DialogUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import network.ApiClient
import network.StartupHelper

import util.LocationUtils

import webview.DefaultWebViewClient
import webview.JavascriptCallback
import webview.PushTokenListener
import webview.ShellWebChromeClient
import webview.ShellWebViewClient

import java.util.UUID

class MainActivity : ComponentActivity() {

  /**
   * Assigned in onCreate; all view access in this class goes through it.
   */
  private lateinit var binding: ActivityMainBinding
  private var isReady = false
  /**
   * Read by getPushNotificationsToken, which hands the page an empty string while this is still
   * null.
   */
  var pushToken: String? = null

  private val logTag = "MainActivity-Debug"

  /**
   * Runs the location timeout; removeCallbacksAndMessages(null) on it drops every pending task,
   * which is how a fix, onPause or a new request cancels that timeout.
   */
  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  /**
   * Set by onPause when a location listener was registered, so onResume knows to call
   * requestLocationUpdates again; cleared before that call so the restart happens once.
   */
  private var locationPending = false

  /**
   * The listener currently registered with LocationManager, or null; removeLocationListener needs
   * it to unregister the right object.
   */
  private var locationListener: LocationListener? = null

  // The page in the WebView, kept by its client: the bridge thread can't ask the WebView
  @Volatile var pageUrl: String? = null

  /**
   * Written through the canGoBack bridge call and read by the back handler; while false, a back
   * press never reaches the page's own navigation.
   */
  private var webCanGoBack = false

  /**
   * Matched against requestCode in onRequestPermissionsResult to pick out the answer to the
   * request sent from getGeolocation.
   */
  private val locationPermissionRequestCode = 2801

  // Re-checks location access when the user returns from a settings screen
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    if (LocationUtils.hasLocationPermission(this) && LocationUtils.isLocationEnabled(this)) {
      requestLocationUpdates()
    } else {
      showLocationError()
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Suppress("UNUSED_EXPRESSION")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Inflate the layout and setup view binding
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Handle push notification registration
    Log.d(logTag, "UpdateFCMToken")
    // Asks Firebase messaging for the current token; PushTokenListener receives the result once
    // the task completes.
    FirebaseMessaging.getInstance().token.addOnCompleteListener(PushTokenListener(this))

    // Set up WebView
    with(binding.webView) {
      webChromeClient = ShellWebChromeClient(this@MainActivity)
      webViewClient = ShellWebViewClient(this@MainActivity)
    }

    binding.alertErrorTryAgain.setOnClickListener{ binding.webView.reload() }

    binding.webView.apply{
      settings.javaScriptEnabled = true
      // Exposes this activity's @JavascriptInterface methods to page scripts under that bridge
      // name; methods without the annotation are not reachable from the page.
      addJavascriptInterface(this@MainActivity, "KoalaAndroidShell")
      settings.loadWithOverviewMode = true
      settings.useWideViewPort = true
      settings.domStorageEnabled = true
      settings.cacheMode = WebSettings.LOAD_DEFAULT
      settings.databaseEnabled = true
      webViewClient = DefaultWebViewClient()
    }

    // A notification tap opens its own page: a notificationPath extra of "orders/42" loads the
    // brand URL followed by "/orders/42", and without the extra the brand URL itself loads.
    val url = getPushNotificationUrl(intent) ?: getString(R.string.brand_url)

    with(binding.webView){
      loadUrl(url)
    }

    // Create notification channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val name = getString(R.string.default_notification_channel_id)
      val descriptionText = getString(R.string.default_notification_description)
      val importance = NotificationManager.IMPORTANCE_HIGH
      val channel = NotificationChannel(name, name, importance).apply { description = descriptionText }
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
      Log.d(logTag, "Notification Channel Created")
    }

    // Request the app credentials
    var apiClient = ApiClient.instance
    // Reuses the shared ApiClient but points it at this activity, so a recreated activity replaces
    // the context the client held.
    if (apiClient != null) {
      apiClient.context = this
    } else {
      apiClient = ApiClient(this)
      ApiClient.instance = apiClient
    }

    val headers = HashMap<String, String>()
    headers["X-Channel-Id"] = "mobile_android"
    headers["X-Organization-Id"] = apiClient.context.resources.getString(R.string.organization_id)

    val deviceContext = apiClient.context
    // Same lookup as getWebDeviceId: the in-memory store first, then preferences, and a fresh
    // random UUID saved with apply() only when preferences hold none, so the id stays the same
    // across launches.
    var deviceId = DeviceIdStore.deviceId
    if (deviceId == null) {
      deviceId = PreferenceManager.getDefaultSharedPreferences(deviceContext).getString("DEVICE_ID_KEY", "") ?: ""
      if (TextUtils.isEmpty(deviceId)) {
        deviceId = UUID.randomUUID().toString()
        val editor = PreferenceManager.getDefaultSharedPreferences(deviceContext).edit()
        editor.putString("DEVICE_ID_KEY", deviceId)
        editor.apply()
      }
      DeviceIdStore.deviceId = deviceId
    }
    headers["X-Device-Id"] = deviceId

    // The request runs on the IO scheduler and reports on the main thread; success and failure are
    // only logged, and the response is not kept here.
    apiClient.service.requestAppCredentials(
      headers,
      apiClient.context.resources.getString(R.string.app_client_id),
      apiClient.context.resources.getString(R.string.app_client_secret),
      "ordering_app_credentials",
      "group:ordering_app"
    )
      .flatMap { response -> Observable.just(response) }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(
        { Log.d(logTag, "App credentials loaded") },
        { error -> Log.d(logTag, "App credentials error: $error") }
      )

    NotificationCompat.Builder(this)

    StartupHelper(this).start(this, PushTokenListener(this))

    // Handle system back button
    onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true){
      // With WebView history, the page reporting it can go back and no error view shown, the page
      // gets a navigateBack event and decides. Otherwise native history is used on pages outside
      // the brand URL, and the activity finishes on a brand page or when there is no history.
      override fun handleOnBackPressed() {
        val currentPage = binding.webView.url
        if(binding.webView.canGoBack() && webCanGoBack){
          // Let the web app handle its own navigation while no error is shown
          if(binding.connectionErrorView.visibility != View.VISIBLE){
            binding.webView.evaluateJavascript("""
              (function() { window.dispatchEvent(new CustomEvent('android/navigateBack')); })();
            """.trimIndent(), JavascriptCallback(this@MainActivity))
            return
          }
        }
        // startsWith compares raw URL text, so a page counts as a brand page only when its URL
        // begins with exactly the brand_url string.
        val isBrandPage = currentPage != null && currentPage.startsWith(getString(R.string.brand_url))
        if (!isBrandPage && binding.webView.canGoBack()) {
          binding.webView.goBack()
          return
        }
        finish()
      }
    })

  }

  /**
   * Extracts the push notification URL from the notification bundle.
   * @return Full URL to the action specified in notification (or not specified)
   */
  private fun getPushNotificationUrl(notifIntent: Intent): String? {
    Log.d(logTag, "getPushNotificationUrl, $notifIntent")
    // Returns null when the intent has no notificationPath extra, which both callers take as
    // keeping their current page.
    return notifIntent.getStringExtra("notificationPath")?.let { notifPath ->
      "${getString(R.string.brand_url)}/$notifPath"
    }
  }

  /**
   * Starts one network-provider fix with a 10-second limit. Earlier timeouts and listeners are
   * cleared first so two requests never overlap, and the first location cancels the timeout,
   * unregisters the listener and sends latitude and longitude to the page in a
   * didReceiveGeolocation event.
   */
  fun requestLocationUpdates() {
    val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    try{
      mainHandler.removeCallbacksAndMessages(null)
      removeLocationListener(locationManager)
      // Give up if no location arrives within 10 seconds, and stop listening
      mainHandler.postDelayed({
        removeLocationListener(locationManager)
        showLocationError()
      }, 10000L)
      // Zero interval and zero distance ask for updates as soon as the provider has them; only the
      // first is used, since the listener unregisters itself.
      locationManager.requestLocationUpdates(
        LocationManager.NETWORK_PROVIDER,
        0L,
        0f,
        object: LocationListener {
          override fun onLocationChanged(location: Location) {
            mainHandler.removeCallbacksAndMessages(null)
            locationManager.removeUpdates(this)
            locationListener = null
            with(binding.webView){
              // post moves the script onto the WebView's thread, where evaluateJavascript has to
              // run.
              post {
                evaluateJavascript(
                  "(function() { window.dispatchEvent(new CustomEvent('android/didReceiveGeolocation', " +
                    "{ detail: { latitude: ${location.latitude}, longitude: ${location.longitude} } })); })();",
                  null
                )
              }
            }
          }
        }.also { locationListener = it }
      )
    } catch(e: SecurityException){
      // The timeout was posted before registration, so after this exception it is still pending
      // and the page still gets didFailGeolocation after 10 seconds.
      Log.d(logTag, "location permission exception: $e")
    }
  }

  @JavascriptInterface
  fun getPushNotificationsToken(): String {
    Log.d(logTag, "getPushNotificationsToken, $pushToken")
    return pushToken ?: ""
  }

  // The bridge's getDeviceId; Context.getDeviceId() (API 34, an int) keeps its own meaning
  @JvmName("getDeviceId")
  @JavascriptInterface
  fun getWebDeviceId(): String {
    // Shares DeviceIdStore and the DEVICE_ID_KEY preference with onCreate, so the page and the
    // credential request see the same id.
    var deviceId = DeviceIdStore.deviceId
    if (deviceId == null) {
      deviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("DEVICE_ID_KEY", "") ?: ""
      if (TextUtils.isEmpty(deviceId)) {
        deviceId = UUID.randomUUID().toString()
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putString("DEVICE_ID_KEY", deviceId)
        editor.apply()
      }
      DeviceIdStore.deviceId = deviceId
    }
    return deviceId
  }

  @JavascriptInterface
  fun canGoBack(value: Boolean){
    Log.d(logTag, "canGoBack, $value")
    // Called from the bridge thread while the back handler reads the value on the main thread.
    webCanGoBack = value
  }

  @JavascriptInterface
  fun getPushNotificationPayload(): String? {
    Log.d(logTag, "getPushNotificationPayload, null")
    // Returns null on every call, so the page gets no payload from here; the clear call below only
    // logs.
    return null
  }

  @JavascriptInterface
  fun clearPushNotificationPayload() {
    Log.d(logTag, "clearPushNotificationPayload")
  }

  @JavascriptInterface
  fun showRatingsModal(){
    Log.d(logTag, "showRatingsModal")
    val reviewManager = ReviewManagerFactory.create(applicationContext?: this)
    // A failed request shows its exception message, or "Error" when there is none, in a toast. A
    // successful one launches the review flow, and once that task completes the page receives
    // onRatingsModalDone.
    reviewManager.requestReviewFlow().addOnCompleteListener { request ->
      if (request.isSuccessful) {
        val reviewInfo = request.result
        reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener {
          Log.d(logTag, "onRatingsModalDone")
          with(binding.webView){
            post{
              evaluateJavascript("""
                (function() { window.dispatchEvent(new CustomEvent('android/onRatingsModalDone')); })();
              """.trimIndent(), null)
            }
          }
        }
      } else {
        // There was some problem, continue regardless of the result.
        Toast.makeText(this@MainActivity, request.exception?.message ?: "Error", Toast.LENGTH_LONG).show()
      }
    }
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    if (intent != null) {
      // Only intents carrying notificationPath change the page; any other new intent leaves the
      // WebView where it is.
      this.getPushNotificationUrl(intent)?.let{
        this.binding.webView.loadUrl(it)
      }
    }
  }

  override fun onPause() {
    super.onPause()
    // Also drops the pending location timeout, so it cannot fire while the activity is paused.
    mainHandler.removeCallbacksAndMessages(null)
    // A location request under way stops with the screen and starts again on resume
    if (locationListener != null) {
      removeLocationListener(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
      locationPending = true
    }
  }

  private fun removeLocationListener(locationManager: LocationManager) {
    // Unregistering and clearing together keep locationListener null exactly when nothing is
    // registered.
    locationListener?.let { locationManager.removeUpdates(it) }
    locationListener = null
  }

  override fun onResume() {
    super.onResume()
    if (locationPending) {
      locationPending = false
      requestLocationUpdates()
    }
  }

  @JavascriptInterface
  fun getClientId(): String {
    // Returned to any page that asks, unlike the secret below.
    return getString(R.string.app_client_id)
  }

  @JavascriptInterface
  fun getClientSecret(): String {
    // Only the brand's own pages get the secret
    val page = pageUrl?.let { Uri.parse(it) }
    // Only scheme and authority are compared, so a page on the brand host with the same scheme
    // gets the secret at any path. The same host with another scheme, another host, or a null
    // pageUrl gets an empty string.
    val brand = Uri.parse(getString(R.string.brand_url))
    return if (page?.scheme == brand.scheme && page?.authority == brand.authority) getString(R.string.app_client_secret) else ""
  }

  @JavascriptInterface
  fun getVersionName(): String {
    val baseVersion = "1.0.2"
    val urlVariantId = getString(R.string.url_env)
    return when {
      // An empty url_env gives "1.0.2", while a value "X" gives "1.0.2X-(69)".
      TextUtils.isEmpty(urlVariantId) -> baseVersion
      else -> "$baseVersion$urlVariantId-(69)"
    }
  }

  @JavascriptInterface
  fun getGeolocation(){
    Log.d(logTag, "getGeolocation")

    // The page calls this on WebView's bridge thread; dialogs and location requests need the main one
    runOnUiThread {
      // Without permission, the user sees either a rationale dialog or the system prompt. With
      // permission but location services off, the settings dialog appears; with both,
      // requestLocationUpdates starts.
      if(!LocationUtils.hasLocationPermission(this)){
        if(
          ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
          ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
          // Explain why location is needed before sending the user to the settings
          val onDeny = { showLocationError() }
          val builder = AlertDialog.Builder(this)
          val appName = getString(R.string.app_name)
          builder.setTitle(getString(R.string.location_permission_alert_title, appName))
          builder.setMessage(getString(R.string.location_permission_alert_text))
          // The settings screen returns through permissionLauncher, which re-checks permission and
          // location services and either requests a fix or reports failure.
          builder.setPositiveButton(R.string.allow_button) { _, _ ->
            permissionLauncher.launch(
              Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
          }
          builder.setNegativeButton(R.string.not_now_button) { _, _ -> onDeny() }
          // Cancelling counts as a denial, so the page hears back from this dialog whichever way
          // it closes.
          builder.setOnCancelListener { onDeny() }
          val dialog = builder.create()
          dialog.show()
        } else ActivityCompat.requestPermissions(
          this,
          arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
          locationPermissionRequestCode
        )
      } else if(
        !LocationUtils.isLocationEnabled(this)
      ){
        DialogUtils.createLocationServicesDialog(this, permissionLauncher) { showLocationError() }.show()
      }else requestLocationUpdates()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    when (requestCode) {
      locationPermissionRequestCode -> {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults.none{ it != PackageManager.PERMISSION_GRANTED } ) {
          val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
          // Permission alone is not enough; with location services off, the same settings dialog
          // as in getGeolocation is shown.
          if(!LocationManagerCompat.isLocationEnabled(locationManager)){
            DialogUtils.createLocationServicesDialog(this, permissionLauncher) { showLocationError() }.show()
          } else requestLocationUpdates()

          // indicates that the permission was granted.
        } else showLocationError()
      }
    }
  }

  fun showLocationError(){
    with(binding.webView){
      // Posting to the WebView lets callers on any thread use this; the page receives
      // didFailGeolocation.
      post {
        evaluateJavascript(
          "(function() { window.dispatchEvent(new CustomEvent('android/didFailGeolocation')); })();",
          null
        )
      }
    }
  }

  fun retryLoad(){
    // Shows the loader while the WebView reloads; setErrorVisible hides it again.
    binding.connectionErrorView.visibility = View.GONE
    binding.loaderView.visibility = View.VISIBLE
    binding.webView.reload()
  }

  fun setErrorVisible(isVisible: Boolean){
    // The loader is hidden whether the error view is shown or hidden.
    binding.connectionErrorView.visibility = if(isVisible) View.VISIBLE else View.GONE
    binding.loaderView.visibility = View.GONE
  }
}
