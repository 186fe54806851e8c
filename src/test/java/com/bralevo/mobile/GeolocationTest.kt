/*
 * Drives the page's geolocation request through the JavaScript bridge and checks the script the
 * activity evaluates in reply. Each test sets permission and location-services state on the
 * Robolectric shadows, calls getGeolocation, then feeds fixes, lifecycle steps, permission results
 * or dialog clicks, and reads the last evaluated script. Together the tests cover a fix delivered
 * once, the ten-second time-out, pause and resume, denied or cancelled permission, the
 * location-services dialog and the rationale dialog.
 */
package com.bralevo.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings

import com.punchh.graeters.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.time.Duration

class GeolocationTest : AppTest() {

  private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
  private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /**
   * Idles the main looper first, so script posted by other work has run; null means nothing has
   * been evaluated yet.
   */
  private fun lastScript(activity: MainActivity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return web(activity).lastEvaluatedJavascript
  }

  private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
    this.latitude = latitude
    this.longitude = longitude
    time = System.currentTimeMillis()
  }

  /**
   * Grants both location permissions, so tests that call this differ only in the location-services
   * flag.
   */
  private fun allowLocation(enabled: Boolean) {
    shadowOf(app).grantPermissions(*permissions)
    shadowOf(locationManager).setLocationEnabled(enabled)
  }

  /**
   * Presses a button on the most recent AlertDialog, then runs whatever the click posted to the
   * main thread.
   */
  private fun click(which: Int) {
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun nextFixIsSentToThePage() {
    allowLocation(true)
    val activity = launch().get()
    bridge(activity, "getGeolocation")
    shadowOf(locationManager).simulateLocation(fix(40.5, -74.25))
    val script = lastScript(activity)!!
    assertTrue(script, script.contains("'android/didReceiveGeolocation', { detail: { latitude: 40.5, longitude: -74.25 } }"))

    // The fix cancelled the time-out, and the listener is gone
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
    // After eleven seconds a second fix leaves the last script unchanged, so neither the time-out
    // failure nor a second location was sent.
    shadowOf(locationManager).simulateLocation(fix(1.0, 2.0))
    assertEquals(script, lastScript(activity))
  }

  @Test
  fun noFixWithinTenSecondsIsAFailure() {
    allowLocation(true)
    val activity = launch().get()
    bridge(activity, "getGeolocation")
    // Nine seconds is inside the window and gives no script; one more second reaches ten and the
    // failure arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    assertEquals(null, lastScript(activity))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(lastScript(activity)!!.contains("android/didFailGeolocation"))

    // A late fix is no longer listened for
    shadowOf(locationManager).simulateLocation(fix(1.0, 2.0))
    // The late fix leaves the failure as the last script, so the listener was removed on time-out.
    assertTrue(lastScript(activity)!!.contains("android/didFailGeolocation"))
  }

  @Test
  fun pauseStopsTheRequestAndResumeStartsItAgain() {
    allowLocation(true)
    val controller = launch()
    bridge(controller.get(), "getGeolocation")
    // While paused, a fix produces no script, so the request is not listening.
    controller.pause()
    shadowOf(locationManager).simulateLocation(fix(1.0, 2.0))
    assertEquals(null, lastScript(controller.get()))

    controller.resume()
    // Ten seconds after resume with no fix ends in the failure script, so the request is running
    // again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertTrue(lastScript(controller.get())!!.contains("android/didFailGeolocation"))
  }

  @Test
  fun deniedOrCancelledPermissionIsAFailure() {
    val activity = launch().get()
    bridge(activity, "getGeolocation")
    // Without a granted permission the bridge call asks for both location permissions under
    // request code 2801.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(2801, request.requestCode)
    assertEquals(permissions.toList(), request.requestedPermissions.toList())

    // A single denied result fails the request even though fine location was granted.
    activity.onRequestPermissionsResult(2801, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
    assertTrue(lastScript(activity)!!.contains("android/didFailGeolocation"))

    val cancelled = launch().get()
    // Empty result arrays, as for a cancelled request, also end in the failure script.
    cancelled.onRequestPermissionsResult(2801, arrayOf(), intArrayOf())
    assertTrue(lastScript(cancelled)!!.contains("android/didFailGeolocation"))
  }

  @Test
  fun grantedWithLocationOffAsksForLocationServices() {
    val activity = launch().get()
    // Permission is granted after launch while location services are off, so the result opens a
    // dialog whose negative button fails the request.
    allowLocation(false)
    activity.onRequestPermissionsResult(2801, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
    click(DialogInterface.BUTTON_NEGATIVE)
    assertTrue(lastScript(activity)!!.contains("android/didFailGeolocation"))

    // From the bridge too; the positive button opens the settings, and the return re-checks
    val again = launch().get()
    bridge(again, "getGeolocation")
    // The positive button starts the location-source settings screen for a result.
    click(DialogInterface.BUTTON_POSITIVE)
    val settings = shadowOf(again).nextStartedActivityForResult
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
    shadowOf(locationManager).setLocationEnabled(true)
    // The result code doesn't matter: returning re-checks, services are now on, so location is
    // requested and the next fix reaches the page.
    shadowOf(again).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
    shadowOf(locationManager).simulateLocation(fix(3.0, 4.0))
    assertTrue(lastScript(again)!!.contains("latitude: 3.0, longitude: 4.0"))
  }

  @Test
  fun rationaleExplainsBeforeTheAppSettings() {
    // With a rationale due, the bridge call shows an explanatory dialog whose title is formatted
    // with the app name.
    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
    val activity = launch().get()
    bridge(activity, "getGeolocation")
    val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
    assertEquals(app.getString(R.string.location_permission_alert_title, app.getString(R.string.app_name)), shadowOf(dialog).title)
    click(DialogInterface.BUTTON_POSITIVE)
    val settings: Intent = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    // The app-details settings screen is aimed at this package through a package: URI.
    assertEquals("package:${app.packageName}", settings.dataString)

    bridge(activity, "getGeolocation")
    // Declining the rationale dialog also ends in the failure script.
    click(DialogInterface.BUTTON_NEGATIVE)
    assertTrue(lastScript(activity)!!.contains("android/didFailGeolocation"))
  }
}
